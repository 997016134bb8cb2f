/*
 * Finds a public method, inherited ones included, on the target's runtime class and invokes it,
 * letting lookup and invocation exceptions reach the caller.
 */
package com.priviren.xcloud.util;

import java.lang.reflect.Method;

/**
 * 反射调用
 */
public class Reflection {

	/**
	 * 调用对象的方法（可用于调用旧系统中不存在的方法）
	 *
	 * @return 方法的返回值
	 */
	public static Object invokeMethod(Object target, String methodName, Class<?>[] parameterTypes,
			Object[] args) throws Exception {
		Method method = target.getClass().getMethod(methodName, parameterTypes);
		return method.invoke(target, args);
	}
}
