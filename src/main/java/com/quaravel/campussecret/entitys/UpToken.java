/*
 * Error code plus a results object with uptoken and key strings.
 */
package com.quaravel.campussecret.entitys;

public class UpToken extends BaseEntity {
	public Result results;
	public class Result {
		public String uptoken = "";
		public String key = "";
	}
}
