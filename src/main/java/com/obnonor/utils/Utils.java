/*
 * Modulo taking the divisor's sign: mod(-3, 5) gives 2.
 */
package com.obnonor.utils;

public class Utils {
	public static int mod(int a, int b) {
		return (a % b + b) % b;
	}
	
	public static long mod(long a, long b) {
		return (a % b + b) % b;
	}
}
