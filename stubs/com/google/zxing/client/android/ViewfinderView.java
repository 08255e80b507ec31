// Stand-in for the zxing capture client's ViewfinderView: a View over the preview that outlines the
// scan frame in its middle.
package com.google.zxing.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.client.android.a.c;

public final class ViewfinderView extends View {
	private final Paint paint = new Paint();

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
	}

	/** setCameraManager: the frame drawn needs nothing from the camera. */
	public void a(c cameraManager) {
	}

	/** drawViewfinder. */
	public void a() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		canvas.drawRect(w / 6, h / 6, w - w / 6, h - h / 6, paint);
	}
}
