/*
 * Error code plus counts of new likes and comments; isNewLiked is true when new_liked is non-zero.
 */
package com.quaravel.campussecret.entitys;

public class NoticeQuery extends BaseEntity {
	public Result results;
	public class Result {
		public int new_liked;
		public int new_comments;

		public boolean isNewLiked() {
			return new_liked == 0 ? false : true;
		}
	}
}
