/*
 * Feeds a list of Notice items into rows that each show a background image, the notice text, and
 * unread-comment and like indicators. getView recycles rows through NotificationViewHolder, then
 * displayNotificationItem resets colours and visibility for the current notice before choosing the
 * background. The background is either the notice's own image URL or a template path built from
 * its background number, and it is loaded through the shared Universal Image Loader instance. A
 * synchronized set of URIs that have already been shown makes the fade-in play only the first time
 * each image appears.
 */
package com.quaravel.campussecret.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.util.AQUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.entitys.Notice;
import com.quaravel.campussecret.utils.Constants;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    private List<Notice> allItems;
    private DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * Synchronized because image-loader callbacks touch it; it holds every URI that has already
     * faded in once, so later displays skip the animation.
     */
    final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
    private int screenHalfWidth;
    private LayoutInflater inflater;
    private int white;
    private int grey;
    
    public NotificationAdapter(Context context) {
    	// Memory and disk caching are on, and resetViewBeforeLoading blanks a recycled ImageView
    	// so it does not flash the previous row's image.
    	options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .build();
		imageLoader = ImageLoader.getInstance();	
		
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Rows are forced to a height of half the screen width, for example 540 px on a 1080 px
		// wide screen.
		screenHalfWidth = metrics.widthPixels / 2;
		inflater = LayoutInflater.from(context);
		Resources res = context.getResources();
		grey = res.getColor(R.color.grey);
		white = res.getColor(R.color.white);
    }
    
    /**
     * Replaces the list reference without copying it and redraws; passing null makes getCount
     * return 0.
     */
    public void update(List<Notice> items) {
    	this.allItems = items;
    	notifyDataSetChanged();
    }
    

	@Override
	public int getCount() {
		return allItems == null ? 0 : allItems.size();
	}

	@Override
	public Object getItem(int position) {
		return allItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NotificationViewHolder vHolder;
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.notification_item, parent, false);
			// The height is set only when a row is first inflated; recycled rows keep the value
			// set here.
			convertView.getLayoutParams().height = screenHalfWidth;
			vHolder = new NotificationViewHolder(convertView);
			convertView.setTag(vHolder);
		} else {
			vHolder = (NotificationViewHolder) convertView.getTag();
		}
		
		// The holder keeps the bound notice so that later handlers working from the row can find
		// which item it shows.
		vHolder.item = (Notice) getItem(position);

		displayNotificationItem(vHolder, (Notice) getItem(position));
		
		return convertView;
	}
	
	private void displayNotificationItem(NotificationViewHolder holder, Notice item) {
		
		if( item != null ) {
			boolean isDefaultBackground;
			
	        // Colours and filters are reset to white on every bind because recycled rows may still
	        // carry the grey styling from an earlier light-background item.
	        holder.content.setText(item.content);
	        holder.content.setTextColor(white);
	        
			holder.comment.setTextColor(white);
			holder.like.clearColorFilter();
			holder.commentIcon.clearColorFilter();
	        
			if(item.hasImage()) {
				isDefaultBackground = false;
				getBackgroundImage(holder.image, null, item.background_image, isDefaultBackground);
			} else {

				isDefaultBackground = true;
				getBackgroundImage(holder.image, null, item.background, isDefaultBackground);

				// Background numbers 0 and 1 get grey text and icons instead of the default white.
				if(item.background == 1 || item.background == 0) {
					holder.comment.setTextColor(grey);
					holder.content.setTextColor(grey);
					holder.like.setColorFilter(grey);
					holder.commentIcon.setColorFilter(grey);
				}
			}

			// With no unread comments and no like, the comment widgets are hidden and the cover is
			// shown; otherwise the cover is hidden and the comment badge appears only when the
			// unread count is non-zero, for example "+3".
			if( item.others_unread == 0 && !item.isothersLiked() ) {

				holder.comment.setVisibility(View.GONE);
				holder.commentIcon.setVisibility(View.GONE);
				
				holder.cover.setVisibility(View.VISIBLE);

			} else {
				
				if( item.others_unread != 0) {
					holder.comment.setText("+"+item.others_unread);
					holder.comment.setVisibility(View.VISIBLE);
					holder.commentIcon.setVisibility(View.VISIBLE);
				} else {
					holder.comment.setVisibility(View.GONE);
					holder.commentIcon.setVisibility(View.GONE);
				}
				
				holder.cover.setVisibility(View.GONE);
			}
			
			holder.like.setVisibility(item.isothersLiked()? View.VISIBLE : View.GONE);
		}
		
	}
	
	private void getBackgroundImage( final ImageView imageView
    		, final ProgressBar progressBar, Object image_url
    		, final boolean isDefaultBackground) {
    	String muri;
    	if(isDefaultBackground) {
    		// For template backgrounds the number is formatted into Constants.templatesPath;
    		// uploaded images use the stored value's toString directly as the URI.
    		muri = String.format(Constants.templatesPath, image_url);
    	} else {
    		muri = image_url.toString();
    	}
    	
    	AQUtility.debug("muri:"+muri);
    	imageLoader.displayImage(muri, imageView, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The fade-in runs only for URIs not yet in displayedImages, so scrolling
						// back to a row shows its cached image without animating again.
						if (loadedImage != null) {
							ImageView imageView = (ImageView) view;
							boolean firstDisplay = !displayedImages.contains(imageUri);
							if (firstDisplay) {
								FadeInBitmapDisplayer.animate(imageView, Constants.ANIMATION_DURATION);
								displayedImages.add(imageUri);
							}
						}
						// Every caller here passes a null progress bar, so these checks keep the
						// callbacks from touching the UI.
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
						if (progressBar != null)
							progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						if (progressBar != null)
							progressBar.setVisibility(View.GONE);
					}

				});
    }

}
