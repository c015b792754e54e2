/*
 * Holds the child views of one notification row together with the Notice bound to it, so that
 * NotificationAdapter can rebind a recycled row without repeated lookups. The constructor resolves
 * the views by id and stores the root view in the inherited view field.
 */
package com.quaravel.campussecret.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravel.campussecret.R;
import com.quaravel.campussecret.entitys.Notice;

public class NotificationViewHolder extends BasePostViewHolder {
	
	/**
	 * Set by the adapter on every bind, not in the constructor.
	 */
	public Notice item;
	
    public ImageView image;
    public ImageView like;
    public ImageView commentIcon;
    public TextView comment;
    public TextView content;
    public View cover;
    public TextView infoView;
    public TextView commentView;
    
    public NotificationViewHolder(View v) {
        like = (ImageView) v.findViewById(R.id.like);
        image = (ImageView) v.findViewById(R.id.image);
        commentIcon = (ImageView) v.findViewById(R.id.commentIcon);
        comment = (TextView) v.findViewById(R.id.comment);
        content = (TextView) v.findViewById(R.id.secret_content_text);
        infoView = (TextView) v.findViewById(R.id.comment_info); 
        cover = v.findViewById(R.id.cover);
        // The root row view goes into the field inherited from BasePostViewHolder.
        view=v;
    }
}
