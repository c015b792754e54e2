package com.quaravel.campussecret.utils;

import java.util.regex.Pattern;

/**
 * Checks of what the user types.
 */
public class Verification {
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern VERIFICATION_CODE = Pattern.compile("^\\d{4,6}$");

	/** null, empty or only white space. */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** An 11-digit mainland mobile number. */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	/** 6 to 16 characters. */
	public static boolean isLegalPWD(String password) {
		return password != null && password.length() >= 6 && password.length() <= 16;
	}

	/** 4 to 6 digits. */
	public static boolean isLegalVerificationCode(String code) {
		return code != null && VERIFICATION_CODE.matcher(code).matches();
	}
}
