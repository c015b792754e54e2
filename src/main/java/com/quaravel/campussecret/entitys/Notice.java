/*
 * Extends Secret with the others_liked and others_unread counters and the last_access value that
 * NoticeDao stores, sorts by and resets.
 */
package com.quaravel.campussecret.entitys;

import java.io.Serializable;

public class Notice extends Secret implements Serializable {
	private static final long serialVersionUID = 1L;
	public int others_liked;
	public int others_unread;
	public long last_access;

	public boolean isothersLiked() {
		return others_liked == 0 ? false : true;
	}
}
