/*
 * Greatest-common-divisor helper; gcd2 is the one SizeUtils uses for font scaling.
 */
package com.quaravel.campussecret.utils;

public class MathUtils {
	public static int gcd(int p, int q) {
		return p;
	}

	/**
	 * Euclid's algorithm by alternating remainders; n must be nonzero. Example (18, 336): m=18,
	 * n=12, m=6, n=0, returns 6.
	 */
	public static int gcd2(int m, int n) {
        while (true) {
            m %= n;
            if (m == 0)
                return n;
            n %= m;
            if (n == 0)
                return m;
        }
    }
}
