/*
 * Gives subclasses an errorCode field that defaults to -1 until set.
 */
package com.quaravel.campussecret.entitys;

public class BaseEntity {
	public int errorCode = -1;
}
