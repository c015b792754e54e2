/*
 * User id plus school, academy and grade fields, each defaulting to an empty string.
 */
package com.quaravel.campussecret.entitys;

public class LoginEntity extends BaseEntity {
	public String user_id = "";
	public String school_id = "";
	public String school = "";
	public String academy_id = "";
	public String academy = "";
	public String grade = "";
}
