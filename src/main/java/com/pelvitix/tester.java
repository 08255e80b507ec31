/*
 * Test-bench activity that builds its screen in code, loads a plugin zip through loadPlugin and
 * launches ActivityCreator to run it. Log text reaches onResult, which queues it on logHandler
 * instead of writing to views directly. A floating log panel and a floating toggle button are
 * attached through the application's WindowManager. The panel and its text view are static and
 * shared across instances, so each onCreate detaches the previous panel before rebuilding it.
 */
package com.pelvitix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.compat.os.exit.ExitHelper;

import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

import java.io.InputStream;
import java.util.Calendar;

import org.w3c.dom.Document;

public class tester extends Activity implements View.OnClickListener, StringCallback {
	public static int baseSize = 50;
	public static int floatHeight = 200;
	/**
	 * Styling for the floating panel, read while onCreate builds it, so a change takes effect from
	 * the next onCreate.
	 */
	public static String panelBackground = "@color:#EEE0E0E0";
	public static String buttonBackground = "@color:#FF5C589F";
	public static String buttonTextColor = "#FFFFFFFF";
	public static String logTextColor = "#FF101010";
	public static int logTextSize = 16;
	LinearLayout rootLayout;
	TextView outputView = null;
	EditText serviceUrlInput = null;
	EditText appCodeInput = null;
	Button onlineTestButton = null;
	Button pluginButton = null;
	Button clearLogButton = null;
	CheckBox floatToggle = null;
	/**
	 * Registered in onCreate for the package name plus ".exit" and unregistered in onDestroy; the
	 * two calls must stay paired.
	 */
	private BroadcastReceiver exitReceiver = new EmptyBroadcastReceiver(this);
	Handler workHandler = new RestartHandler(this);
	/**
	 * Stays 1.0 until onCreate reads the screen scale, so any size computed before that is
	 * unscaled.
	 */
	float density = 1.0F;
	/**
	 * Static so the attached panel outlives this instance; hideFloat can remove it from any
	 * context.
	 */
	static RelativeLayout floatLayout = null;
	static TextView logView = null;
	Handler logHandler = new LogHandler(this);
	/**
	 * Starting at 0 makes the first back press arm the exit rather than exit.
	 */
	long lastBackPress = 0L;

	/**
	 * Attaches the panel only when it exists and has no parent, so repeated calls do not add it
	 * twice. Its height is floatHeight in raw pixels, not scaled by density.
	 */
	public static void showFloat(Context paramContext) {
		if (floatLayout != null) {
			if (floatLayout.getParent() == null) {
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				WindowManager manager = (WindowManager) paramContext
						.getApplicationContext().getSystemService("window");
				// system overlay window, not focusable, touches outside pass through
				params.type = WindowManager.LayoutParams.TYPE_PHONE;
				params.format = PixelFormat.RGBA_8888;
				params.flags = 40;
				params.gravity = 81;
				params.width = -1;
				params.height = floatHeight;
				params.horizontalMargin = 0.1F;
				params.verticalMargin = 0.1F;
				manager.addView(floatLayout, params);
				ViewGroup.LayoutParams layout = floatLayout.getLayoutParams();
				layout.width = -1;
				layout.height = -1;
			}
		}
	}

	/**
	 * Meant for views already added to a parent, which supplies default params; the null branch
	 * covers a view that has none. The params object is edited in place.
	 */
	private static void setViewSize(final View view, final int w, final int h) {
		ViewGroup.LayoutParams layout = view.getLayoutParams();
		if (layout == null) {
			layout = new ViewGroup.LayoutParams(0, 0);
			view.setLayoutParams(layout);
		}
		layout.width = w;
		layout.height = h;
	}

	/**
	 * Removes the panel only while it is attached; when it is hidden, or before any onCreate has
	 * built it, the call does nothing.
	 */
	public static void hideFloat(Context paramContext) {
		if (floatLayout != null && floatLayout.getParent() != null) {
			WindowManager wm = (WindowManager) paramContext
					.getApplicationContext().getSystemService("window");
			wm.removeView(floatLayout);
		}
	}

