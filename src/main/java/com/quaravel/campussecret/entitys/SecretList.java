/*
 * Error code plus a results object holding a secret list, which starts empty, and a Question.
 */
package com.quaravel.campussecret.entitys;

import java.util.ArrayList;
import java.util.List;

public class SecretList extends BaseEntity {
	public Result results;
	public class Result {
		public List<Secret> items = new ArrayList<Secret>();
		public Question question;
	}
}
