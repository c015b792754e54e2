/*
 * Carries an error code and a results object whose items list starts empty.
 */
package com.quaravel.campussecret.entitys;

import java.util.ArrayList;
import java.util.List;

public class CommentList extends BaseEntity {
	public Result results;
	public class Result {
		public List<Comment> items = new ArrayList<Comment>();
	}
}
