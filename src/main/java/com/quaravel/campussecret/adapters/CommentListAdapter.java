/*
 * Backs a list of comment rows. setCommentList replaces the held Comment list, while add, remove
 * and addCommentList change it in place; each change is followed by notifyDataSetChanged. getView
 * recycles rows through a CommentViewHolder stored in the view tag, and displayComment fills it.
 * Text colour and avatar depend on whether the comment is by the secret's author. One shared
 * SpannableStringBuilder assembles the info line and is cleared after each row. Avatars load first
 * from a local path and fall back to the network URL from AQWork.
 */
package com.quaravel.campussecret.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.util.AQUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.quaravel.campussecret.R;
import com.quaravel.campussecret.entitys.Comment;
import com.quaravel.campussecret.network.AQWork;
import com.quaravel.campussecret.utils.Constants;
import com.quaravel.campussecret.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CommentListAdapter extends BaseAdapter {

	private List<Comment> comments;
	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private int commentTextColorNormal;
	private int commentTextColorHightlight;

	private SpannableStringBuilder informationsBuilder;
	private DisplayImageOptions options;
	/**
	 * Pieces of the info line: FLOOR follows the floor number, AUTHOR marks the secret's author,
	 * and DOT separates parts.
	 */
	private static final String AUTHOR = "楼主";
	private static final String FLOOR = "楼";
	private static final String DOT = " • ";
	private int avatarSize;

	public CommentListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		comments = new ArrayList<Comment>();
		Resources res = context.getResources();
		commentTextColorNormal = res.getColor(R.color.comment_text_color_normal);
		commentTextColorHightlight = res.getColor(R.color.comment_text_color_hightlight);
		informationsBuilder = new SpannableStringBuilder();
		this.avatarSize = res.getDimensionPixelOffset(R.dimen.comment_item_avatar_size);
		// Avatars are stretched to the view and rounded with a radius of half avatarSize, so a
		// square view shows a circle, e.g. a size of 80 px gives radius 40.
		this.options = new DisplayImageOptions.Builder() //
				.cacheInMemory(true)//
				.cacheOnDisk(true) //
				.considerExifParams(true)//
				.resetViewBeforeLoading(true) //
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) //
				.displayer(new RoundedBitmapDisplayer(avatarSize / 2)) //
				.build();
	}

	/**
	 * Keeps the caller's list itself, so it must be non-null and modifiable: getCount fails on
	 * null, and the add and remove methods change it in place.
	 */
	public void setCommentList(List<Comment> comments) {
		this.comments = comments;
		notifyDataSetChanged();
	}

	/**
	 * Notifies only when the comment was actually present, whereas remove below notifies in every
	 * case.
	 */
	public void removeComment(Comment comment) {
		if (comments.remove(comment))
			notifyDataSetChanged();
	}

	public void addCommentList(List<Comment> comments) {
		this.comments.addAll(comments);
		notifyDataSetChanged();
	}

	/**
	 * Floor of the last comment in the list, or 0 when the list is empty.
	 */
	public int getTopFloorIndex() {
		return getCount() > 0 ? comments.get(getCount() - 1).floor : 0;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Comment getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentViewHolder vHolder;
		// A new row gets its holder stored as the view tag; a recycled row reuses that holder
		// instead of searching its views again.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.comment_item, parent, false);
			vHolder = new CommentViewHolder(convertView);
			convertView.setTag(vHolder);
		} else {
			vHolder = (CommentViewHolder) convertView.getTag();
		}
		displayComment(position, vHolder);
		return convertView;
	}

	private void displayComment(int position, CommentViewHolder holder) {
		Comment comment = getItem(position);
		String imageUrl = comment.avatar;
		holder.commentView.setText(comment.content);
		// The comment is attached to the like view as its tag so a click on that view can be
		// mapped back to this comment.
		holder.likeView.setImageResource(comment.isLiked() ? R.drawable.ic_comment_like_red_big : R.drawable.ic_comment_like_gray_big);
		holder.likeView.setTag(comment);
		// The builder is shared by all rows and cleared right after setText, so no row carries
		// text into the next. E.g. floor 5 by the author with 3 likes gives 5, FLOOR, DOT, AUTHOR,
		// DOT, the display time and a trailing DOT, with the like icon and the count 3 beside it.
		informationsBuilder.append(String.valueOf(comment.floor)).append(FLOOR);
		if (comment.isSecretAuthor()) {
			// Author comments use the fixed avatar name author instead of the comment's own
			// avatar, so every comment by the author shows the same image.
			imageUrl = "author";
			informationsBuilder.append(DOT).append(AUTHOR);
			holder.commentView.setTextColor(commentTextColorHightlight);
		} else {
			holder.commentView.setTextColor(commentTextColorNormal);
		}
		informationsBuilder.append(DOT).append(Utils.calcDisplayTime(comment.time));
		int numUserLikeIt = comment.liked_count;
		// With zero likes the icon is removed and the count set INVISIBLE, which keeps its space
		// in the layout.
		if (numUserLikeIt != 0) {
			informationsBuilder.append(DOT);
			holder.infoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_comment_like_small, 0);
			holder.count.setText(Utils.getFormattedNum(numUserLikeIt));
			holder.count.setVisibility(View.VISIBLE);
		} else {
			holder.infoView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.count.setVisibility(View.INVISIBLE);
		}
		holder.infoView.setText(informationsBuilder);
		informationsBuilder.clear();
		// The divider is hidden only under the last row.
		Utils.setVisibility(holder.line, position == getCount() - 1 ? View.GONE : View.VISIBLE);
		displayAvatar(holder.avatarView, imageUrl);
	}

	/**
	 * Tries the local path built from Constants.avatarPath first. A completed load with no bitmap,
	 * or a failed load, retries with the network avatar URL for the same name and the same
	 * options.
	 */
	private void displayAvatar(final ImageView v, final String name) {
		String locUri = String.format(Constants.avatarPath, name);
		AQUtility.debug(locUri);
		imageLoader.displayImage(locUri, v, this.options, new SimpleImageLoadingListener() {
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage == null) {
					imageLoader.displayImage(AQWork.getAvatarUrl(name), v, options);
				}
			};

			public void onLoadingStarted(java.lang.String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);
			};

			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
				imageLoader.displayImage(AQWork.getAvatarUrl(name), v, options);
			};
		});
	}

	public void add(Comment comment) {
		comments.add(comment);
		notifyDataSetChanged();
	};

	public void remove(Comment comment) {
		comments.remove(comment);
		notifyDataSetChanged();
	};
}
