/*
 * A question with its id, text and background, each defaulting to empty.
 */
package com.quaravel.campussecret.entitys;

public class Question extends BaseEntity {
	public String question_id = "";
	public String question = "";
	public String background = "";
}
