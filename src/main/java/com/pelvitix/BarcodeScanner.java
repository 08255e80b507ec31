/*
 * Runs a full-screen camera barcode scan and returns the outcome to the starting activity through
 * setResult. onCreate reads the intent options into fields and into static fields of m, then
 * builds one of two layouts in code. onResume creates a new camera manager and either starts the
 * camera at once or waits for surfaceCreated; hasSurface records which path applies. A decoded
 * result arrives through a(Result), which beeps or vibrates as configured, returns the text, the
 * format and "ScanOk", and finishes. The input button returns "InputCode" instead, and onPause
 * drops the handler so each resume builds a new one.
 */
package com.pelvitix;

import com.aMoClient2.aMoCore.R;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.zxing.client.android.BaseCaptureActivity;
import com.google.zxing.client.android.ViewfinderView;
import com.google.zxing.client.android.a.c;
import com.google.zxing.client.android.b;
import com.google.zxing.client.android.h;
import com.google.zxing.client.android.k;
import com.google.zxing.client.android.m;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Camera activity that scans a barcode and returns the decoded text and format
 * to the caller. It can also return a request for manual code input.
 */
public final class BarcodeScanner extends BaseCaptureActivity implements SurfaceHolder.Callback, OnClickListener 
{

	/**
	 * Created lazily by initCamera and set back to null in onPause, so every resume gets a new
	 * instance.
	 */
	private b captureHandler;
	private ViewfinderView viewfinderView;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume uses it to decide whether it can
	 * start the camera itself or must wait for the callback.
	 */
	private boolean hasSurface;
	/**
	 * Reset to null on every onResume and passed unchanged to the b constructor.
	 */
	private Collection decodeFormats;
	/**
	 * Holds "utf-8", "gb2312" or null; onCreate matches the characterSet extra case-insensitively
	 * and ignores any other value.
	 */
	private String characterSet;
	private h inactivityTimer;
	private MediaPlayer mediaPlayer;
	/**
	 * onResume clears this when the ringer is not in normal mode, and only onCreate sets it again.
	 */
	private boolean playBeep = true;
	private boolean vibrate;
	private com.google.zxing.Result lastResult;
	private k decodeSource;
	/**
	 * If non-null when initCamera runs, this is sent to the new handler as a decode_succeeded
	 * message and then cleared.
	 */
	private com.google.zxing.Result pendingResult;
	/**
	 * Replaced by a new instance on every onResume.
	 */
	private c cameraManager;
	private SurfaceView surfaceView;
	private Button lightButton;
	private Button backButton;
	private Button inputButton;
	/**
	 * Holds the "UI" extra. "UI2013" selects the right-hand toolbar layout and its own asset
	 * folder; any other value, including null, selects the default layout.
	 */
	private String uiStyle = "";
	private final OnCompletionListener beepListener = new LoopingPlaybackListener(this);

	
	/**
	 * Binds the camera manager to the surface, creates the handler on first use and forwards any
	 * pending result. An IOException or RuntimeException shows a toast and finishes the activity,
	 * so callers never see camera failures.
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			cameraManager.a(surfaceHolder);
			if (captureHandler == null) {
				captureHandler = new b(this, decodeFormats, characterSet,
						cameraManager);
			}
			if (captureHandler == null) {
				pendingResult = null;
			} else {
				if (pendingResult != null) {
					Message message = Message.obtain(captureHandler,
							R.id.decode_succeeded, pendingResult);
					captureHandler.sendMessage(message);
				}
				pendingResult = null;
			}
		} catch (IOException ioe) {
			Log.w("aMo", ioe);
			Toast.makeText(this, "相机初始化失败", 2000).show();
			finish();
		} catch (RuntimeException e) {
			Log.w("aMo", "Unexpected error initializing camera", e);
			Toast.makeText(this, "相机初始化失败", 2000).show();
			finish();
		}
	}

	
	/**
	 * A view with no LayoutParams gets a plain ViewGroup.LayoutParams. Otherwise the existing
	 * object, which may already be a RelativeLayout.LayoutParams with rules and margins, is edited
	 * in place so those rules survive.
	 */
	private static void setViewSize(View v,int width,int height) {
		LayoutParams lp = v.getLayoutParams();
		if (lp == null) {
			v.setLayoutParams(new LayoutParams(width, height));
		}
		else {
			lp.width = width;
			lp.height = height;
		}
	}
	
	
	/**
	 * Hides the button and forces m.c to false when there is no camera manager or
	 * cameraManager.a() returns false. Otherwise it picks pressed and normal images for the
	 * current style and state, then passes isOn to cameraManager.a(boolean).
	 */
	private void updateLightButton(boolean isOn) {
		try {
			if (cameraManager == null || !cameraManager.a()) {
				lightButton.setVisibility(View.GONE);
				m.c = false;
				return;
			}
			lightButton.setVisibility(View.VISIBLE);
			String upPic = "BarcodeScanner/light0.png";
			String downPic = "BarcodeScanner/light1.png";
			if ("UI2013".equals(uiStyle)) {
				upPic = "BarcodeScanner/UI2013/light0.png";
				downPic = "BarcodeScanner/UI2013/light1.png";
			}
			
			// Worked case: the default style with isOn false shows light0 normally and light1 when
			// pressed, and the pair swaps when on. UI2013 with isOn true uses close0 and close1
			// instead.
			if (isOn) {
				upPic = "BarcodeScanner/light1.png";
				downPic = "BarcodeScanner/light0.png";
				if ("UI2013".equals(uiStyle)) {
					upPic = "BarcodeScanner/UI2013/close0.png";
					downPic = "BarcodeScanner/UI2013/close1.png";
				}
			}

			// The pressed entry must come before the empty state set. StateListDrawable takes the
			// first match and an empty set matches every state, so the reverse order would never
			// show the pressed image.
			StateListDrawable bmStateDraw = new StateListDrawable();
			InputStream inDown = getAssets().open(downPic);
			BitmapDrawable dbDown = new BitmapDrawable(BitmapFactory
					.decodeStream(inDown));
			inDown.close();
			bmStateDraw.addState(new int[] { android.R.attr.state_pressed },
					dbDown);
			InputStream inUp = getAssets().open(upPic);
			BitmapDrawable dbUp = new BitmapDrawable(BitmapFactory
					.decodeStream(inUp));
			inUp.close();
			bmStateDraw.addState(new int[] {}, dbUp);
			lightButton.setBackgroundDrawable(bmStateDraw);
			
			cameraManager.a(isOn);
		}
		catch(Exception e) {
			// Any failure, such as a missing asset, is only logged, and the remaining steps,
			// including cameraManager.a(isOn), are skipped.
			Log.i("aMo", e.toString());
		}
	}
	