	Handler dialogHandler = new TesterResultHandler(this);
	Document xmlDocument = null;
	String pluginPath = "";
	InputStream pluginStream;
	Thread testThread;
	Handler pluginHandler = new TesterMessageHandler(this);
	/**
	 * Previous plugin state is reset before the new zip is unpacked, and only then is the config
	 * read. Only the catch path re-enables the online test button; a false config result or an
	 * empty test url ends the method without doing so.
	 */
	final void loadPlugin(final InputStream is) {
		try {
			// 移除原先使用的模块
			PluginManager.resetPluginState(this);
			PluginManager.unzipPlugin(is);
			// 读取必要配置
			if (PluginManager.loadPluginConfig(this, false)) {
				if (PluginManager.testServiceUrl.equals("")) {
					AmoUtils.showToast(this, "没有配置svcUrl_test", false);
				} else {
					PluginManager.serviceUrl = PluginManager.testServiceUrl;
					PluginManager.moduleUrl = pluginPath;
					PluginManager.remoteLoadEnabled = true;
					PluginManager.loadPluginData(this);
					Intent intent = new Intent();
					intent.setClass(this, ActivityCreator.class);
					intent.putExtra("appSource", "aMoTester");
					startActivity(intent);
					// The push service starts only for a positive interval; zero or a negative
					// value leaves it off.
					if(PluginManager.pushInterval > 0)
					{
						//启动push服务
						Intent pushIntent = new Intent(this, PushNoticeService.class);
						startService(pushIntent);
					}
				}
			}
		} catch (Exception e) {
			AmoLog.error("aMo", "读取插件出错:" + e.getMessage());
			onlineTestButton.setEnabled(true);
		}
	}

	/**
	 * Sends the text to logHandler as a "message" string in a Bundle, and drops it until onCreate
	 * has built outputView.
	 */
	@Override
	public final void onResult(final String msg) {
		if (outputView != null) {
			Message mb = logHandler.obtainMessage();
			Bundle bu = new Bundle();
			bu.putString("message", msg);
			mb.setData(bu);
			logHandler.sendMessage(mb);
		}
	}
	boolean threadStarted = false;
	String pendingMessage = "";
	/**
	 * A Thread can be started only once, so threadStarted guards each start; onCreate or the first
	 * online test click, whichever finds a network first, starts it.
	 */
	Thread startThread = new VersionCheckThread(this);
	Button floatButton = null;

	@Override
	public void onClick(View view) {
		if (view.equals(onlineTestButton)) {
			if (AmoUtils.isWifiConnected(this)
					|| AmoUtils.isMobileDataOn(this)) {
				if(!this.threadStarted)
				{
					startThread.start();
					threadStarted = true;
				}
				// Disabled while a fetch runs so that repeated clicks do not start overlapping
				// threads; loadPlugin's catch path and onStop enable it again.
				onlineTestButton.setEnabled(false);
				PluginManager.remoteLoadEnabled = true;
				// A new thread object is made on each click because a finished Thread cannot be
				// restarted.
				testThread = new PluginFetchThread(this);
				testThread.start();
			} else {
				AmoUtils.showToast(this, "请先开启网络", false);
			}
		} else if (view.equals(pluginButton)) {
			try {
				// The bundled asset turns remote loading off and clears xmlDocument; an error
				// opening the asset is caught here, and errors inside loadPlugin are caught there.
				PluginManager.remoteLoadEnabled = false;
				xmlDocument = null;
				loadPlugin(this.getAssets().open("aMoPlugin.zip"));
			} catch (Exception e) {
				AmoLog.error("aMo", "读取插件出错:" + e.getMessage());
			}
		} else if (view.equals(clearLogButton)) {
			outputView.setText("");
			if (logView != null)
				logView.setText("");
		} else if (view.equals(floatToggle)) {
			// The click has already flipped the checkbox, so its new state decides whether the
			// button is added or removed.
			if (floatToggle.isChecked()) {
				showFloatButton(this);
			} else {
				hideFloatButton();
			}
		}
	}

	/**
	 * Setting the field to null lets showFloatButton create a new button later; with no button,
	 * nothing happens.
	 */
	private void hideFloatButton() {
		if (floatButton != null) {
			WindowManager wm = (WindowManager) getApplicationContext().getSystemService("window");
			wm.removeView(floatButton);
			floatButton = null;
		}
	}

	/**
	 * Does nothing if a button already exists. The size comes from density, e.g. at density 2.0
	 * the button is 36 * 2.0 = 72 px square.
	 */
	private void showFloatButton(Context context) {
		if (floatButton == null) {
			Context application = context.getApplicationContext();
			floatButton = new Button(application);

			BitmapDrawable bmpFrameDrawable = PluginManager.loadAssetBitmap(
					context, "images/debugger0.png");
			floatButton.setBackgroundDrawable(bmpFrameDrawable);
			floatButton.setOnClickListener(new ToggleClickListener(this));

			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			WindowManager wm = (WindowManager) application
					.getSystemService("window");
			params.type = WindowManager.LayoutParams.TYPE_PHONE;
			params.format = PixelFormat.RGBA_8888;
			params.flags = 40;
			params.gravity = 51;
			params.width = (int) (density * 36F);
			params.height = (int) (density * 36.0F);
			params.verticalMargin = 0.4F;
			wm.addView(floatButton, params);
			ViewGroup.LayoutParams layout = floatButton.getLayoutParams();
			layout.width = -1;
			layout.height = -1;
		}
	}

