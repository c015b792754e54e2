package com.quaravel.campussecret;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
