/*
 * Wraps a single Question under results, next to the inherited error code.
 */
package com.quaravel.campussecret.entitys;

public class QuestionEntity extends BaseEntity {
	public Result results;
	public class Result {
		public Question question;
	}
}
