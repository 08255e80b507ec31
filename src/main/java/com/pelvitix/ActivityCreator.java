/*
 * Turns one named module XML from the plugin into a window. It builds the layout from the XML,
 * loads and runs the module's script, and routes clicks, keys, touches, dialogs, HTTP results,
 * timers, broadcasts and activity results into script functions. Both onCreate and reloadForm run
 * the same steps in order: loadForm, initScriptContext, loadScript, buildLayout, initScript,
 * runOnLoad. buildLayout looks up script functions, so loadScript must come before it. The
 * httpTasks, pendingMessages and commandReceivers tables are created per load in initScriptContext
 * and dropped in releaseResources. The destroyed flag stops script calls once onDestroy has run.
 */
package com.pelvitix;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.pelvitix.bridge.CloseBridge;
import com.pelvitix.bridge.DialogWrapper;
import com.pelvitix.bridge.PopupApi;
import com.pelvitix.bridge.SystemApi;
import com.pelvitix.bridge.ViewElement;
import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.ByteContent;
import com.pelvitix.script.DateValue;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptException;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.GestureTouchListener;
import com.pelvitix.ui.wheel.WheelDatePicker;
import com.pelvitix.util.AesCipher;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Activity处理核心类，每一次打开一个新窗口，都会有一个Activity对象
 */
