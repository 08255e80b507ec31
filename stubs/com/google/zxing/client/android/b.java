// Stand-in for the zxing capture client's CaptureActivityHandler (obfuscated `b`). On the main thread
// it hands the camera's preview frames to zxing core's MultiFormatReader, one every 100 ms, until
// one decodes; then it delivers R.id.decode_succeeded with the Result to the activity.
// R.id.restart_preview starts decoding again.
package com.google.zxing.client.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.aMoClient2.aMoCore.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.android.a.c;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public final class b extends Handler {
	private static final long FRAME_INTERVAL_MS = 100;
	private final BaseCaptureActivity activity;
	private final c cameraManager;
	private final MultiFormatReader reader = new MultiFormatReader();
	private final Runnable decode = this::decode;

	@SuppressWarnings("unchecked")
	public b(BaseCaptureActivity activity, Collection decodeFormats, String characterSet, c cameraManager) {
		super(Looper.getMainLooper());
		this.activity = activity;
		this.cameraManager = cameraManager;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS,
				decodeFormats == null || decodeFormats.isEmpty() ? formatsFromSettings() : decodeFormats);
		if (characterSet != null)
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		reader.setHints(hints);
		restart();
	}

	private static Collection<BarcodeFormat> formatsFromSettings() {
		EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		if (m.e)
			formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
					BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39,
					BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
		if (m.f)
			formats.add(BarcodeFormat.QR_CODE);
		if (m.g)
			formats.add(BarcodeFormat.DATA_MATRIX);
		return formats;
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.decode_succeeded)
			activity.a((Result) message.obj);
		else if (message.what == R.id.restart_preview)
			restart();
	}

	private void restart() {
		removeCallbacks(decode);
		post(decode);
		activity.d();
	}

	private void decode() {
		LuminanceSource frame = cameraManager.frame();
		if (frame == null)
			return;
		try {
			obtainMessage(R.id.decode_succeeded, reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(frame))))
					.sendToTarget();
		} catch (NotFoundException e) {
			postDelayed(decode, FRAME_INTERVAL_MS);
		} finally {
			reader.reset();
		}
	}

	/** quitSynchronously: stops decoding and drops what is queued. */
	public void a() {
		removeCallbacks(decode);
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.restart_preview);
	}
}
