/*
 * Caches the child views of a post row, along with per-row state such as the bound PostListItem,
 * positions, on-demand image-task data and coach-mark flags. The constructor resolves only the
 * core post widgets; the other fields keep their defaults here. The guidance overlay is inflated
 * lazily from a ViewStub on first request and then reused, and hideGuidanceView hides it only if
 * it exists.
 */
package com.quaravel.campussecret.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaravel.campussecret.R;
import com.quaravel.campussecret.entitys.Secret;
import com.quaravel.campussecret.utils.AdvancedTextView;

import java.lang.annotation.Target;

/**
 * A class to hold references to the views, so we don't have to look them up each time.
 */

public class PostViewHolder extends BasePostViewHolder {

    public PostListItem item;

    public View menu;
    public ImageView image;
    public ImageView imageBlurred;
    public ListView commentsView;
    public TextView commentCount;
    public ImageView commentIcon;
    public ImageView topBorder;
    public ImageView flagIcon;
    public AdvancedTextView message;
    public TextView deliveredLabel;
    public TextView heartCount;
    public ImageView heartIcon;
    public View heartIconParent;
    public ImageView bigHeart;
    public ImageView shareButtonIcon;
    public RelativeLayout shareButton;
    public ProgressBar progressBar;

    public int itemPosition;
    public long itemId;

    public String targetImageUrl;
    public Target target;

    public View guidanceView;
    public boolean needInflate;
    public int type;
    public ImageView closeIcon;
    public TextView debugRead;
    public AsyncTask<Integer, Void, Bitmap> onDemandInstance;
    /**
     * Starts as an empty array rather than null, so it can be passed or iterated before any
     * parameters are set.
     */
    public Integer[] onDemandParams = new Integer[0];
    public float heartXOffset = 0;
    public boolean onDemandFinished = false;
    public boolean onDemandNecessary = true;
    
	public AdvancedTextView subscribeButton;
	public boolean isShowingCoachMarks;


    public PostViewHolder(View v) {
        image = (ImageView) v.findViewById(R.id.imagePost);
        commentCount = (TextView) v.findViewById(R.id.commentCountText);
        commentIcon = (ImageView) v.findViewById(R.id.commentIcon);
        topBorder = (ImageView) v.findViewById(R.id.post_top_border);
        flagIcon = (ImageView) v.findViewById(R.id.flagIcon);
        message = (AdvancedTextView) v.findViewById(R.id.message_text);
        deliveredLabel = (TextView) v.findViewById(R.id.deliveredLabelText);
        heartCount = (TextView) v.findViewById(R.id.heartCountText);
        heartIcon = (ImageView) v.findViewById(R.id.heart_icon);
        heartIconParent = v.findViewById(R.id.heart_click_surface);
        bigHeart = (ImageView) v.findViewById(R.id.big_heart);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        // The root row view is stored in the inherited field, which getGuidanceView needs for its
        // stub lookup.
        view=v;
    }

	public void setPostLikeState(Context context,PostViewHolder vHolder, Secret post) {
        // Delegates to PostViewHelper using the holder passed in, which need not be this instance.
        PostViewHelper.setPostHeartIcon(vHolder,  post, context);
    }

    public void makeShareable(Context context) {
    }

	public View getGuidanceView() {
		if (guidanceView == null) {
			// A ViewStub removes itself from the hierarchy when inflated, so a second lookup would
			// return null; caching the result makes repeat calls safe.
			guidanceView = ((ViewStub) view.findViewById(R.id.stub)).inflate();
			// The tag carries a GuidanceViewHolder, so callers can fetch it from the returned view
			// without looking up its children again.
			guidanceView.setTag(new GuidanceViewHolder(guidanceView));
		}

		return guidanceView;
	}

	public void hideGuidanceView() {
		// Hiding does nothing if the overlay was never inflated, so calling this does not force an
		// inflation.
		if(guidanceView != null) {
			guidanceView.setVisibility(View.GONE);
		}
	}

}
