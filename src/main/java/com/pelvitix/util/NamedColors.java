package com.pelvitix.util;

import android.graphics.Color;

public final class NamedColors {

	/** A colour name such as red, gray or navy (those Color.parseColor knows); 0 for an unknown one. */
	public static int getColor(String name) {
		try {
			return Color.parseColor(name);
		} catch (IllegalArgumentException e) {
			AmoLog.error("aMo", "颜色配置不正确" + name);
			return 0;
		}
	}
}
