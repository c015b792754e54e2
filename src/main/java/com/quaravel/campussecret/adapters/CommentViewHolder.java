/*
 * Finds the avatar, like, comment text, info, like-count and divider views of a comment row once.
 */
package com.quaravel.campussecret.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravel.campussecret.R;

public class CommentViewHolder extends BasePostViewHolder {
	public ImageView avatarView;
	public ImageView likeView;
	public TextView commentView;
	public TextView infoView;
	public TextView count;
	public View line;
	public CommentViewHolder(View v) {
		this.avatarView = (ImageView) v.findViewById(R.id.avatar);
		this.likeView = (ImageView) v.findViewById(R.id.like);
		this.commentView = (TextView) v.findViewById(R.id.comment);
		this.infoView = (TextView) v.findViewById(R.id.comment_info);
		this.count = (TextView) v.findViewById(R.id.comment_count);
		this.line = v.findViewById(R.id.line);
		// The root is stored in the inherited field so code typed against BasePostViewHolder can
		// reach the row view.
		super.view=v;
	}
}
