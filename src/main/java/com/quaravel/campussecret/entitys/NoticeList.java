/*
 * Carries an error code, a list of notices and a list of deleted secret ids, both lists starting
 * empty.
 */
package com.quaravel.campussecret.entitys;

import java.util.ArrayList;
import java.util.List;

public class NoticeList extends BaseEntity {
	public Result results;
	public class Result {
		public List<Notice> items = new ArrayList<Notice>();
		public List<String> deleted = new ArrayList<String>();
	}
}
