package com.pelvitix.script;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

/** Script value holding bytes (may be null). */
public class ByteContent implements Serializable {

	private final byte[] bytes;

	public ByteContent(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	/** The bytes decoded as a picture, null when they are none. */
	public Drawable getDrawable() {
		if (bytes == null)
			return null;
		android.graphics.Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		return b == null ? null : new BitmapDrawable(b);
	}
}