	/** Called when the activity is first created. */

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerReceiver(exitReceiver,
				new IntentFilter(getPackageName() + ".exit"));

		// 初始化插件
		PluginManager.initModules();
		// 初始化资源
		PluginManager.initResources(this);
		PluginManager.registerSmsReceiver(this);

		// Must stay before setContentView below, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		density = AmoUtils.getScreenScale(this);

		rootLayout = new LinearLayout(this);
		ViewGroup.LayoutParams layout = new ViewGroup.LayoutParams(0, 0);
		layout.width = -1;
		layout.height = -1;
		rootLayout.setLayoutParams(layout);
		setContentView(rootLayout);
		rootLayout.setBackgroundColor(0xC0C0C0C0);
		rootLayout.setOrientation(LinearLayout.VERTICAL);

		serviceUrlInput = new EditText(this);
		rootLayout.addView(serviceUrlInput);
		setViewSize(serviceUrlInput, -1, -2);
		serviceUrlInput.setHint("服务链接");
		serviceUrlInput.setTextSize(18.0F * PluginManager.screenScale);

		// An empty saved service url is replaced by a built-in default; the app code is shown
		// exactly as saved.
		String testServiceUrl = AmoUtils.getPreference(this, "svcUrl");
		if (testServiceUrl.equals("")) {
			testServiceUrl = "192.168.0.100/aMoDeveloper";
		}
		serviceUrlInput.setText(testServiceUrl);

		appCodeInput = new EditText(this);
		rootLayout.addView(appCodeInput);
		setViewSize(appCodeInput, -1, -2);
		appCodeInput.setHint("应用代码");
		appCodeInput.setTextSize(18.0F * PluginManager.screenScale);

		String debugApp = AmoUtils.getPreference(this, "debugApp");
		appCodeInput.setText(debugApp);

		LinearLayout buttonLayout = new LinearLayout(this);
		rootLayout.addView(buttonLayout);
		setViewSize(buttonLayout, -1, -2);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

		onlineTestButton = new Button(this);
		buttonLayout.addView(onlineTestButton);
		// Widths scale with density: at density 1.5 each button is 80 * 1.5 = 120 px and the
		// checkbox is 240 px. Text sizes use PluginManager.screenScale instead.
		setViewSize(onlineTestButton, (int) (80.0F * density), -2);
		onlineTestButton.setText("在线测试");
		onlineTestButton.setTextSize(PluginManager.screenScale * 14.0F);
		onlineTestButton.setOnClickListener(this);

		clearLogButton = new Button(this);
		buttonLayout.addView(clearLogButton);
		setViewSize(clearLogButton, (int) (80.0F * density), -2);
		clearLogButton.setText("清除日志");
		clearLogButton.setTextSize(PluginManager.screenScale * 14.0F);
		clearLogButton.setOnClickListener(this);

		floatToggle = new CheckBox(this);
		buttonLayout.addView(floatToggle);
		setViewSize(floatToggle, (int) (160.0F * density), -2);
		floatToggle.setText("浮动Log按钮");
		floatToggle.setTextSize(PluginManager.screenScale * 14.0F);
		floatToggle.setOnClickListener(this);
		// setChecked does not fire the click listener, so the explicit showFloatButton call later
		// in onCreate brings the screen in line with this checked state.
		floatToggle.setChecked(true);

		ScrollView logScroll = new ScrollView(this);
		rootLayout.addView(logScroll);
		setViewSize(logScroll, -1, -1);

		outputView = new TextView(this);
		logScroll.addView(outputView);
		setViewSize(outputView, -1, -1);
		outputView.setTextSize(16.0F);
		outputView.setSingleLine(false);

		// This activity is passed to AmoLog as its StringCallback. The version line also goes
		// through onResult so that it shows in the log view.
		AmoLog.setListener(this);
		AmoLog.debug("aMo", "MainActivity Pid:" + android.os.Process.myPid()
				+ " Tid:" + android.os.Process.myTid());
		String version = "基座版本号:2014.071016";
		AmoUtils.showToast(this, version, true);
		onResult(version);

