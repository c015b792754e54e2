/*
 * Pairs an error code with a list of academies, each tied to a school by school_id.
 */
package com.quaravel.campussecret.entitys;

import java.util.List;

public class Academys extends BaseEntity {
	public List<Academy> results;
	public class Academy {
		public String school_id = "";
		public String academy_id = "";
		public String name = "";
	}
}
