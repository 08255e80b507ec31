package com.pelvitix.util;

import java.lang.reflect.Field;

public final class ReflectUtil {

	/** Sets a field of the object's class or a superclass, private ones too; a failure is logged. */
	public static void setField(Object target, String name, Object value) {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				field.set(target, value);
				return;
			} catch (NoSuchFieldException e) {
			} catch (Exception e) {
				break;
			}
		}
		AmoLog.error("aMo", "设置字段" + name + "出错");
	}
}
