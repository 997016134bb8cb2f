/*
 * Returns uniform random integers in an inclusive range, swapping reversed bounds first; the int
 * version widens to long, so random(Integer.MIN_VALUE, Integer.MAX_VALUE) spans 2^32 values
 * without overflow.
 */
package com.priviren.xcloud.util;

import java.util.Random;

/**
 * 数学工具
 */
public class MathUtils {

	private static final Random RANDOM = new Random();

	/**
	 * [min, max] 之间的随机整数
	 */
	public static int random(int min, int max) {
		if (max < min) {
			int temp = min;
			min = max;
			max = temp;
		}
		return min + (int) (RANDOM.nextDouble() * ((long) max - min + 1));
	}

	/**
	 * [min, max] 之间的随机整数
	 */
	public static long random(long min, long max) {
		if (max < min) {
			long temp = min;
			min = max;
			max = temp;
		}
		return min + (long) (RANDOM.nextDouble() * (max - min + 1));
	}
}
