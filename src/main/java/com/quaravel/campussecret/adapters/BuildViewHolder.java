/*
 * Looks up the title, content, image and refresh-button views of a row once in the constructor and
 * keeps them in public fields. A layout lacking one of these ids leaves that field null.
 */
package com.quaravel.campussecret.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravel.campussecret.R;

public class BuildViewHolder {
	public TextView title;
	public TextView content;
	public ImageView image;
	public ImageView refreshbtn;

	public BuildViewHolder(View view) {
		title = (TextView) view.findViewById(R.id.guidance_title);
		content = (TextView) view.findViewById(R.id.content);
		image = (ImageView) view.findViewById(R.id.image);
		refreshbtn = (ImageView) view.findViewById(R.id.refreshbtn);
	}
}
