/*
 * One secret with its text, school and academy details, background and like state. The int flags
 * iliked and secret_owner read as true when non-zero. like and unlike change iliked and
 * liked_count together, so the flag and the count move in step.
 */
package com.quaravel.campussecret.entitys;

import java.io.Serializable;

public class Secret extends BaseEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String time = "";
	public String content = "";

	public String school_id = "";
	public String school = "";
	public String grade = "";
	public String secret_id = "";

	public String academy_id = "";
	public String academy = "";
	public String ucode = "";

	public String background_image = "";
	public int background = -1;

	public int liked_count;
	public int comment_count;
	public int secret_owner;
	public int iliked;
	public boolean hydrated;

	public boolean hasImage() {
		// True only for a non-empty value that begins with http, so a bare file name gives false.
		return (background_image == null || background_image.equals("") || !background_image.startsWith("http")) ? false
				: true;
	}

	public boolean isHydrated() {
		return hydrated;
	}

	public void unlike() {
		iliked = 0;
		liked_count--;
	}

	public boolean isliked() {
		return iliked == 0 ? false : true;
	}

	public boolean isPubByMe() {
		return secret_owner == 0 ? false : true;
	}

	public void like() {
		iliked = 1;
		liked_count++;
	}

	public int getLikeCount() {
		return liked_count;
	}

}