	/**
	 * Scale relative to a 320-pixel short side. For example, a 720x1280 screen gives 720/320 =
	 * 2.25, so a de*40 button is 90 pixels wide.
	 */
	private float getDensityScale() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
        float d = Math.min(dm.widthPixels, dm.heightPixels) / 320f;
        return d;
	}
	
	
	@Override
	public final ViewfinderView a() {
		return viewfinderView;
	}

	
	/**
	 * Receives a decoded result. It beeps only if the player was prepared, vibrates for 200 ms if
	 * enabled, and returns RESULT_OK with the text, the format name and closed="ScanOk". It then
	 * finishes at once, so each launch returns at most one scan.
	 */
	@Override
    public final void a(com.google.zxing.Result result) {
		inactivityTimer.a();
		lastResult = result;
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
		}
		Bundle bundle = new Bundle();
		bundle.putCharSequence("text", result.getText());
		bundle.putCharSequence("format", result.getBarcodeFormat().toString());
		bundle.putCharSequence("closed", "ScanOk");
		Intent intent = new Intent(BarcodeScanner.this, BarcodeScanner.class);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public final Handler b() {
		return captureHandler;
	}


	@Override
	public final c c() {
		return cameraManager;
	}

	
	@Override
	public final void d() {
		viewfinderView.a();
	}


	/**
	 * Back finishes without setResult, so the caller gets the default RESULT_CANCELED. The input
	 * branch returns RESULT_OK with only closed="InputCode" and no text. The default layout never
	 * creates inputButton, so that branch only fires in UI2013.
	 */
	public void onClick(View v) {
		if (v == backButton) {
			this.finish();
		}
		else if (v == inputButton) {
			Bundle bundle = new Bundle();
			bundle.putCharSequence("closed", "InputCode");
			Intent intent = new Intent(this, BarcodeScanner.class);
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
		else if (v == lightButton) {
			// Toggles the shared flag and redraws the button. updateLightButton may force the flag
			// back to false if the camera check fails.
			m.c = !m.c;
			updateLightButton(m.c);
		}
	}


	/**
	 * OnCreate called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		// Once any extras exist, a missing "vibrate" or "playBeep" key reads as false through
		// getBoolean. The true defaults above only hold when the intent has no extras at all.
		super.onCreate(icicle);
		
		// keep screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		characterSet = null;
		vibrate = true;
		playBeep = true;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String strCharacterSet = bundle.getString("characterSet");
			if ("utf-8".equalsIgnoreCase(strCharacterSet)) {
				characterSet = "utf-8";
			}
			else if ("gb2312".equalsIgnoreCase(strCharacterSet)) {
				characterSet = "gb2312";
			}
			uiStyle = bundle.getString("UI");
			vibrate = bundle.getBoolean("vibrate");
			playBeep = bundle.getBoolean("playBeep");
			// flashLight is written only when present, so otherwise m.c keeps whatever value it
			// already held.
			if (bundle.containsKey("flashLight")) {
				m.c = bundle.getBoolean("flashLight");
			}
			// Of the three format flags, QR defaults to true and the other two default to false.
			m.f = bundle.getBoolean("formatQRCode", true);
			m.e = bundle.getBoolean("formatOneD");
			m.g = bundle.getBoolean("formatDataMatrix");
		}
		// Runs even without extras, in which case uiStyle is still the empty string.
		m.a = uiStyle;
		if ("UI2013".equals(uiStyle)) {
			// UI2013 stacks the surface, the viewfinder, a title image 60 units from the left, and
			// a 48-unit right column with back at the top, input in the middle and light at the
			// bottom.
			float de = this.getDensityScale();
			RelativeLayout r = new RelativeLayout(this);
			setViewSize(r, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			setContentView(r);
	
			surfaceView = new SurfaceView(this);
			setViewSize(surfaceView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			r.addView(surfaceView);

			viewfinderView = new ViewfinderView(this, null);
			setViewSize(viewfinderView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			r.addView(viewfinderView);

			// Each asset block is wrapped on its own, so a missing image only leaves that element
			// blank and the rest of the layout still builds.
			try {
				InputStream in = getAssets().open("BarcodeScanner/UI2013/title_v.png");
				BitmapDrawable db = new BitmapDrawable(BitmapFactory.decodeStream(in));
				in.close();
				ImageView iv = new ImageView(this);
				iv.setImageDrawable(db);
				setViewSize(iv, (int)(de*20), (int)(de*200));
				r.addView(iv);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				lp.leftMargin = (int)(de*60);
			}
			catch (Exception ex) {
			}
			
			RelativeLayout rr = new RelativeLayout(this);
			setViewSize(rr, (int)(de*48), LayoutParams.FILL_PARENT);
			r.addView(rr);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rr.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			try {
				InputStream in = getAssets().open("BarcodeScanner/UI2013/bg.png");
				BitmapDrawable db = new BitmapDrawable(BitmapFactory.decodeStream(in));
				in.close();
				rr.setBackgroundDrawable(db);
			}
			catch(Exception ex) {
			}

			backButton = new Button(this);
			rr.addView(backButton);
			lp = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.topMargin = (int)(de*2);
			backButton.setOnClickListener(this);
			setViewSize(backButton, (int)(de*36), (int)(de*78));
			try{
				StateListDrawable bmStateDraw = new StateListDrawable();
				InputStream inDown = getAssets().open("BarcodeScanner/UI2013/back1.png");
				BitmapDrawable dbDown = new BitmapDrawable(BitmapFactory.decodeStream(inDown));
				inDown.close();
				bmStateDraw.addState(new int[]{android.R.attr.state_pressed},dbDown);
				InputStream inUp = getAssets().open("BarcodeScanner/UI2013/back0.png");
				BitmapDrawable dbUp = new BitmapDrawable(BitmapFactory.decodeStream(inUp));
				inUp.close();
				bmStateDraw.addState(new int[]{}, dbUp);
				backButton.setBackgroundDrawable(bmStateDraw);
			}
			catch (Exception ex) {}
			
			inputButton = new Button(this);
			rr.addView(inputButton);
			lp = (RelativeLayout.LayoutParams) inputButton.getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			inputButton.setOnClickListener(this);		
			setViewSize(inputButton, (int)(de*36), (int)(de*78));
			try{
				StateListDrawable bmStateDraw = new StateListDrawable();
				InputStream inDown = getAssets().open("BarcodeScanner/UI2013/input1.png");
				BitmapDrawable dbDown = new BitmapDrawable(BitmapFactory.decodeStream(inDown));
				inDown.close();
				bmStateDraw.addState(new int[]{android.R.attr.state_pressed},dbDown);
				InputStream inUp = getAssets().open("BarcodeScanner/UI2013/input0.png");
				BitmapDrawable dbUp = new BitmapDrawable(BitmapFactory.decodeStream(inUp));
				inUp.close();
				bmStateDraw.addState(new int[]{}, dbUp);
				inputButton.setBackgroundDrawable(bmStateDraw);
			}
			catch (Exception ex) {}
			
			lightButton = new Button(this);
			rr.addView(lightButton);
			lp = (RelativeLayout.LayoutParams) lightButton.getLayoutParams();
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.bottomMargin = (int)(de*2);
			lightButton.setOnClickListener(this);
			setViewSize(lightButton, (int)(de*36), (int)(de*78));
			// Stays hidden until updateLightButton confirms the camera check, after the camera
			// starts.
			lightButton.setVisibility(View.GONE);
		}
		else {
			// default ui.
			float de = this.getDensityScale();
			RelativeLayout r = new RelativeLayout(this);
			setViewSize(r, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			setContentView(r);
	
			surfaceView = new SurfaceView(this);
			setViewSize(surfaceView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			r.addView(surfaceView);

			viewfinderView = new ViewfinderView(this, null);
			setViewSize(viewfinderView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			r.addView(viewfinderView);

			// In the default layout the title sits at the right edge, and the back and light
			// buttons sit in the left corners.
			try {
				InputStream in = getAssets().open("BarcodeScanner/title_v.png");
				BitmapDrawable db = new BitmapDrawable(BitmapFactory.decodeStream(in));
				in.close();
				ImageView iv = new ImageView(this);
				iv.setImageDrawable(db);
				setViewSize(iv, (int)(de*20), (int)(de*200));
				r.addView(iv);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				lp.rightMargin = (int)(de*5);
			}
			catch (Exception ex) {
			}
			
			backButton = new Button(this);
			r.addView(backButton);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) backButton.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.topMargin = (int)(de*2);
			lp.leftMargin = (int)(de*2);
			backButton.setOnClickListener(this);
			setViewSize(backButton, (int)(de*40), (int)(de*40));
			try{
				StateListDrawable bmStateDraw = new StateListDrawable();
				InputStream inDown = getAssets().open("BarcodeScanner/back1.png");
				BitmapDrawable dbDown = new BitmapDrawable(BitmapFactory.decodeStream(inDown));
				inDown.close();
				bmStateDraw.addState(new int[]{android.R.attr.state_pressed},dbDown);
				InputStream inUp = getAssets().open("BarcodeScanner/back0.png");
				BitmapDrawable dbUp = new BitmapDrawable(BitmapFactory.decodeStream(inUp));
				inUp.close();
				bmStateDraw.addState(new int[]{}, dbUp);
				backButton.setBackgroundDrawable(bmStateDraw);
			}
			catch (Exception ex) {}
			
			lightButton = new Button(this);
			r.addView(lightButton);
			lp = (RelativeLayout.LayoutParams) lightButton.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.leftMargin = (int)(de*2);
			lp.bottomMargin = (int)(de*2);
			lightButton.setOnClickListener(this);
			setViewSize(lightButton, (int)(de*40), (int)(de*40));
			lightButton.setVisibility(View.GONE);
		}
		
		// surfaceCreated sets this to true, and initCamera runs from there on the first resume.
		hasSurface = false;
		inactivityTimer = new h(this);
	}

	
	@Override
	protected void onDestroy() {
		inactivityTimer.d();
		if (mediaPlayer != null) {
			// The player is kept across pauses and only released here.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (decodeSource == k.NATIVE_APP_INTENT) {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
			if ((decodeSource == k.NONE || decodeSource == k.ZXING_LINK) && lastResult != null) {
				if (captureHandler != null) { captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, 0L); }
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
			// Focus and camera keys are consumed so the system does not act on them while
			// scanning.
			return true;
		}
		// Other keys, including a plain back press, fall through to the default handling.
		return super.onKeyDown(keyCode, event);
	}

	
	@Override
	protected void onPause() {
		// The handler's a() is called and the reference dropped, so the next initCamera builds a
		// new handler.
		if (captureHandler != null) {
			captureHandler.a();
			captureHandler = null;
		}
		inactivityTimer.b();
		cameraManager.b();
		// The callback is only removed when there is no surface. With a live surface it stays
		// registered so surfaceDestroyed can clear hasSurface, and onResume re-adds it when
		// needed.
		if (!hasSurface) {
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		super.onPause();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// A new manager is built on every resume because onPause called b() on the previous one.
		cameraManager = new c(getApplication());
		viewfinderView.a(cameraManager);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (hasSurface) {
			// The activity was paused but not stopped, so the surface still
			// exists. Therefore
			// surfaceCreated() won't be called, so init the camera here.
			initCamera(surfaceHolder);
			updateLightButton(m.c);
		} else {
			// Install the callback and wait for surfaceCreated() to init the
			// camera.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		decodeFormats = null;

		// Silent or vibrate ringer mode turns the beep off for the rest of this activity's life.
		if (playBeep && ((AudioManager) getSystemService(AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		inactivityTimer.c();
		// The player is built once; later resumes reuse it because it stays non-null until
		// onDestroy.
		if (playBeep && mediaPlayer == null) {
			// Play the beep on the music stream.
			mediaPlayer = null;
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);

			try {
				AssetFileDescriptor file = getAssets().openFd("BarcodeScanner/beep.ogg");
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(0.9f, 0.9f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// On failure the player is left null, so a(Result) skips the beep but scanning
				// still works.
				mediaPlayer = null;
				Log.i("aMo", "初始化mediaPlayer失败:" + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * A null holder is logged but still passed on. The hasSurface guard stops a second initCamera
	 * when the surface is reported again.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			Log.e("aMo", "*** WARNING *** surfaceCreated() gave us a null surface!");
		}
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
			updateLightButton(m.c);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume will install the callback and wait for surfaceCreated instead of
		// starting the camera directly.
		hasSurface = false;
	}
}
