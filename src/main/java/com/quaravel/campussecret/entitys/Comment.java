/*
 * One comment with its text, time, floor and like state; the int flags mine, secret_owner and
 * iliked read as true when non-zero, and setLiked writes 1 or 0.
 */
package com.quaravel.campussecret.entitys;

public class Comment extends BaseEntity {
	public String comment_id = "";
	public String ucode = "";
	public String content = "";
	public String time = "";
	public String avatar;
	public int mine;//是否是自己的评论
	public int secret_owner;//是否是贴子所有者的回复
	public int floor;

	public int liked_count;
	public int iliked;

	public boolean isLiked() {
		return iliked == 0 ? false : true;
	}

	public void setLiked(boolean liked) {
		iliked = liked ? 1 : 0;
	}

	public boolean isSecretAuthor() {
		return secret_owner == 0 ? false : true;
	}

	public boolean isMyComment() {
		return mine == 0 ? false : true;
	}
}
