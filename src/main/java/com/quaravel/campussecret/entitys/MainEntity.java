/*
 * Pairs an errorCode defaulting to -1 with an untyped results object.
 */
package com.quaravel.campussecret.entitys;

public class MainEntity {
	public int errorCode = -1;
	public Object results;
}
