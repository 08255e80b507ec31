// Stand-in for the zxing capture client's IntentSource (obfuscated `k`): where the scan request came
// from.
package com.google.zxing.client.android;

public enum k {
	NATIVE_APP_INTENT, NONE, ZXING_LINK
}
