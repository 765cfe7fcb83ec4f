package com.mimetia.framework.util;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Memory fences and array padding, from the JDK's sun.misc.Unsafe.
 */
public class UnsafeUtil {

	private static final Unsafe UNSAFE;

	/**
	 * How many elements of an Object[] pad each end of the array: 128 bytes, two cache lines.
	 */
	public static final int objArray_BUFFER_PAD;

	static {
		try {
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe) field.get(null);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
		objArray_BUFFER_PAD = 128 / UNSAFE.arrayIndexScale(Object[].class);
	}

	public static void loadFence() {
		UNSAFE.loadFence();
	}

	public static void storeFence() {
		UNSAFE.storeFence();
	}

}
