// Stand-in for the zxing capture client's settings (obfuscated `m`): the values the scanner sets and
// the capture handler reads.
package com.google.zxing.client.android;

public final class m {
	/** The UI style ("UI2013" or the default ""). */
	public static String a = "";
	/** The torch is on. */
	public static boolean c;
	/** Decode 1D barcodes. */
	public static boolean e;
	/** Decode QR codes. */
	public static boolean f = true;
	/** Decode Data Matrix. */
	public static boolean g;
}