public class ActivityCreator extends ActivityGroup implements
		OnClickListener, OnItemClickListener, OnItemLongClickListener,
		StringCallback, ResultCallback {
	/**
	 * A fresh id from PluginManager.newSessionId is stored here on every onCreate and every
	 * reloadForm.
	 */
	String sessionId;
	public String formName;// 模块名称
	Element formElement;// 对应到模块的DOM元素

	RelativeLayout rootLayout;// 根容器
	/**
	 * Reset to 1 on each buildLayout. It becomes screenMinSize / 320 when the screen is wider than
	 * 320 and iPadScale is not "false". For example, 480 gives 1.5. It is copied into every
	 * LayoutBuilder made here.
	 */
	public float scale = 1.0F;// 用自己缺省的缩放比例来控制整个模板的绘制缩放

	LayoutBuilder pageComponent;// 模块页面组件
	/**
	 * Created anew for each loaded form. It fills slots 0 and 1 of every script argument array,
	 * and its hashCode is stamped on callbacks as __parent_js_activity.
	 */
	AppCommandHandler scriptScope;
	FormNavigator formBinding;// 脚本用来控制绑定的模块
	ScriptObject dataSource;
	/**
	 * Filled from the script's entry table, or from elementCache on the cached path. Each entry
	 * holds a text, a start line and a length, and reportScriptError uses them to turn a global
	 * line number into a per-segment line.
	 */
	ValueHolder[] scriptEntries;// 脚本对应的模块名称和行号对应表内容

	/**
	 * Maps each request info ScriptObject to its HttpRequestThread, so releaseResources can cancel
	 * every request still running.
	 */
	Hashtable httpTasks = null;// 当前窗口异步加载的http任务
	/**
	 * Maps a message hashCode, the id returned by postCallback, to its Message.
	 */
	Hashtable pendingMessages = null;// 定时器
	/**
	 * Maps a command name to its EventTarget callback, filled by registerCommand.
	 */
	Hashtable commandReceivers = null;// 广播命令回调函数

	/**
	 * Holds Lifecycle objects. Each gets onStart in onResume, onStop in onPause and onFinish in
	 * onDestroy.
	 */
	public ArrayList lifecycleListeners = new ArrayList();
	EventTarget mainScript = null;
	/**
	 * Set true at the start of loadScript and set back to false only when a script loads or none
	 * is configured. findFunction also sets it when no script exists. initScript shows an error
	 * toast when it is true.
	 */
	boolean scriptLoadFailed = false;

	public String target = null;// 当前Activity对应的target值
	public boolean fullScreen = false;// 是否全屏标志
	/**
	 * Public. This class never sets it to true, yet dispatchTouchEvent calls the pre-touch handler
	 * only when it is true.
	 */
	public boolean preTouchEnabled = false;
	String preTouchHandler;// 事件预处理方法
	String screenOrientation = "";

	BitmapDrawable backgroundDrawable = null;// 背景图
	protected boolean authorized = false;
	public int fontUnit = TypedValue.COMPLEX_UNIT_SP;// 0-px,1-dip,2-缺省,3-pt

	BroadcastReceiver exitReceiver = new ExitReceiver(this);
	/**
	 * Set in onDestroy after the onClosed event runs. From then on, invokeEvent and invokeCallback
	 * return false without running anything.
	 */
	boolean destroyed = false;// 窗口是否已经被销毁标志
	/**
	 * Its hashCode must equal the requestCode that comes back in onActivityResult. Its formName
	 * picks how the result is decoded.
	 */
	public CallbackEntry pendingResult = null;// 等待返回结果的调用信息
	/**
	 * The function named by the form's onError attribute. While it is set, this activity is
	 * registered with AmoLog as listener, and onResult(String) passes log text to it.
	 */
	EventTarget errorHandler = null;
	DialogHandler dialogListeners;
	
	/**
	 * Receives the messages posted by onResult(int, ...). It is set to null in onDestroy, so
	 * results that arrive after that are dropped.
	 */
	Handler httpHandler = new HttpResultHandler(this);// HTTP请求回调处理
	/**
	 * Runs the callbacks scheduled by postCallback.
	 */
	Handler callbackHandler = new ActivityTimerHandler(this);// 定时回调处理
	/**
	 * One receiver object is shared by every command that registerCommand registers. It is
	 * unregistered in releaseResources.
	 */
	private BroadcastReceiver commandReceiver = new ActivityBroadcastReceiver(this);

	/**
	 * 创建对话框对象
	 * @param dialogInfo
	 * @param contentView
	 * @return
	 */
	private Dialog createDialog(ScriptObject dialogInfo, View contentView) {
		// 创建一个android dialog对象
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// 设置对话框的标题
		if (dialogInfo.get("title") != null) {
			builder.setTitle(dialogInfo.getString("title"));
		}
		// 设置对话框的左上角图片
		String icon = dialogInfo.getString("icon");
		// An icon is used only with the "@img:" prefix. The rest of the string, after the
		// 5-character prefix, names a plugin image.
		if (icon.startsWith("@img:")) {
			Drawable d = PluginManager.loadImage(icon.substring(5));
			builder.setIcon(d);
		}

		// The branches run in a fixed order and the first match returns: listItems, then content
		// view, msg, multiChoice, singleChoice, date, time. A list dialog returns here, before any
		// buttons are added below. A scalar listItems value becomes a one-item list.
		if (dialogInfo.get("listItems") != null) {// 如果对话框中是一个列表表
			if (dialogInfo.get("listItems") instanceof JsonArray) {
				JsonArray arys = (JsonArray) dialogInfo.get("listItems");
				return builder.setItems(arys.toArray(),
						dialogListeners.listListener).create();
			}
			String[] items = new String[1];
			items[0] = dialogInfo.getString("listItems");
			return builder.setItems(items, dialogListeners.listListener)
					.create();
		}
		// Only the first two entries are used: the first becomes the positive button and the
		// second the negative button.
		if (dialogInfo.get("buttons") != null) {// 如果对话框有按钮
			if (dialogInfo.get("buttons") instanceof JsonArray) {
				JsonArray buttons = (JsonArray) dialogInfo.get("buttons");
				if (buttons.size() > 0) {// 设置确定按钮
					builder.setPositiveButton(buttons.getString(0),
							dialogListeners.buttonListener);
				}
				if (buttons.size() > 1) {// 设置取消按钮
					builder.setNegativeButton(buttons.getString(1),
							dialogListeners.buttonListener);
				}
			} else {
				// The text is lowercased, and a leading or trailing bar is padded with a space so
				// it still yields a button. For example, "OK|" becomes "ok| ", which splits into
				// "ok" and " ", giving a blank negative button. "|Cancel" gives " " and "cancel".
				String buttonText = dialogInfo.getString("buttons").toLowerCase();
				if (buttonText.startsWith("|"))
					buttonText = " " + buttonText;
				if (buttonText.endsWith("|"))
					buttonText += " ";
				String[] buttons = buttonText.split("\\|");
				if (buttons.length > 0) {
					builder.setPositiveButton(buttons[0],
							dialogListeners.buttonListener);
				}
				if (buttons.length > 1) {
					builder.setNegativeButton(buttons[1],
							dialogListeners.buttonListener);
				}
			}
		}
		// A component or wheel picker view wins over msg and over every choice or date branch
		// below, and keeps the buttons set above.
		if (contentView != null) {
			return builder.setView(contentView).create();
		}

		if (dialogInfo.get("msg") != null){// 对话框中内容信息
			return builder.setMessage(dialogInfo.getString("msg")).create();
		}
		if (dialogInfo.get("multiChoice") != null) {// 多选项对话框
			Object multiChoice = dialogInfo.get("multiChoice");
			if (multiChoice instanceof ScriptObject) {
				ScriptObject dbo = (ScriptObject) multiChoice;
				Object dboItems = dbo.get("items");
				Object dboSelected = dbo.get("selected");
				if (dboItems instanceof JsonArray) {
					JsonArray items = (JsonArray) dboItems;
					// A new boolean array is already all false. The loop below only states this
					// starting state before the selections are applied.
					boolean[] selected = new boolean[items.size()];
					for (int j = 0; j < items.size(); j++) {// 设置所有菜单条目没有选种
						selected[j] = false;
					}
					// When selected is not an array, its value only sets the first item. When it
					// is an array, it is copied up to the shorter length. For example, three items
					// and [true] give true, false, false.
					if ((!(dboSelected instanceof JsonArray))
							&& (selected.length > 0)) {// 设置默认选中条目
						selected[0] = BridgeValues.asBoolean(dboSelected);
					} else {
						JsonArray selectedItems = (JsonArray) dboSelected;
						for (int j = 0; (j < selected.length)
								&& (j < selectedItems.size()); j++) {
							selected[j] = selectedItems.getBoolean(j);
						}
					}
					return builder.setMultiChoiceItems(items.toArray(),
							selected, dialogListeners.multiChoiceListener)
							.create();
				}
				// A non-array items value becomes a single entry whose checked state comes from
				// selected.
				String[] items = new String[1];// 如果对话框的列表条目只有一项时
				items[0] = BridgeValues.asString(dboItems);
				boolean[] selected = new boolean[1];
				selected[0] = BridgeValues.asBoolean(dboSelected);
				return builder.setMultiChoiceItems(items, selected,
						dialogListeners.multiChoiceListener).create();
			}
			// A bare multiChoice value becomes a single item that starts unchecked.
			String[] items = new String[1];
			items[0] = BridgeValues.asString(multiChoice);
			boolean[] selected = new boolean[1];
			return builder.setMultiChoiceItems(items, selected,
					dialogListeners.multiChoiceListener).create();
		}
		if (dialogInfo.get("singleChoice") != null) {// 如果单选列表
			Object singleChoice = dialogInfo.get("singleChoice");
			if (singleChoice instanceof ScriptObject) {
				ScriptObject dbo = (ScriptObject) singleChoice;
				Object dboItems = dbo.get("items");
				// The index of the item checked at the start, passed straight to
				// setSingleChoiceItems.
				int dboSelected = dbo.getInt("selected");
				if (dboItems instanceof JsonArray)
					return builder.setSingleChoiceItems(
							((JsonArray) dboItems).toArray(), dboSelected,
							dialogListeners.singleChoiceListener).create();
				String[] items = new String[1];
				items[0] = BridgeValues.asString(dboItems);
				return builder.setSingleChoiceItems(items, dboSelected,
						dialogListeners.singleChoiceListener).create();
			}
			String[] items = new String[1];// 单选对话框只有一项列表
			items[0] = BridgeValues.asString(singleChoice);
			// For a bare value, -1 makes AlertDialog show the single item with nothing checked.
			return builder.setSingleChoiceItems(items, -1,
					dialogListeners.singleChoiceListener).create();
		}
		// The picker dialogs below are built without the builder, so the title, icon and buttons
		// set above are not used for them.
		if (dialogInfo.get("date") != null) {// 如果是日期选择对话框
			Calendar calendar = Calendar.getInstance();// 获取当期系统时间
			int year, monthOfYear, day;
			year = calendar.get(Calendar.YEAR);
			monthOfYear = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			if ((dialogInfo.get("date") instanceof DateValue)) {// 日期格式DateValue
				DateValue dv = (DateValue) dialogInfo.get("date");// 从ScriptObject对象中获取
				Date date = new Date(dv.getTime());
				// java.util.Date counts years from 1900 and months from 0, matching what
				// DatePickerDialog expects.
				year = date.getYear() + 1900;
				monthOfYear = date.getMonth();
				day = date.getDate();
			} else if ((dialogInfo.get("date") instanceof String)) {// 日期格式字符串
				String sDate = (String) dialogInfo.get("date");
				try {
					// A string is read by position as yyyy-MM-dd: characters 0-3, 5-6 and 8-9. The
					// month has 1 subtracted because Calendar months start at 0. A parse failure
					// or a short string falls back to today.
					year = Integer.parseInt(sDate.substring(0, 4));
					monthOfYear = Integer.parseInt(sDate.substring(5, 7)) - 1;
					day = Integer.parseInt(sDate.substring(8, 10));
				} catch (Exception e) {
					year = calendar.get(Calendar.YEAR);
					monthOfYear = calendar.get(Calendar.MONTH);
					day = calendar.get(Calendar.DAY_OF_MONTH);
				}
			}
			return new DatePickerDialog(this, dialogListeners.dateListener, year,
					monthOfYear, day);
		}
		if (dialogInfo.get("time") != null) {// 如果是时间选择对话框
			Calendar calendar = Calendar.getInstance();
			int hour, minute;
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			if ((dialogInfo.get("time") instanceof DateValue)) {
				DateValue dv = (DateValue) dialogInfo.get("time");
				Date date = new Date(dv.getTime());
				hour = date.getHours();
				minute = date.getMinutes();
			} else if ((dialogInfo.get("time") instanceof String)) {
				String sDate = (String) dialogInfo.get("time");
				try {
					// A string is read by position as HH:mm. The final true argument makes the
					// picker use a 24-hour view.
					hour = Integer.parseInt(sDate.substring(0, 2));
					minute = Integer.parseInt(sDate.substring(3, 5));
				} catch (Exception e) {
					hour = calendar.get(Calendar.HOUR_OF_DAY);
					minute = calendar.get(Calendar.MINUTE);
				}
			}
			return new TimePickerDialog(this,
					dialogListeners.timeListener, hour, minute, true);
		}
		// No content branch matched, so the dialog shows only the title, icon and buttons.
		return builder.create();
	}

	/**
	 * Script handlers receive this as "sender". A view whose tag is not a ViewElement gets a new
	 * wrapper with no parent on each call.
	 */
	public static ViewElement getComponent(View view) {
		Object component = view.getTag();
		if ((component instanceof ViewElement)) {
			return (ViewElement) component;
		}
		return LayoutBuilder.createWrapper(null, view);
	}

	/**
	 * Reads the handler name stored on the tag's ViewElement under "__event__" plus the event
	 * name. It returns "" when there is none, and invokeEvent treats "" as nothing to run.
	 */
	public static String getEventHandler(View view, String event) {
		Object component = view.getTag();
		if ((component instanceof ViewElement)) {
			String ss = ((ViewElement) component).getString("__event__"
					+ event);
			if ((ss == null) || (ss.equals("")))
				ss = "";
			return ss;
		}
		return "";
	}

	/**
	 * 以模块脚本行号和名称对应表来定位脚本的错误位置
	 */
	private void reportScriptError(String errInfo, ScriptException ex) {
		if (scriptEntries != null) {// 判断模块脚本行号对应表
			int line = ex.getLine();// 获取脚本执行过程中的错误行号
			for (int i = 0; i < scriptEntries.length; i++) {
				if (line <= scriptEntries[i].length) {
					AmoLog.error("aMo", scriptEntries[i].text + "第"
							+ (line + scriptEntries[i].start - 1) + "行"
							+ ex.getSourceText());// 打印错误模块行号
					return;
				}
				line -= scriptEntries[i].length;
			}
			// The line lies beyond every segment, so the plain message is logged.
			AmoLog.error("aMo", errInfo + ex.getMessage());
		} else {
			AmoLog.error("aMo", errInfo + ex.getMessage());
		}
	}

	/**
	 * The component name uses dots for folders, so "a.b" loads components/a/b.xml. It returns null
	 * after a toast when the file is missing, and showDialog then returns null too.
	 */
	private ViewElement loadDialogComponent(String cmp) {
		String cmpName = cmp.replace(".", "/");
		Element resp = PluginManager.loadPluginXml("components/" + cmpName + ".xml");
		if (resp == null) {
			AmoUtils.showToast(this, "打开对话框出错", false);
			AmoLog.error("aMo", "插件内不存在组件:" + cmpName);
			return null;
		}

		LayoutBuilder lb = new LayoutBuilder(this);
		AmoLog.debug("aMo", "加载Dialog Component:...");
		lb.scale = this.scale;

		// The outer frame becomes the dialog's content view. The component's XML is rendered into
		// the inner content layout.
		RelativeLayout frmLayout = new RelativeLayout(this);
		frmLayout.setBackgroundColor(0);
		RelativeLayout content = new RelativeLayout(this);
		content.setBackgroundColor(0);
		frmLayout.addView(content);
		LayoutParams lpc = content.getLayoutParams();
		if (null == lpc) {
			lpc = new LayoutParams(0, 0);
			content.setLayoutParams(lpc);
		}
		// Width "" or "auto" wraps content, and "fillparent" or "100%" fills the parent. Any other
		// value is read as raw pixels and is not scaled. A bad number falls back to wrap content.
		String iw = resp.getAttribute("width");
		if ((iw.equals("")) || (iw.equalsIgnoreCase("auto"))) {
			lpc.width = LayoutParams.WRAP_CONTENT;
		} else if (("fillparent".equalsIgnoreCase(iw))
				|| ("100%".equalsIgnoreCase(iw))) {
			lpc.width = LayoutParams.FILL_PARENT;
		} else {
			try {
				lpc.width = Integer.parseInt(iw);
			} catch (Exception ce) {
				AmoLog.error("aMo", "dialog Component模板width数据格式不正确:" + iw);
				lpc.width = LayoutParams.WRAP_CONTENT;
			}
		}
		String ih = resp.getAttribute("height");
		if ((ih.equals("")) || (ih.equalsIgnoreCase("auto"))) {
			lpc.height = LayoutParams.WRAP_CONTENT;
		} else {
			try {
				// Height, unlike width, is multiplied by scale. For example, "100" at scale 1.5
				// gives 150.
				lpc.height = (int) (this.scale * Integer.parseInt(ih));
			} catch (Exception ce) {
				AmoLog.error("aMo", "dialog Component模板height数据格式不正确:" + ih);
				lpc.height = LayoutParams.WRAP_CONTENT;
			}

		}

		// The wrapper holds the outer frame, so component.getView() returns the frame. It is also
		// tagged on the content so getComponent finds it from that view.
		ViewElement component = LayoutBuilder.createWrapper(null, frmLayout);
		content.setTag(component);
		lb.renderLayout(component, content, resp);
		return component;
	}

	private void runOnLoad() {
		// onLoad runs last in the load sequence, after the layout is built and the script is
		// initialised.
		String onLoad = this.formElement.getAttribute("onLoad");
		if ((onLoad != null) && (onLoad != ""))
			invokeEvent(onLoad, null);
	}

	/**
	 * 回收大部分资源
	 */
	private void releaseResources() {
		// Called before every reload and from onDestroy. It cancels HTTP work, empties the tables
		// and drops the form, layout, script and dialog references so the next load starts fresh.
		this.backgroundDrawable = null;
		// The tables are null when no form loaded since the last release.
		if (this.httpTasks != null) {
			Enumeration<?> hks = this.httpTasks.keys();
			while (hks.hasMoreElements()) {
				ScriptObject so = (ScriptObject) hks.nextElement();
				HttpRequestThread hrt = (HttpRequestThread) this.httpTasks.get(so);
				// A failed cancel is ignored so the remaining requests are still cancelled.
				try {
					hrt.cancel();
				} catch (Exception e) {
				}
			}
			this.httpTasks.clear();
			this.pendingMessages.clear();
			this.commandReceivers.clear();
		}
		this.httpTasks = null;
		this.pendingMessages = null;
		this.commandReceivers = null;
		if (this.rootLayout != null) {
			this.rootLayout.removeAllViews();
		}
		this.formElement = null;
		this.pageComponent = null;
		this.scriptScope = null;
		this.formBinding = null;
		this.mainScript = null;
		this.dataSource = null;
		this.scriptEntries = null;
		this.errorHandler = null;
		this.dialogListeners = null;
		// unregisterReceiver throws when no command was registered. That exception is ignored
		// because it is the normal case.
		try {
			unregisterReceiver(this.commandReceiver);
		} catch (Exception e) {
		}
		System.gc();
	}

	private boolean loadForm() {
		// Returns false after a toast and a log when the module XML is missing. Both callers then
		// skip every later load step.
		Element resp = PluginManager.loadPluginXml("modules/" + this.formName
				+ ".xml");
		if (resp == null) {
			AmoUtils.showToast(this, "新开窗口出错", false);
			if(PluginManager.remoteLoadEnabled){
				AmoLog.error("aMo", "从服务器加载模块:"+this.formName+"失败，网络或编译出错");
			}else{
				AmoLog.error("aMo", "插件内不存在模块:" + this.formName);
			}
			return false;
		}
		// On SDK 10 and lower, the first nested "form" element is used. On newer SDKs, the
		// returned root element is the form itself.
		if (PluginManager.sdkVersion <= 10) {
			// sdk版本不大于10时，取出resp中的第一个子节点form
			NodeList sections = resp.getElementsByTagName("form");
			if (sections.getLength() == 0) {
				AmoUtils.showToast(this, "新开窗口出错", false);
				AmoLog.error("aMo", "插件内不存在模块:" + this.formName);
				return false;
			}
			this.formElement = ((Element) sections.item(0));
		} else
			this.formElement = resp;
		return true;
	}

	private void registerActivity() {
		// The target comes first from the intent extra read in onCreate, then from the form's
		// target attribute, then from formName.
		if ((this.target == null) && (this.formElement.hasAttribute("target"))) {
			this.target = this.formElement.getAttribute("target");
		}
		if (this.target == null)
			this.target = this.formName;

		String launchMode = this.formElement.getAttribute("launchMode");
		if ("singleInstance".equalsIgnoreCase(launchMode)) {
			// For the first open form with the same target (case ignored), that form and every
			// form opened after it are removed from openForms and finished, last first. For
			// example, with [A, B, C] and B matching, C then B are finished, leaving [A] before
			// this one is added.
			for (int i = 0; i < PluginManager.openForms.size(); i++) {
				ActivityCreator ac = (ActivityCreator) PluginManager.openForms.get(i);
				if (ac.target.equalsIgnoreCase(this.target)) {
					for (int j = PluginManager.openForms.size() - 1; j >= i; j--) {
						ActivityCreator cac = (ActivityCreator) PluginManager.openForms.get(j);
						PluginManager.openForms.remove(j);
						cac.finish();
					}
				}
			}
			// Each activity appears in openForms at most once, whatever the launch mode.
			if (PluginManager.openForms.contains(this) == false)
				PluginManager.openForms.add(this);
		} else {
			if (PluginManager.openForms.contains(this) == false)
				PluginManager.openForms.add(this);
		}
	}

	/**
	 * 初始化脚本上下文
	 */
	private void initScriptContext() {
		// The first four definitions are the globals a script sees: AppData, PHONE, UTILS and frm.
		// frm is the FormNavigator the layout is bound to.
		this.scriptLoadFailed = false;
		this.scriptScope = new AppCommandHandler(this);
		this.formBinding = new FormNavigator(this);
		this.mainScript = null;
		this.errorHandler = null;
		this.scriptScope.defineMethod("AppData", PluginManager.dataStore);
		this.scriptScope.defineMethod("PHONE", new SystemApi(this));
		this.scriptScope.defineMethod("UTILS", new ActivityUtils(this));
		this.scriptScope.defineMethod("frm", this.formBinding);
		if (this.httpTasks != null)
			this.httpTasks.clear();
		// New tables are made on every load even when old ones exist, so no task, timer or command
		// from a previous form survives.
		this.httpTasks = new Hashtable();
		if (this.pendingMessages != null)
			this.pendingMessages.clear();
		this.pendingMessages = new Hashtable();
		if (this.commandReceivers != null)
			this.commandReceivers.clear();
		this.commandReceivers = new Hashtable();
		this.dialogListeners = new DialogHandler(this);
		// Maps each shown Dialog to its info object. showDialog fills it and dismissDialog removes
		// the entry.
		this.dialogListeners.dialogInfos = new Hashtable();
	}

	private void buildLayout() {
		// Window setup runs only on the first build. requestWindowFeature must run before
		// setContentView, so a reload reuses the root layout and keeps the title, fullscreen and
		// orientation settings.
		if (this.rootLayout == null) {
			if (!"true".equalsIgnoreCase(this.formElement
					.getAttribute("hasTitle"))) {
				requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉默认的标题
			}
			if (this.formElement.hasAttribute("title"))
				setTitle(this.formElement.getAttribute("title"));
			if ("true".equalsIgnoreCase(this.formElement
					.getAttribute("keepScreenOn"))) {
				getWindow()
						.setFlags(
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
								WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕常亮
			}
			if ("true".equalsIgnoreCase(this.formElement
					.getAttribute("fullScreen"))) {
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
				this.fullScreen = true;
			}
			if (this.formElement.hasAttribute("screenOrientation")) {
				this.screenOrientation = this.formElement
						.getAttribute("screenOrientation");// 竖屏或横屏开启
				// Orientation is requested only when it differs from the current request. Values
				// other than landscape or portrait are stored but change nothing.
				int cdir = getRequestedOrientation();
				if ((this.screenOrientation.equalsIgnoreCase("landscape"))
						&& (cdir != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				if ((this.screenOrientation.equalsIgnoreCase("portrait"))
						&& (cdir != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			this.rootLayout = new myRootLayout(this);
			LayoutParams lp = new LayoutParams(0, 0);
			lp.width = LayoutParams.FILL_PARENT;
			lp.height = LayoutParams.FILL_PARENT;
			this.rootLayout.setLayoutParams(lp);
			setContentView(this.rootLayout);
		}

		// scale is computed before rendering because pageComponent copies it below.
		this.scale = 1.0F;

		if ((!"false".equalsIgnoreCase(this.formElement
				.getAttribute("iPadScale")))
				&& (PluginManager.screenMinSize > 320)) {
			this.scale = (PluginManager.screenMinSize / 320.0F);
		}

		// Starts from SP on every build, so a reloaded form without fontUnit does not inherit the
		// previous unit. Unknown values also keep SP.
		this.fontUnit = TypedValue.COMPLEX_UNIT_SP;
		if (this.formElement.hasAttribute("fontUnit")) {// 读取字型单位
			String eunit = this.formElement.getAttribute("fontUnit");
			if ("pt".equalsIgnoreCase(eunit))
				this.fontUnit = TypedValue.COMPLEX_UNIT_PT;
			else if ("px".equalsIgnoreCase(eunit))
				this.fontUnit = TypedValue.COMPLEX_UNIT_PX;
			else if ("dip".equalsIgnoreCase(eunit))
				this.fontUnit = TypedValue.COMPLEX_UNIT_DIP;
		}

		if (this.formElement.hasAttribute("bg")) {// 背景图片
			Drawable bg = AmoUtils.parseSingleDrawable(
					this.formElement.getAttribute("bg"), false);
			this.rootLayout.setBackgroundDrawable(bg);
		}

		// Needs mainScript, so it only works when loadScript ran first. A name that is not found
		// leaves the root layout without a touch listener.
		String onTouch = this.formElement.getAttribute("onTouchEvent");// 触摸事件
		if ((onTouch != null) && (onTouch != "")) {
			EventTarget et = findFunction(onTouch);
			if (et != null) {
				this.rootLayout.setLongClickable(true);
				this.rootLayout.setOnTouchListener(new GestureTouchListener(this,
						this.rootLayout, et));
			}
		}

		String onError = this.formElement.getAttribute("onError");
		if ((onError != null) && (onError != ""))
			this.errorHandler = findFunction(onError);
		// Only stored here. dispatchTouchEvent calls it and also checks preTouchEnabled.
		this.preTouchHandler = this.formElement.getAttribute("onPreTouching");
		this.rootLayout.setTag(this.formElement);
		this.pageComponent = new LayoutBuilder(this);// 创建LayoutBuilder对象
		this.pageComponent.scale = this.scale;
		// Renders the form's children into rootLayout and binds them to formBinding, the object
		// scripts reach as frm.
		this.pageComponent.renderLayout(this.formBinding, this.rootLayout,
				this.formElement);
	}

	/**
	 * Loads from the form XML when remote loading is on or nothing is cached for this form.
	 * Otherwise it uses the cached program bytes. A PluginException stops the caller's load. Other
	 * failures leave scriptLoadFailed true, so initScript shows a toast.
	 */
	private void loadScript() throws PluginException {
		this.scriptEntries = null;
		this.scriptLoadFailed = true;
		// 系统缓存中缓存了模块脚本数据和行号对应表
		this.mainScript = null;
		// The key "frm:" plus formName matches the key used to store programData further down.
		byte[] programBytes = (byte[]) PluginManager.byteCache.get("frm:"
				+ this.formName);// 从缓存中获取到了解析到的脚本
		if ((PluginManager.remoteLoadEnabled)
				|| (programBytes == null)) {// 加载插件内的业务逻辑模块脚本
			NodeList scripts = this.formElement
					.getElementsByTagName("script");
			if (scripts.getLength() == 0) {// 如果这个模板文件配置脚本代码为空，直接返回
				this.scriptLoadFailed = false;
				AmoLog.debug("aMo", "没有配置script");
				return;
			}
			// Only the first script element is loaded, and the others are logged and ignored.
			if (scripts.getLength() > 1) {
				AmoLog.error("aMo", "配置了多个script,只加载第一个");
			}

			Element scriptElement = (Element) scripts.item(0);
			String enScript;// 加密的脚本内容
			try {
				enScript = scriptElement.getFirstChild().getNodeValue();
			} catch (Exception e) {
				AmoLog.error("aMo", "加载script出错1:" + AmoLog.formatException(e));
				return;
			}
			// 代码大小
			if ((enScript == null) || (enScript.length() < 42)) {
				AmoLog.error("aMo", "script长度");
				return;
			}

			String key1 = enScript.substring(0, 32);
			byte[] scriptBytes;
			try {
				scriptBytes = Base64Util.decode(enScript.substring(32));
			} catch (Exception e) {
				AmoLog.error("aMo", "script非Base64数据");
				return;
			}
			if ((scriptBytes != null) && (scriptBytes.length >= 10)) {
				// The check is the MD5 hex of the decoded bytes with a fixed suffix, hashed again
				// with md5String. It must equal the first 32 characters, or loading stops with a
				// PluginException.
				byte[] hash = AmoUtils.md5(scriptBytes);
				String v1 = AmoUtils.bytesToHex(hash);
				String v1s = AmoUtils.md5String(v1 + "aMo");
				if (!key1.equals(v1s)) {
					throw new PluginException("程序代码校验不正确");
				}
				try {
					// The payload starts with a 2-byte big-endian length N of the entry table. For
					// example, bytes 0x01 0x02 give 258. The table follows in the next N bytes.
					int entryBytesLen = ((scriptBytes[0] & 0xFF) << 8) + (scriptBytes[1] & 0xFF);

					byte[] entryBytes = new byte[entryBytesLen];
					System.arraycopy(scriptBytes, 2, entryBytes, 0,
							entryBytesLen);
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(entryBytes, 0,
									entryBytesLen));
					// The entry table is a short count, then for each entry a UTF string, a short
					// start line and a short length. A count of zero leaves scriptEntries null.
					short entryCount = dis.readShort();
					if (entryCount > 0) {
						this.scriptEntries = new ValueHolder[entryCount];
						for (int i = 0; i < entryCount; i++) {
							this.scriptEntries[i] = new ValueHolder();
							this.scriptEntries[i].text = dis.readUTF();
							this.scriptEntries[i].start = dis.readShort();
							this.scriptEntries[i].length = dis.readShort();
						}
					}
					// After the table, the body holds a 7-byte format marker, a version byte that
					// must be 1, an unsigned short block length, that block, an int skip length,
					// the skipped bytes, and then the program.
					dis = new DataInputStream(new ByteArrayInputStream(
							scriptBytes, entryBytesLen + 2, scriptBytes.length
									- entryBytesLen - 2));

					StringBuffer format = new StringBuffer(7);
					for (int j = 0; j < 7; j++) {
						int ch = dis.read();
						format.append((char) ch);
					}
					String formatid = format.toString();
					if (!"aMoFwJs".equals(formatid))
						throw new PluginException("不合法的程序代码");
					int v = dis.read();
					if (v != 1) {
						throw new PluginException("不支持的程序代码版本:" + v);
					}
					int len = dis.readUnsignedShort(); // 授权数据长度
					// Without remote loading, a zero-length block stops loading. With remote
					// loading, a zero-length block is skipped.
					if ((!PluginManager.remoteLoadEnabled) && (len == 0)) {
						throw new PluginException("产品未授权");
					}
					if ((!PluginManager.remoteLoadEnabled) || (len > 0)) {
						byte[] desData = new byte[len];// 进行解密处理
						dis.read(desData);
						try {
							// The block is decrypted with AesCipher, under a key that md5String
							// derives from a fixed string. A failure becomes a PluginException.
							desData = AesCipher.decrypt(AmoUtils
									.md5String("aMo2012"), desData);
						} catch (Exception e2) {
							throw new PluginException("程序代码校验不正确2");
						}
						String desStr = new String(desData, 0, desData.length,
								"utf-8");
						// The decrypted text is comma-separated. Field 0 must match the app name
						// and field 1 the package name. Field 2 is an end date read by position as
						// yyyy-MM-dd.
						String[] ccs = desStr.split(",");
						if (!ccs[0].equals(AmoUtils.getPhoneInfo(this,
								"AppName"))) {
							throw new PluginException("产品授权不匹配");
						}
						if (!ccs[1].equals(AmoUtils.getPhoneInfo(this,
								"PackageName"))) {
							throw new PluginException("产品授权不匹配");
						}
						// 授权截止日期
						DateValue nowDate = new DateValue(DateValue.DEFAULT);
						DateValue endDate = new DateValue(DateValue.DEFAULT);
						endDate.setDate(false, Integer.parseInt(ccs[2].substring(0,4)),
								Integer.parseInt(ccs[2].substring(5, 7)) - 1,
								Integer.parseInt(ccs[2].substring(8, 10)));
						// A passed end date only sets PluginManager.pluginFlag. initScript then
						// shows a toast, and loading still goes on.
						if (nowDate.getTime() > endDate.getTime()) {// 判断版本是否过期
							PluginManager.pluginFlag = true;
						}
					}
					int skipLen = dis.readInt();
					dis.skipBytes(skipLen);
					// Byte offset of the program inside scriptBytes: 2 + entryBytesLen + 8 for
					// marker and version + 2 + len + skipLen + 4 for the skip int. For example,
					// 20, 16 and 0 give 52.
					int start = skipLen + 8 + len + 2 + entryBytesLen + 2;
					start += 4;

					byte[] programData = new byte[scriptBytes.length - start];
					System.arraycopy(scriptBytes, start, programData, 0, programData.length);
					// The script is read from dis, which now sits at the program start. The copy
					// in programData is used only for the cache.
					this.mainScript = new EventTarget(new EventTarget(dis, null),
							this.scriptScope);
					if (this.mainScript == null) {
						AmoLog.error("aMo", "加载脚本出错2");
						return;
					} else {
						this.scriptLoadFailed = false;
						AmoLog.debug("aMo", "脚本加载完毕");
					}

					// Caching happens only without remote loading. The next open of this form then
					// takes the cached branch and reuses the same entry table.
					if (!PluginManager.remoteLoadEnabled) {
						PluginManager.byteCache.put("frm:" + this.formName, programData);
						PluginManager.elementCache.put("frm:" + this.formName,
								this.scriptEntries);
					}
					System.gc();
				} catch (PluginException pe) {
					AmoLog.error("aMo", pe.getMessage());
					throw pe;
				} catch (ScriptException se) {
					reportScriptError("加载script出错2:", se);
				} catch (Exception e) {
					AmoLog.error("aMo", "加载script出错2:" + AmoLog.formatException(e));
				}
			} else {
				AmoLog.error("aMo", "script非Base64数据");
			}
		} else {// 从缓存中加载业务逻辑解析好的脚本
			// An empty cached array means the form has no script, which counts as success.
			if (programBytes.length == 0) {// 缓存为空表示没有脚本程序代码
				this.scriptLoadFailed = false;
				AmoLog.debug("aMo", "没有配置script");
			} else {
				// The entry table saved with the program is restored so error lines can still be
				// mapped.
				this.scriptEntries = ((ValueHolder[]) PluginManager.elementCache
						.get("frm:" + this.formName));
				try {
					// 读取缓存的脚本数据
					DataInputStream dis = new DataInputStream(
							new ByteArrayInputStream(programBytes, 0,
									programBytes.length));
					// 对模块业务逻辑编写的脚本进行解析
					this.mainScript = new EventTarget(
							new EventTarget(dis, null), this.scriptScope);
					if (this.mainScript == null) {
						AmoLog.error("aMo", "加载脚本出错2");
					} else {
						this.scriptLoadFailed = false;
						AmoLog.debug("aMo", "脚本加载完毕");
					}
				} catch (ScriptException se) {
					reportScriptError("加载script出错2:", se);
				} catch (Exception e) {
					AmoLog.error("aMo", "加载script出错2:" + AmoLog.formatException(e));
				}
			}
		}
	}

	
	/**
	 * 初始化业务逻辑脚本代码
	 */
	private void initScript() {
		// 判断脚本加载信息
		if (this.scriptLoadFailed) {
			// Both load failures and a failed findFunction lookup lead here.
			AmoUtils.showToast(this, "加载程序出错!", false);
		} else if (this.mainScript == null) {
			AmoLog.debug("aMo", "未配置脚本代码");
		} else {
			if (PluginManager.pluginFlag) {
				AmoUtils.showToast(this, "软件已过期，请重新下载", false);
			}
			try {
				// Every script call uses this argument layout: slots 0 and 1 hold scriptScope,
				// slot 2 the function, and extra arguments start at slot 3. invokeEvent reads slot
				// 1 back as the boolean result.
				JsonArray arys = new JsonArray();
				arys.set(0, this.scriptScope);
				arys.set(1, this.scriptScope);
				arys.set(2, this.mainScript);

				this.mainScript.execute(arys, 1, 0);
				AmoLog.debug("aMo", "脚本初始化ok");
			} catch (com.pelvitix.script.core.ScriptException abort) {
				// frm.loadForm 中止了脚本，不是错误
			} catch (ScriptException se) {
				reportScriptError("脚本初始化失败:", se);
				AmoUtils.showToast(this, "程序初始化失败!", true);
			} catch (Exception e) {
				AmoUtils.showToast(this, "程序初始化失败!", true);
				AmoLog.error("aMo", "脚本初始化失败:" + AmoLog.formatException(e));
			}
		}
	}

	/**
	 * Schedules callback to run on callbackHandler after wait milliseconds. It returns the
	 * message's hashCode as the id that cancelMessage accepts. pendingMessages must exist, which
	 * holds only between initScriptContext and releaseResources.
	 */
	public final int postCallback(EventTarget callback, int wait) {
		Message msg = this.callbackHandler.obtainMessage();
		Bundle data = new Bundle();
		if ((callback != null) && (this.scriptScope != null))
			callback.put("__parent_js_activity", this.scriptScope.hashCode());
		data.putSerializable("callback", callback);
		msg.setData(data);
		this.pendingMessages.put(msg.hashCode(), msg);
		this.callbackHandler.sendMessageDelayed(msg, wait);
		return msg.hashCode();
	}

	/**
	 * 获取图片或配置图片资源
	 * @param iv
	 * @param img
	 * @return
	 */
	public final Drawable loadImage(ImageView iv,String img) {
		// An empty or null name gives null. The "@img:" and "@file:" prefixes are matched
		// case-insensitively, but the name after them keeps its case.
		Drawable drawable = null;
		if ((img == null) || (img.equals(""))) {
			return null;
		}
		String url = img.toLowerCase();
		if (url.startsWith("@img:")) {// 图片名称来源为插件，直接加载图片即可
			drawable = PluginManager.loadImage(img.substring(5));
		} else if (url.startsWith("@file:")) {//图片名称来源于本地文件
			drawable = PluginManager.loadImageFile(img.substring(6));
		} else if (iv == null) {//如果传递过来的UI组件为空
			return null;
		} else {
			ScriptObject params = new ScriptObject(ScriptObject.PROTOTYPE);// Map类型
			String resolvedUrl = PluginManager.resolveUrl(img);
			// The cache is tried first under "AMO01" plus the MD5 of the trimmed resolved URL,
			// then under the bare MD5.
			String imgHash = "AMO01"
					+ AmoUtils.md5String(resolvedUrl.trim());// MD5摘要
			BitmapDrawable cachedImg = PluginManager.loadCacheImage(imgHash);// 加载缓存中图片
			if (cachedImg != null) {
				drawable = cachedImg;
			} else {
				cachedImg = PluginManager.loadCacheImage(AmoUtils
						.md5String(resolvedUrl.trim()));
				if (cachedImg != null) {
					drawable = cachedImg;
				} else {
					// On a cache miss, startHttp gets _setViewImg_ so the request finishes by
					// setting the view. Meanwhile the shared loading drawable is returned.
					params.put("url", resolvedUrl);
					params.put("_setViewImg_", iv);
					startHttp(params, null);//加载网络图片
					drawable = PluginManager.loadingDrawable;// 先显示加载中的图片
				}
			}
		}
		return drawable;
	}

	public final CloseBridge startHttp(ScriptObject info,
			ScriptObject config) {
		CloseBridge r = null;
		// Returns null after logging when the URL is missing or empty, or when the request has
		// neither a target ImageView nor a callback EventTarget.
		Object url = info.get("url");// 获取http请求的URL
		if (url == null)
			AmoLog.error("aMo", "http请求url不能为空");
		else if (BridgeValues.asString(url).equals(""))
			AmoLog.error("aMo", "http请求url不能为空");
		else if ((info.get("_setViewImg_") instanceof ImageView)
				|| ((info.get("callback") instanceof EventTarget))) {
			HttpRequestThread hrt = new HttpRequestThread(this, info, config, this);
			// Keyed by the info object, so releaseResources can cancel it. Starting the same info
			// again replaces the stored thread.
			this.httpTasks.put(info, hrt);
			hrt.execute();
			r = new CloseBridge(this, hrt);
		} else {
			AmoLog.error("aMo", "http请求必须设置事件回调函数callback");
		}
		return r;
	}

	/**
	 * 运行到布局方法
	 */
	public final void runOnLayout() {
		// Unlike onLoad, this is public and runs only when called from outside. It does nothing
		// once releaseResources has cleared formElement.
		if (this.formElement != null) {
			String eventHandler = this.formElement.getAttribute("onLayout");
			if ((eventHandler != null) && (eventHandler != ""))
				invokeEvent(eventHandler, null);
		}
	}

	public final void cancelMessage(int mid) {
		// The int id is autoboxed, so both the lookup and the removal use Integer keys, matching
		// postCallback's keys.
		if (this.pendingMessages.get(mid) != null)
			this.pendingMessages.remove(Integer.valueOf(mid));
	}

	/**
	 * The result callback passed to each HttpRequestThread. It forwards the result to httpHandler,
	 * which runs the script callback on that handler's thread. After onDestroy, httpHandler is
	 * null and the result is dropped.
	 */
	@Override
	public final void onResult(int result, String msg,
			ScriptObject userobj, String url) {
		if (this.httpHandler != null) {
			EventTarget et = (EventTarget) userobj.get("callback");
			if ((et != null) && (this.scriptScope != null)) {
				et.put("__parent_js_activity", this.scriptScope.hashCode());
			}
			Message h = this.httpHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("result", result);
			b.putString("message", msg);
			// The whole request info travels in the message, so the handler can find both the
			// callback and any _setViewImg_ target.
			b.putSerializable("httpInfo", userobj);
			b.putString("url", url);
			h.setData(b);
			this.httpHandler.sendMessage(h);
		}
	}

	public final void dismissDialog(Dialog dialog) {
		dialog.dismiss();
		// Removing the entry keeps dialogInfos from holding dismissed dialogs.
		this.dialogListeners.dialogInfos.remove(dialog);
	}

	public final void setDataSource(ScriptObject source) {
		this.dataSource = source;
		// A null source is replaced by an empty object, so getDataSource returns non-null after
		// this call.
		if (this.dataSource == null)
			this.dataSource = new ScriptObject(ScriptObject.PROTOTYPE);
	}

	/**
	 * Runs the onError function with the log text as its only extra argument. Any exception from
	 * the handler is ignored.
	 */
	@Override
	public final void onResult(String str) {
		if (this.errorHandler != null)
			try {
				EventTarget errorTarget = new EventTarget(this.errorHandler,
						this.scriptScope);
				JsonArray arys = new JsonArray();
				arys.set(0, this.scriptScope);
				arys.set(1, this.scriptScope);
				arys.set(2, errorTarget);
				arys.set(3, str);
				errorTarget.execute(arys, 1, 1);
			} catch (Exception e) {
			}
	}

	public final void registerCommand(String name, EventTarget cb) {
		String command;
		// With "@sys:", the rest is used as the raw broadcast action. Otherwise the action is the
		// package name plus ".cmd." plus the name, so "refresh" listens for <package>.cmd.refresh.
		if (name.startsWith("@sys:"))
			command = name.substring(5);
		else {
			command = name;
		}
		// Registering a name again replaces its callback, and the shared receiver is registered
		// once more with the new filter.
		if (this.commandReceivers.containsKey(command)) {
			this.commandReceivers.remove(command);
		}
		this.commandReceivers.put(command, cb);
		if (name.startsWith("@sys:"))
			registerReceiver(this.commandReceiver, new IntentFilter(command));
		else
			registerReceiver(this.commandReceiver, new IntentFilter(
					getPackageName() + ".cmd." + name));
	}

	/**
	 * Swaps the module shown in this same activity. It fires the old form's onDeactive, then
	 * releases and loads the new one. It skips registerActivity, so target and openForms stay as
	 * they were.
	 */
	public final void reloadForm(String module, ScriptObject data) {
		if (this.formElement != null) {
			String oc = this.formElement.getAttribute("onDeactive");
			if ((oc != null) && (oc != "")) {
				invokeEvent(oc, null);
			}
		}

		releaseResources();
		AmoLog.debug("aMo", "Activity reload:" + module);
		this.formName = module;
		// Assigned directly, so a null data stays null here, unlike in setDataSource.
		this.dataSource = data;

		this.sessionId = PluginManager.newSessionId();
		if (loadForm()) {
			initScriptContext();// 初始化脚本上下文
			try {
				loadScript();// 加载模块业务逻辑脚本
			} catch (PluginException pe) {
				AmoUtils.showToast(this, pe.getMessage(), true);
				return;
			}
			buildLayout(); // 构造模板布局
			initScript(); // 初始化业务逻辑脚本
			if (this.errorHandler != null)
				AmoLog.setListener(this);
			runOnLoad();
		}
	}

	/**
	 * Runs a script function object instead of a named one, using the same argument layout. It
	 * returns the boolean left in slot 1, or false when destroyed or on any failure.
	 */
	public final boolean invokeCallback(EventTarget callback, Object[] arg) {
		boolean r = false;
		if (this.destroyed) {
			return r;
		}

		if (this.mainScript == null) {
			AmoUtils.showToast(this, "程序配置不正确!", false);
			AmoLog.error("aMo", this.formName + "未配置脚本代码:" + callback.name);
		} else if (callback == null) {
			AmoLog.error("aMo", "回调函数不能为null");
			AmoUtils.showToast(this, this.formName + "程序执行出错!",
					false);
		} else {
			try {
				EventTarget fn = new EventTarget(callback, this.scriptScope);

				JsonArray arys = new JsonArray();
				arys.set(0, this.scriptScope);
				arys.set(1, this.scriptScope);
				arys.set(2, fn);

				// Extra arguments follow the three fixed slots. For example, two arguments go to
				// slots 3 and 4, with a count of 2.
				int ii = arg == null ? 0 : arg.length;
				for (int i = 0; i < ii; i++)
					arys.set(i + 3, arg[i]);

				fn.execute(arys, 1, ii);

				r = arys.getBoolean(1);
			} catch (com.pelvitix.script.core.ScriptException abort) {
				// frm.loadForm 中止了脚本，不是错误
			} catch (ScriptException se) {
				AmoUtils.showToast(this, "程序执行出错!", false);
				reportScriptError("回调函数执行出错:", se);
			} catch (Exception e) {
				AmoLog.error("aMo", this.formName + "回调函数执行出错:"
						+ AmoLog.formatException(e));
				AmoUtils.showToast(this, "程序执行出错!", false);
			}
		}
		return r;
	}

	/**
	 * 
	 * @param n 函数名称
	 * @param arg 参数
	 * @return
	 */
	public final boolean invokeEvent(String n, Object[] arg) {
		// Looks the function up by name in mainScript. Returning true means the script handled the
		// event, and the key and touch dispatch methods use that to consume input.
		boolean r = false;
		if (this.destroyed) {
			return r;
		}
		// An empty name is the normal case for an element with no handler, so it returns false
		// with no toast.
		if (n.equals(""))
			return r;
		if (this.mainScript == null) {
			AmoUtils.showToast(this, "程序配置不正确!", false);
			AmoLog.error("aMo", this.formName + "未配置脚本代码2:" + n);
		} else {
			EventTarget fn = this.mainScript.getFunction(n);
			if (fn == null) {
				AmoLog.error("aMo", this.formName + "脚本代码中未找到函数:" + n);
				AmoUtils.showToast(this, "程序执行出错!", false);
			} else {
				try {
					AmoLog.debug("aMo", "执行" + n + "...");
					EventTarget call = new EventTarget(fn,
							this.scriptScope);

					JsonArray arys = new JsonArray();
					arys.set(0, this.scriptScope);
					arys.set(1, this.scriptScope);
					arys.set(2, call);

					int ii = arg == null ? 0 : arg.length;
					for (int i = 0; i < ii; i++)
						arys.set(i + 3, arg[i]);

					call.execute(arys, 1, ii);

					r = arys.getBoolean(1);
					AmoLog.debug("aMo", n + "事件处理完毕:" + r);
				} catch (com.pelvitix.script.core.ScriptException abort) {
					// frm.loadForm 中止了脚本，不是错误
				} catch (ScriptException se) {
					AmoUtils.showToast(this, "程序执行出错!", false);
					reportScriptError(n + "事件执行出错:", se);
				} catch (Exception e) {
					AmoLog.error("aMo", this.formName + " " + n
							+ "事件执行出错:" + AmoLog.formatException(e));
					AmoUtils.showToast(this, "程序执行出错!", false);
				}
			}
		}
		return r;
	}

	public final DialogWrapper showDialog(ScriptObject info) {
		// A null info shows an empty toast and returns null.
		if (info == null) {
			AmoUtils.showToast(this, "", false);
			return null;
		}
		Dialog dialog;
		ViewElement component = null;
		View content = null;
		// A named component takes precedence over the wheel date style.
		if ((info.get("component") != null)) {
			component = loadDialogComponent(info.getString("component"));
			if (component == null)
				return null;
			content = component.getView();
		} else if (("wheel".equals(info.get("style")))
				&& ((info.get("date") != null)
				|| (info.get("datetime") != null))) {
			// Wheel pickers always get these two buttons, overwriting any buttons the script set.
			info.put("buttons", "确认|取消");
			Object dt = null;
			WheelDatePicker wtp = null;
			// "datetime" takes priority over "date" and turns on the picker's time fields.
			if ((info.get("datetime") != null)) {
				dt = info.get("datetime");
				wtp = new WheelDatePicker(this, true);
			} else {
				wtp = new WheelDatePicker(this, false);
				dt = info.get("date");
			}
			Calendar calendar = Calendar.getInstance();
			int year, monthOfYear, day, hour, minute;
			year = calendar.get(Calendar.YEAR);
			monthOfYear = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			if ((dt instanceof DateValue)) {
				DateValue dv = (DateValue) dt;
				Date date = new Date(dv.getTime());
				year = date.getYear() + 1900;
				monthOfYear = date.getMonth();
				day = date.getDate();
				hour = date.getHours();
				minute = date.getMinutes();
			} else if ((dt instanceof String)) {
				String sDate = (String) dt;
				try {
					year = Integer.parseInt(sDate.substring(0, 4));
					monthOfYear = Integer.parseInt(sDate.substring(5, 7)) - 1;
					day = Integer.parseInt(sDate.substring(8, 10));
					// Strings of 16 characters or more also give the hour at characters 11-12 and
					// the minute at 14-15. Shorter strings set the time to 00:00. Any parse
					// failure falls back to the current date and time.
					if (sDate.length() >= 16) {
						hour = Integer.parseInt(sDate.substring(11, 13));
						minute = Integer.parseInt(sDate.substring(14, 16));
					} else {
						hour = minute = 0;
					}
				} catch (Exception e) {
					year = calendar.get(Calendar.YEAR);
					monthOfYear = calendar.get(Calendar.MONTH);
					day = calendar.get(Calendar.DAY_OF_MONTH);
					hour = calendar.get(Calendar.HOUR_OF_DAY);
					minute = calendar.get(Calendar.MINUTE);
				}
			}
			wtp.setDateTime(year, monthOfYear, day, hour, minute);
			// Stored in info so the dialog listeners can read the chosen value from it.
			info.put("WheelTimePicker", wtp);
			content = wtp;
		}
		// Because content is non-null here, createDialog returns before its own date and time
		// pickers.
		dialog = createDialog(info, content);
		// Only the most recent dialog is kept in dialog. Every shown dialog stays in dialogInfos
		// until dismissDialog removes it.
		this.dialogListeners.dialog = dialog;
		this.dialogListeners.dialogInfos.put(dialog, info);
		dialog.setOnCancelListener(this.dialogListeners.cancelListener);
		// Touching outside does not cancel the dialog, so it closes only through its buttons,
		// back, or dismissDialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		DialogWrapper dw = new DialogWrapper(this, dialog);
		if (component != null) {
			dw.put("frm", component);
		}
		return dw;
	}

	/**
	 * Returns null for an empty name, a missing function or a missing script. The last case also
	 * sets scriptLoadFailed.
	 */
	public final EventTarget findFunction(String n) {
		EventTarget fn = null;
		if (n.equals(""))
			fn = null;
		else {
			if (this.mainScript == null) {
				this.scriptLoadFailed = true;
			} else {
				fn = this.mainScript.getFunction(n);
				if (fn == null) {
					AmoLog.error("aMo", "脚本代码中未找到函数:" + n);
				}
			}
		}
		return fn;
	}

	public final ScriptObject getDataSource() {
		return this.dataSource;
	}

	/**
	 * Measured size, so it is 0 before the first layout pass and after onDestroy.
	 */
	public final int getContentWidth() {
		return this.rootLayout != null ? this.rootLayout.getMeasuredWidth()
				: 0;
	}

	public final PopupApi showPopWindow(ScriptObject data) {
		PopupApi result = null;
		Object oc = data.get("component");
		if (oc == null) {
			AmoUtils.showToast(this, "打开窗口出错", false);
			AmoLog.error("aMo", "popWin调用参数component组件名称不能为空:" + this.formName);
		} else {
			String cmp = BridgeValues.asString(oc);
			int iw = data.getInt("width");
			int ih = data.getInt("height");
			int ix = data.getInt("left");
			int iy = data.getInt("top");

			// Sizes of zero or less fall back to the content area minus a margin. For example, 480
			// by 800 with top 0 gives 460 by 780. Given sizes are used as pixels and are not
			// scaled.
			if (iw <= 0) {
				iw = getContentWidth() - 20;
			}
			if (ih <= 0) {
				ih = getContentHeight() - getContentTop() * 2 - 20;
			}
			String align = data.get("align") != null ? data.getString("align")
					: "left";

			String vAlign = data.get("vAlign") != null ? data
					.getString("vAlign") : "top";
			// The two alignments are joined as "h|v" for AmoUtils.parseGravity. The defaults are
			// "left|top".
			align = align + "|" + vAlign;
			int italign = AmoUtils.parseGravity(align);

			String cmpName = cmp.replace(".", "/");
			Element resp = PluginManager.loadPluginXml("components/"
					+ cmpName + ".xml");
			if (resp == null) {
				AmoUtils.showToast(this, "打开窗口出错", false);
				AmoLog.error("aMo", "插件内不存在组件:" + cmpName);
			} else {
				LayoutBuilder lb = new LayoutBuilder(this);
				lb.scale = this.scale;
				AmoLog.debug("aMo", "加载popWin Component:...");
				RelativeLayout content = new RelativeLayout(this);
				content.setBackgroundColor(0);
				PopupApi popWin = new PopupApi(this);
				ViewElement component = LayoutBuilder
						.createWrapper(popWin, content);
				popWin.put("frm", component);
				content.setTag(component);
				lb.renderLayout(component, content, resp);
				PopupWindow pw = new PopupWindow(content, iw, ih);
				// Shown against the root layout at the gravity and offsets. The same values are
				// kept in PopupApi.
				pw.showAtLocation(this.rootLayout, italign, ix, iy);
				popWin.setPopup(pw, italign, ix, iy);
				result = popWin;
			}
		}
		return result;
	}

	public final int getContentHeight() {
		return this.rootLayout != null ? this.rootLayout.getMeasuredHeight()
				: 0;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events reach the form's onKeyDown handler. Other actions, or an
		// ActivityGroup with no current child, go to default dispatch.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {// 判断按下动作
			return super.dispatchKeyEvent(event);
		}
		if (getCurrentActivity() == null) {
			return super.dispatchKeyEvent(event);
		}
		if (this.formElement == null) {
			return super.dispatchKeyEvent(event); // 表示触发事件并没有实际处理，将使用默认的系统按键
		}
		if (!this.formElement.hasAttribute("onKeyDown")) {// 判断模块是否绑定了该事件
			return super.dispatchKeyEvent(event);
		}

		String onKeyDown = this.formElement.getAttribute("onKeyDown");
		ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
		data.put("keyCode", Integer.valueOf(event.getKeyCode()));
		data.put("repeatCount", Integer.valueOf(event.getRepeatCount()));
		// A true result from the script consumes the key. A false result lets the system handle
		// it.
		if (!invokeEvent(onKeyDown, new Object[] { data }))
			return super.dispatchKeyEvent(event);
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean r;
		if ((this.preTouchEnabled) && (this.preTouchHandler != null)
				&& (this.preTouchHandler != "")) {
			ScriptObject info = new ScriptObject(ScriptObject.PROTOTYPE);
			info.put("action", Integer.valueOf(event.getAction()));
			info.put("x", Float.valueOf(event.getX()));
			info.put("y", Float.valueOf(event.getY()));

			r = invokeEvent(this.preTouchHandler, new Object[] { info });
			if (r) {
				return r;
			}
		}
		r = super.dispatchTouchEvent(event);
		return r;
	}

	public final int getContentLeft() {
		return this.rootLayout != null ? this.rootLayout.getLeft() : 0;
	}

	public final int getContentTop() {
		return this.rootLayout != null ? this.rootLayout.getTop() : 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (this.pendingResult == null) {
			AmoLog.error("aMo", "ActivityResult未处理，未知信息类型");
			return;
		}
		if (this.pendingResult.hashCode() != requestCode) {
			AmoLog.error("aMo", "ActivityResult未处理，未知信息类型2");
			return;
		}
		// A cancel is checked before the type-specific branches, so a cancelled contact, barcode
		// or photo request reports "cancel".
		if (resultCode == RESULT_CANCELED) {
			ScriptObject soj = new ScriptObject(ScriptObject.PROTOTYPE);
			soj.put("result", "cancel");
			invokeCallback(this.pendingResult.callback, new Object[] { soj });
			return;
		} else if (this.pendingResult.formName == "PickContact") {
			ScriptObject soj = new ScriptObject(ScriptObject.PROTOTYPE);
			soj.put("result", "ok");
			ContentResolver cr = getContentResolver();
			// The returned contact URI gives display_name and _id. A second query collects every
			// phone number (column data1) for that contact_id into an array.
			Cursor cur = cr.query(intent.getData(), null, null, null, null);
			if (cur.moveToFirst()) {
				ScriptObject contact = new ScriptObject(ScriptObject.PROTOTYPE);
				String name = cur.getString(cur
						.getColumnIndexOrThrow("display_name"));
				contact.put("name", name);
				String id = cur.getString(cur.getColumnIndex("_id"));
				Cursor pCur = cr.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null, "contact_id = " + id, null, null);
				int i = 0;
				JsonArray phones = new JsonArray();
				while (pCur.moveToNext()) {
					String phone = pCur
							.getString(pCur.getColumnIndex("data1"));
					phones.set(i++, phone);
				}
				pCur.close();
				contact.put("phones", phones);
				soj.put("contact", contact);
			}
			cur.close();
			invokeCallback(this.pendingResult.callback, new Object[] { soj });
		} else if (this.pendingResult.formName == "BarcodeScanner") {
			ScriptObject soj = new ScriptObject(ScriptObject.PROTOTYPE);
			soj.put("result", "ok");
			Bundle e = intent.getExtras();
			if (e != null) {
				// The text and format extras are copied. closed is added only when present.
				soj.put("text", e.getCharSequence("text"));
				soj.put("format", e.getCharSequence("format"));
				if (e.getCharSequence("closed") != null)
					soj.put("closed", e.getCharSequence("closed"));
			}
			invokeCallback(this.pendingResult.callback, new Object[] { soj });
		} else if (this.pendingResult.formName == "takePictrue") {
			ScriptObject soj = new ScriptObject(ScriptObject.PROTOTYPE);
			soj.put("result", "ok");
			Bundle e = intent.getExtras();
			Bitmap bitmap = (Bitmap) e.get("data");
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
				// The default is lossless PNG. A "jpg" format switches to JPEG, and quality values
				// below 20 are raised to 20. For example, 10 becomes 20.
				int quality = 100;
				if ((this.pendingResult.dataSource instanceof ScriptObject)) {
					ScriptObject options = (ScriptObject) this.pendingResult.dataSource;
					String suffix = options.getString("format");
					if (suffix.equalsIgnoreCase("jpg")) {
						format = Bitmap.CompressFormat.JPEG;
					}
					if (options.get("quality") != null)
						quality = options.getInt("quality");
					if (quality < 20) {
						quality = 20;
					}
				}
				bitmap.compress(format, quality, baos);
				baos.flush();
				byte[] newImg = baos.toByteArray();
				baos.close();
				ByteContent bc = new ByteContent(newImg);
				soj.put("data", bc);
			} catch (Exception se) {
				AmoLog.error("aMo", "takePictrue Result出错:"
						+ AmoLog.formatException(se));
				// On failure, pendingResult is cleared and the callback is not run. Only a toast
				// reports the error.
				this.pendingResult = null;

				AmoUtils.showToast(this, "照相出错", false);
				return;
			}
			invokeCallback(this.pendingResult.callback, new Object[] { soj });
		} else if (resultCode == RESULT_OK) {
			ScriptObject soj = new ScriptObject(ScriptObject.PROTOTYPE);
			soj.put("result", "ok");
			// frm.setResult("ok")不带数据时没有Intent
			Bundle e = intent != null ? intent.getExtras() : null;

			if (e != null) {
				soj.put("data", (ScriptObject) e.getSerializable("data"));
			}
			invokeCallback(this.pendingResult.callback, new Object[] { soj });
		} else {
			ScriptObject soj = new ScriptObject(ScriptObject.PROTOTYPE);
			// Any other result code is passed to the callback as a number.
			soj.put("result", Integer.valueOf(resultCode));
			invokeCallback(this.pendingResult.callback, new Object[] { soj });
		}
		this.pendingResult = null;
	}

	@Override
	public void onClick(View v) {
		// Clicks go to the handler named on the view's ViewElement tag, with the sender's
		// component as argument.
		ScriptObject info = new ScriptObject(ScriptObject.PROTOTYPE);
		info.put("sender", getComponent(v));
		invokeEvent(getEventHandler(v, "onClick"), new Object[] { info });
	}
	 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Below SDK 9, VMRuntime.setTargetHeapUtilization(0.75) is called through reflection. Any
		// failure is only logged.
		if (PluginManager.sdkVersion < 9) {
			try {
				Class c = Class.forName("dalvik.system.VMRuntime");
				Method gcr = c.getMethod("getRuntime", new Class[0]);
				Method setTargetHeapUtilization;
				Object vmr = gcr.invoke(null, new Object[0]);
				setTargetHeapUtilization = vmr.getClass().getMethod("setTargetHeapUtilization", new Class[]{float.class});
				float newAlloc = 0.75F;
				setTargetHeapUtilization.invoke(vmr, new Object[] { Float.valueOf(newAlloc) });
			} catch (Exception e) {
				Log.e("aMo", "setHeapUtil:" + AmoLog.formatException(e));
			}
		}

		// 注册退出广播
		registerReceiver(this.exitReceiver, new IntentFilter(getPackageName()
				+ ".exit"));
		// 得到窗口管理器(WindowManager)对象
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);

		if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {// 判断设备的密度
			PluginManager.highDensity = true;
		}

		// The smaller screen side drives scaling. For example, 480 by 800 gives screenMinSize 480
		// and screenScale 1.5.
		PluginManager.screenMinSize = Math.min(dm.widthPixels, dm.heightPixels);// 获取最小宽度
		PluginManager.screenMaxSize = Math.max(dm.widthPixels, dm.heightPixels);
		PluginManager.screenScale = (PluginManager.screenMinSize / 320.0F);
		// 资源插件是否准备好
		if (!PluginManager.pluginReady) {
			// A failed default plugin load ends onCreate after a toast, leaving the activity with
			// no form.
			if (!PluginManager.loadDefaultPlugin(this)) {
				AmoUtils.showToast(this, "软件运行异常，请重新下载安装", true);
				return;
			}
			this.authorized = true;
		}
		// 消息推送
		if (PluginManager.pushInterval > 0) {
			if (!PushNoticeService.running)
				startService(new Intent(this, PushNoticeService.class));
		}

		// formName is already set when an instance had it filled before onCreate. Otherwise it
		// comes from the frmName extra and defaults to "main".
		if (this.formName == null) {
			Intent intent = getIntent();
			if (PluginManager.requestParams == null) {
				PluginManager.loadIntentParams(intent);
			}
			Bundle args = intent.getExtras();
			if (args == null)
				this.formName = "main";
			else {
				this.formName = args.getString("frmName");
				if (this.formName == null)
					this.formName = "main";
				// Dots become folders and the name is lowercased. For example, "Order.List"
				// becomes "order/list".
				this.formName = this.formName.replace(".", "/");
				this.target = args.getString("target");
				Serializable so = args.getSerializable("dataSource");
				if ((so instanceof ScriptObject)) {
					this.dataSource = ((ScriptObject) so);
				}
			}
		}
		this.formName = this.formName.toLowerCase();
		AmoLog.info("aMo", this.formName + " Create...");
		if (PluginManager.requestParams == null) {
			PluginManager.requestParams = new ScriptObject(
					ScriptObject.PROTOTYPE);
		}
		if (this.dataSource == null) {// 判断传递的目标数据是否为空
			this.dataSource = new ScriptObject(ScriptObject.PROTOTYPE);// Map对象存储数据
		}
		this.sessionId = PluginManager.newSessionId();
		if (loadForm()) {
			registerActivity();
			// registerActivity runs before the script context, so a singleInstance launch closes
			// the matching forms before this one loads.
			initScriptContext();
			try {
				loadScript();// 加载程序
			} catch (PluginException pe) {
				AmoUtils.showToast(this, pe.getMessage(), true);
				return;
			}
			AmoLog.debug("aMo", "创建Activity:" + this.formName);
			buildLayout();
			initScript();
			if (this.errorHandler != null)
				AmoLog.setListener(this);
			runOnLoad();
		}
	}

	@Override
	public void onDestroy() {
		// onClosed runs before destroyed is set, since invokeEvent does nothing afterwards.
		for (int i = 0; i < this.lifecycleListeners.size(); i++) {
			Lifecycle lc = (Lifecycle) this.lifecycleListeners.get(i);
			lc.onFinish();
		}
		if (this.formElement != null) {
			String eventHandler = this.formElement.getAttribute("onClosed");
			if ((eventHandler != null) && (eventHandler != ""))
				invokeEvent(eventHandler, null);
		}
		this.destroyed = true;
		PluginManager.openForms.remove(this);
		AmoLog.info("aMo", this.formName + " onDestroy");
		releaseResources();
		// Nulling the handlers makes late HTTP results drop in onResult.
		this.httpHandler = null;
		this.callbackHandler = null;
		this.commandReceiver = null;
		try {
			unregisterReceiver(this.exitReceiver);
		} catch (Exception e) {
		}
		this.exitReceiver = null;
		if (this.rootLayout != null) {
			this.rootLayout.removeAllViews();
		}
		this.rootLayout = null;
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		View sender;
		// For a row inside a list, the list is the sender, so the handler and component come from
		// the list's tag and not the row's.
		if ((view.getParent() instanceof AbsListView)) {
			sender = (AbsListView) view.getParent();
		} else
			sender = view;
		ScriptObject info = new ScriptObject(ScriptObject.PROTOTYPE);
		info.put("sender", getComponent(sender));
		info.put("position", Integer.valueOf(position));
		invokeEvent(getEventHandler(sender, "onItemClick"),
				new Object[] { info });
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		View sender;
		if ((view.getParent() instanceof AbsListView)) {
			sender = (AbsListView) view.getParent();
		} else
			sender = view;
		ScriptObject info = new ScriptObject(ScriptObject.PROTOTYPE);
		info.put("sender", getComponent(sender));
		info.put("position", Integer.valueOf(position));

		// The handler's boolean tells the list whether the long click was consumed.
		return invokeEvent(getEventHandler(sender, "onItemLongClick"),
				new Object[] { info });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The handler also runs here. When it returns false for back, the form is removed from
		// openForms before the default handling.
		if (this.formElement == null)
			return super.onKeyDown(keyCode, event);
		if (!this.formElement.hasAttribute("onKeyDown")) {
			return super.onKeyDown(keyCode, event);
		}
		String onKeyDown = this.formElement.getAttribute("onKeyDown");
		ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
		data.put("keyCode", Integer.valueOf(keyCode));
		data.put("repeatCount", Integer.valueOf(event.getRepeatCount()));
		if (!invokeEvent(onKeyDown, new Object[] { data })) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				PluginManager.openForms.remove(this);
			}
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onPause() {
		// Listeners are stopped before super.onPause, and onDeactive runs after it.
		for (int i = 0; i < this.lifecycleListeners.size(); i++) {
			Lifecycle lc = (Lifecycle) this.lifecycleListeners.get(i);
			lc.onStop();
		}
		super.onPause();
		if (this.formElement != null) {
			String eventHandler = this.formElement.getAttribute("onDeactive");
			if ((eventHandler != null) && (eventHandler != ""))
				invokeEvent(eventHandler, null);
		}
	}

	@Override
	public void onResume() {
		// Listeners are started before super.onResume, and onActivated runs after it.
		for (int i = 0; i < this.lifecycleListeners.size(); i++) {
			Lifecycle lc = (Lifecycle) this.lifecycleListeners.get(i);
			lc.onStart();
		}
		super.onResume();
		System.gc();
		if (this.formElement != null) {
			String eventHandler = this.formElement.getAttribute("onActivated");
			if ((eventHandler != null) && (eventHandler != ""))
				invokeEvent(eventHandler, null);
		}
	}

}