		Context application = getApplicationContext();
		// An earlier instance's attached panel is removed before its reference is replaced.
		hideFloat(this);
		// Built with the application context, the same context whose WindowManager attaches the
		// panel in showFloat.
		floatLayout = new RelativeLayout(application);
		Drawable background = AmoUtils.parseDrawable(panelBackground, false);
		floatLayout.setBackgroundDrawable(background);

		ScrollView scrollView = new ScrollView(application);
		floatLayout.addView(scrollView);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
		params.width = -1;
		params.height = -1;

		logView = new TextView(application);
		scrollView.addView(logView);
		ViewGroup.LayoutParams logLayout = logView.getLayoutParams();
		logLayout.width = -1;
		logLayout.height = -1;
		logView.setSingleLine(false);
		// A parsed color of 0 is treated as no color, so the view keeps its default text color.
		int textColor = AmoUtils.parseColor(logTextColor);
		if (textColor != 0) {
			logView.setTextColor(textColor);
		}
		logView.setTextSize(logTextSize);

		Button hideButton = new Button(application);
		floatLayout.addView(hideButton);
		RelativeLayout.LayoutParams paramButton = (RelativeLayout.LayoutParams) hideButton.getLayoutParams();
		paramButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramButton.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramButton.bottomMargin = 3;
		paramButton.leftMargin = 3;
		// At density 2.0 this is 40 * 2.0 = 80 px. Both panel buttons share this width and are
		// anchored bottom-left and bottom-right.
		paramButton.width = (int) (40.0F * density);
		paramButton.height = -2;
		hideButton.setPadding(0, 0, 0, 0);
		hideButton.setText("隐藏");
		hideButton.setTextSize(18.0F);

		background = AmoUtils.parseDrawable(buttonBackground, false);
		hideButton.setBackgroundDrawable(background);

		textColor = AmoUtils.parseColor(buttonTextColor);
		if (textColor != 0) {
			hideButton.setTextColor(textColor);
		}
		hideButton.setOnClickListener(new ContextClickListener(this));

		Button clearButton = new Button(application);
		floatLayout.addView(clearButton);
		paramButton = (RelativeLayout.LayoutParams) clearButton.getLayoutParams();
		paramButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramButton.bottomMargin = 3;
		paramButton.rightMargin = 3;
		paramButton.width = (int) (40.0F * density);
		paramButton.height = -2;
		clearButton.setPadding(0, 0, 0, 0);
		clearButton.setText("清除");
		clearButton.setTextSize(18.0F);

		background = AmoUtils.parseDrawable(buttonBackground, false);
		clearButton.setBackgroundDrawable(background);

		textColor = AmoUtils.parseColor(buttonTextColor);
		if (textColor != 0) {
			clearButton.setTextColor(textColor);
		}
		clearButton.setOnClickListener(new ClearTextClickListener(this));

		showFloatButton(this);

		// With no network, startThread stays unstarted; the first online test click made with a
		// network starts it.
		if (AmoUtils.isWifiConnected(this) || AmoUtils.isMobileDataOn(this)) {
			startThread.start();
			threadStarted = true;
		} else {
			AmoUtils.showToast(this, "请先开启Wifi", false);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		// Only id 1 builds a dialog; any other id returns null.
		switch (id) {
		case 1:
			dialog = new AlertDialog.Builder(this).setTitle("升级提示")
					.setMessage("测试工具已更新，请进行升级")
					.setPositiveButton("升级", new OpenUrlClickListener(this))
					.setNegativeButton("取消", new NoOpClickListener(this))
					.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// The static panel is not removed here; it stays attached until hideFloat runs, for
		// example in the next onCreate.
		unregisterReceiver(exitReceiver);
		hideFloatButton();
		super.onDestroy();
		System.gc();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Wall-clock milliseconds. A press at 10000 with lastBackPress 0 arms the exit and is
		// consumed. A press 1500 ms later exits, one 3500 ms later re-arms, and a gap of exactly
		// 3000 exits.
		long nowMillis = Calendar.getInstance().getTime().getTime();
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// second back press within 3 seconds exits
			if (nowMillis - lastBackPress > 3000L) {
				lastBackPress = nowMillis;
				AmoUtils.showToast(this, "再按一次退出", false);
				return true;
			} else {
				if (PluginManager.sdkVersion > 7) {
					ExitHelper.beforeExit(this);
				}
				System.exit(0);
				System.gc();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Re-enables whichever of these buttons exist, so the online test can be started again
		// after leaving the screen.
		if (onlineTestButton != null) {
			onlineTestButton.setEnabled(true);
		}
		if (pluginButton != null) {
			pluginButton.setEnabled(true);
		}
	}
}
