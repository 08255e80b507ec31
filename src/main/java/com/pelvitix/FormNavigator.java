/*
 * Exposes window navigation to the embedded script engine. Script calls and property reads on this
 * object reach dispatch as the numeric ids registered in the static command table, and each case
 * acts on the hosting ActivityCreator. Every way of opening a window goes through openWindow,
 * which picks a target from the form string's prefix (plugin module, built-in system screen,
 * in-app activity or another installed app) and launches it. When a result is expected, it records
 * a CallbackEntry on the activity. hasMatchingActivity and findRecentTask serve only the other-app
 * branch, and ids with no case here fall through to the base ScriptObject dispatch.
 */
package com.pelvitix;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.pelvitix.bridge.DialogWrapper;
import com.pelvitix.bridge.PopupApi;
import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.core.ScriptException;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

import java.util.List;

import org.w3c.dom.Element;

/**
 *    页面导航对象，提供页面导航的相关功能
 */
public final class FormNavigator extends ScriptObject
{
	/**
	 * Shared by every instance. Each entry maps a script name to a command id and an argument
	 * count. -1 marks a property, whose assignment arrives in dispatch as the id plus one, such as
	 * title 101 and title= 102.
	 */
	static final ScriptObject commandTable;
	/**
	 * Host activity that every command reads from or acts on; it is also the Context for toasts,
	 * intents and system services.
	 */
	ActivityCreator activity;
	
	public FormNavigator(ActivityCreator activity)
	{
		// Uses the shared static table as this object's prototype, so every instance resolves the
		// same names; the static block has always run before any instance is built.
		super(commandTable);
		this.activity = activity;
	}
	
	/**
	 * Every property id here leaves the next id free, because dispatch treats id+1 as that
	 * property's setter; a new entry must not take such an id.
	 */
	static
	{
		// 初始化本对象的命令集
		commandTable = new ScriptObject(PROTOTYPE);
		commandTable.defineMethod("title", new EventTarget(101, -1));
		commandTable.defineMethod("dataSource", new EventTarget(103, -1));
		commandTable.defineMethod("close", new EventTarget(105, 0));
		commandTable.defineMethod("popToTarget", new EventTarget(112, 1));
		commandTable.defineMethod("setTimeout", new EventTarget(106, 2));
		commandTable.defineMethod("clearTimeout", new EventTarget(107, 1));
		commandTable.defineMethod("moduleName", new EventTarget(108, -1));
		commandTable.defineMethod("targetName", new EventTarget(110, -1));
		commandTable.defineMethod("fullScreen", new EventTarget(113, -1));
		commandTable.defineMethod("width", new EventTarget(301, -1));
		commandTable.defineMethod("height", new EventTarget(303, -1));
		commandTable.defineMethod("left", new EventTarget(305, -1));
		commandTable.defineMethod("top", new EventTarget(307, -1));
		commandTable.defineMethod("openForm", new EventTarget(203, 4));
		commandTable.defineMethod("openFormEx", new EventTarget(209, 1));
		commandTable.defineMethod("loadForm", new EventTarget(208, 4));
		commandTable.defineMethod("popWin", new EventTarget(204, 1));
		commandTable.defineMethod("showDialog", new EventTarget(205, 3));
		commandTable.defineMethod("registerBroadcast", new EventTarget(206, 2));
		commandTable.defineMethod("broadcastMsg", new EventTarget(207, 2));
		commandTable.defineMethod("handleTouching", new EventTarget(309, -1));
		commandTable.defineMethod("setResult", new EventTarget(311, 2));
		commandTable.defineMethod("setTranAnim", new EventTarget(312, 1));
	}

	/**
	 * 新开窗口
	 * @param form 窗口名
	 * @param dataSource: 初始化窗口的数据，或者接收窗口返回的数据
	 * @param callback : 回调EventTarget(如PopWin等的事件)
	 * @param launchMode : 第三方程序的启动方式HISTORY、NewTask、toFront
	 * @param target : 打开窗口时存放窗口的轨道名称
	 * @param ispop 是否新开窗口，否则在当前窗口加载
	 */
	private boolean openWindow(String form, ScriptObject dataSource, final EventTarget callback,
			String launchMode, String target, String action, boolean ispop)
	{
		// Stays true unless a branch fails or takes the generic @sys: or @package: launch;
		// loadForm uses this to decide whether to abort the running script.
		boolean ret = true;
		if (form == null || form.trim().equals(""))
		{
			AmoUtils.showToast(activity, "打开窗口出错", false);
			AmoLog.error("aMo", "openForm窗口名不能为空");
			ret = false;
		}
		else
		{
			// Trimming lets " @plugin:x " still match the prefix tests below.
			form = form.trim();
			// The exact @sys: names are tested before the generic @sys: branch, and every named
			// prefix before the bare "@" branch, because each later test also matches the earlier
			// prefixes.
			if (form.startsWith("@plugin:"))
			{
				// "@plugin:Sales.Order" becomes "sales/order", which is loaded from
				// "modules/sales/order.xml".
				String name = form.substring(8).toLowerCase().replace(".", "/");
				Element e = PluginManager.loadPluginXml("modules/" + name + ".xml");
				if (e == null)
				{
					AmoUtils.showToast(activity, "打开窗口出错", false);
					if (PluginManager.remoteLoadEnabled)
						AmoLog.error("aMo", "从服务器加载模块:" + name + "失败，网络或编译出错");
					else
						AmoLog.error("aMo", "插件内不存在模块:" + name);
					ret = false;
					return ret;
				}
				
				// On SDK 10 or lower, a module is only opened if it contains at least one form
				// element.
				if (PluginManager.sdkVersion <= 10 && e.getElementsByTagName("form").getLength() == 0)
				{
					AmoUtils.showToast(activity, "打开窗口出错", false);
					AmoLog.error("aMo", name + "插件模块没有配置form");
					ret = false;
					return ret;
				}

				// Without ispop (the loadForm path), the plugin replaces the current activity's
				// content instead of starting a new activity.
				if (!ispop)
					activity.reloadForm(name, dataSource);// 执行插件
				else
				{
					Intent intent = new Intent();
					intent.setClass(activity, ActivityCreator.class);
	
					Bundle bundle = new Bundle();
					bundle.putCharSequence("frmName", name);
					if (dataSource != null)
						bundle.putSerializable("dataSource", dataSource);
					if (target != null)
						bundle.putCharSequence("target", target);
					intent.putExtras(bundle);
	
					if (callback != null)
					{
						// The activity holds one pending entry, so a second launch before the
						// first result arrives overwrites it; the entry's hashCode is the request
						// code used to match the result. This branch stores the full prefixed form
						// string as formName.
						CallbackEntry res = new CallbackEntry();
						res.formName = form;
						res.callback = callback;
						activity.pendingResult = res;
						activity.startActivityForResult(intent, res.hashCode());
					}
					else
						activity.startActivity(intent);
				}
			}
			else if (form.equalsIgnoreCase("@sys:BarcodeScanner"))// 调用二维码扫描
			{
				Intent intent = new Intent();
				// The scanner is resolved by class name inside this app's own package.
				intent.setClassName(activity, "com.pelvitix.BarcodeScanner");
				if (callback == null)
				{
					AmoUtils.showToast(activity, "打开窗口出错", false);
					AmoLog.error("aMo", "openForm BarcodeScanner第2或3个参数必须是回调function");
					ret = false;
				}
				else
				{
					if (dataSource != null)// 将参数通过Intent传给二维码
					{
						Bundle bundle = new Bundle();
						// characterSet and UI are skipped when null or UNDEFINED, while title is
						// checked only for null.
						if (dataSource.get("characterSet") != null && dataSource.get("characterSet") != BridgeValues.UNDEFINED)
							bundle.putCharSequence("characterSet", dataSource.getString("characterSet"));
						if (dataSource.get("title") != null)
							bundle.putCharSequence("title", dataSource.getString("title"));
						// playBeep and vibrate are written even when the key is absent; flashLight
						// is written only when present.
						bundle.putBoolean("playBeep", BridgeValues.asBoolean(dataSource.get("playBeep")));
						bundle.putBoolean("vibrate", BridgeValues.asBoolean(dataSource.get("vibrate")));
						if (dataSource.get("flashLight") != null)
							bundle.putBoolean("flashLight", BridgeValues.asBoolean(dataSource.get("flashLight")));

						if (dataSource.get("UI") != null && dataSource.get("UI") != BridgeValues.UNDEFINED)
							bundle.putCharSequence("UI", dataSource.getString("UI"));

						// showButton defaults to true, but only when a dataSource was given; with
						// no dataSource the scanner gets no extras at all.
						if (dataSource.get("showButton") != null)
							bundle.putBoolean("showButton", BridgeValues.asBoolean(dataSource.get("showButton")));
						else
							bundle.putBoolean("showButton", true);
						intent.putExtras(bundle);
					}

					// 需要返回结果的，存到CallbackEntry
					CallbackEntry res = new CallbackEntry();
					res.formName = "BarcodeScanner";
					res.callback = callback;
					activity.pendingResult = res;
					activity.startActivityForResult(intent, res.hashCode());
				}
			}
			else if (form.equalsIgnoreCase("@sys:takePictrue"))// 指定拍照功能
			{
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (callback == null)
				{
					AmoUtils.showToast(activity, "打开窗口出错", false);
					AmoLog.error("aMo", "openForm takePictrue第2或3个参数必须是回调function");
					ret = false;
				}
				else
				{
					CallbackEntry res = new CallbackEntry();
					res.formName = "takePictrue";
					res.callback = callback;
					// Only this branch keeps the dataSource on the entry, so the result handler
					// can reach it.
					res.dataSource = dataSource;

					activity.pendingResult = res;
					activity.startActivityForResult(intent, res.hashCode());
				}
			}
			else if (form.startsWith("@inner:"))// 第三方窗口
			{
				Intent intent = new Intent();
				// "@inner:com.pelvitix.Foo" starts class com.pelvitix.Foo in this app's package,
				// and the same class name is passed as frmName.
				intent.setClassName(activity, form.substring(7));
				Bundle bundle = new Bundle();
				bundle.putCharSequence("frmName", form.substring(7));
				if (dataSource != null)
					bundle.putSerializable("dataSource", dataSource);
				intent.putExtras(bundle);

				if (callback != null)
				{
					CallbackEntry res = new CallbackEntry();
					res.formName = form;
					res.callback = callback;
					activity.pendingResult = res;
					activity.startActivityForResult(intent, res.hashCode());
				}
				else
					activity.startActivity(intent);
			}
			else if (form.equalsIgnoreCase("@sys:PickContact"))// 选择联系人
			{
				if (callback == null)
				{
					AmoUtils.showToast(activity, "打开窗口出错", false);
					AmoLog.error("aMo", "openForm PickContact第二个参数必须是回调function");
					ret = false;
				}
				else
				{
					CallbackEntry res = new CallbackEntry();
					res.formName = "PickContact";
					res.callback = callback;
					activity.pendingResult = res;

					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					activity.startActivityForResult(intent, res.hashCode());
				}
			}
			else if (form.equalsIgnoreCase("@sys:InsertContact"))// 插入联系人
			{
				// Opens the system insert-contact screen with no result callback, even if one was
				// passed. Each field is added only when it is non-blank, and all three numbers are
				// typed as mobile.
				Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				// 传递联系人姓名
				if (dataSource != null)
				{
					if (dataSource.get("name") != null)
					{
						String name = dataSource.getString("name");
						if (!name.trim().equals(""))
							intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
					}

					// 传递联系人手机号码
					if (dataSource.get("mobile") != null)
					{
						String mobile = dataSource.getString("mobile");
						if (!mobile.trim().equals(""))
						{
							intent.putExtra(ContactsContract.Intents.Insert.PHONE, mobile);
							intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
						}
					}
					if (dataSource.get("mobile2") != null)
					{
						String mobile2 = dataSource.getString("mobile2");
						if (!mobile2.trim().equals(""))
						{
							intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, mobile2);
							intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
						}
					}
					if (dataSource.get("mobile3") != null)
					{
						String mobile3 = dataSource.getString("mobile3");
						if (!mobile3.trim().equals(""))
						{
							intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, mobile3);
							intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
						}
					}

					// 传递邮箱
					if (dataSource.get("email") != null)
					{
						String email = dataSource.getString("email");
						if (!email.trim().equals(""))
							intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
					}

					// 传递公司
					if (dataSource.get("company") != null)
					{
						String company = dataSource.getString("company");
						if (!company.trim().equals(""))
							intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
					}

					// 传递头衔
					if (dataSource.get("duty") != null)
					{
						String duty = dataSource.getString("duty");
						if (!duty.trim().equals(""))
							intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, duty);
					}
				}
				activity.startActivity(intent);
			}
			else if (form.startsWith("@sys:"))// android自己的activity
			{
				// The rest of the string is used as an intent action, so
				// "@sys:android.settings.SETTINGS" fires that action.
				Intent i = new Intent(form.substring(5));
				activity.startActivity(i);
				// 启动外部程序时返回false
				ret = false;
			}
			else if (form.startsWith("@"))// 调用第三方手机程序
			{
				// The split is at the first colon, so the package part can never contain one.
				int index = form.indexOf(":");
				if (index < 0)
				{
					AmoUtils.showToast(activity, "打开窗口出错", false);
					AmoLog.error("aMo", "openForm第三方程序必须包名加类名，如@com.aaa:com.aaa.activity1");
					ret = false;
				}
				else
				{
					// "@com.aaa:com.aaa.activity1" gives package "com.aaa" and class
					// "com.aaa.activity1"; "@com.aaa:" gives an empty class.
					String packageName = form.substring(1, index);
					String className = form.substring(index + 1);

					//检测程序是否存在，不存在则提示
					if (!hasMatchingActivity(packageName, className, action))
					{
						AmoUtils.showToast(activity, "启动的程序不存在，请检查确认", false);
						ret = false;
					}
					else
					{
						Intent intent = new Intent();
						if (className.equals(""))
						{
							// An empty class name falls back to the package's own launch intent.
							intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
						}
						else
						{
							intent.setClassName(packageName, className);
						}

						if (action != null)
						{	
							intent.setAction(action);
						}

						Bundle bundle = new Bundle();
						if (dataSource != null)
						{
							// String-prototype objects travel as their raw text and all others as
							// JSON, always under the "data" extra.
							String outString = "STRING_PROTOTYPE".equalsIgnoreCase(dataSource.getClassName()) ? dataSource.toString() : dataSource.toJson();
							bundle.putCharSequence("data", outString);
						}
						intent.putExtras(bundle);

						// startActivity启动intent
						if (launchMode != null)
						{
							// HISTORY swaps in the recent task's intent, so the extras and action
							// set above are not carried over; if no task matches, the built intent
							// is used. NewTask replaces all flags, while toFront adds to them.
							if ("HISTORY".equalsIgnoreCase(launchMode))
							{
								Intent historyIntent = findRecentTask(packageName);
								if (historyIntent != null)
								{
									intent = historyIntent;
									intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
								}
							}
							else if ("NewTask".equalsIgnoreCase(launchMode))
							{
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
							else if ("toFront".equalsIgnoreCase(launchMode))
							{
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							}
						}
						activity.startActivity(intent);
						// 启动外部程序时返回false
						ret = false;
					}
				}
			}
			else
			{
				AmoUtils.showToast(activity, "新开窗口出错", false);
				AmoLog.error("aMo", "form名不支持:" + form);
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Queries every activity that handles the action (MAIN by default) with no category filter,
	 * then looks for the given package. An empty className accepts any matching activity of that
	 * package; otherwise the activity's class must match exactly.
	 */
	private boolean hasMatchingActivity(String packageName, String className, String action)
	{
		/*
		 * 查询程序或组件是否在当前手机存在,存在返回true,不存在返回false;
		 * @param packageName 程序包名
		 * @param className   程序类名
		 * @param action      程序action
		 */

		String mAction = null;
		//判断是否传入action
		if (action == null)
		{
			//没有action,设定默认值
			mAction = "android.intent.action.MAIN";
		}
		else
		{
			//自定义传入的action
			mAction = action;
		}

		Intent mIntent = new Intent(mAction, null);

		PackageManager pckManager = activity.getPackageManager();
		List<ResolveInfo> lstResult = pckManager.queryIntentActivities(mIntent, 0);
		if (lstResult != null)
		{
			for (int i = 0; i < lstResult.size(); i++)
			{
				ResolveInfo temp = lstResult.get(i);
				if (temp.activityInfo.packageName.equals(packageName))
				{
					if (className.equals(""))
					{
						return true;
					}
					else if (temp.activityInfo.name.equals(className))
					{
						return true;
					}
				}
			}
			return false;
		}
		else
		{
			return false;
		}
	}

	/**
	 * 查找最近打开的指定包名程序
	 */
	private Intent findRecentTask(String mPackageName)
	{
		// Scans up to 64 recent tasks and returns a launchable copy of the first base intent whose
		// package matches. The task's package is lower-cased but the argument is not, so only a
		// lower-case name can match. A SecurityException from the query yields null.
		final ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		final PackageManager pm = activity.getPackageManager();
		final List<ActivityManager.RecentTaskInfo> recentTasks;
		int numTasks = 64;
		try
		{
			recentTasks = am.getRecentTasks(numTasks, 0);
			for (ActivityManager.RecentTaskInfo recentInfo : recentTasks)
			{
				Intent intent = new Intent(recentInfo.baseIntent);
				int flags = intent.getFlags();
				// Dropping RESET_TASK_IF_NEEDED and adding NEW_TASK makes the launch bring the
				// existing task forward as it is, instead of resetting it.
				flags &= ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
				flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
				intent.setFlags(flags);
				final ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
				// Base intents that no longer resolve to an installed activity are skipped.
				if (resolveInfo != null)
				{
					ComponentName cnThis = intent.getComponent();
					String packageNameThis = cnThis.getPackageName();

					if (packageNameThis != null)
					{
						String taskPackage = packageNameThis.toLowerCase();
						// 找到最近打开的目标应用
						if (taskPackage.equals(mPackageName))
						{
							// 返回最近打开的 目标包名的Intent
							return intent;
						}
					}
				}
			}
		}
		catch (SecurityException e)
		{
			AmoLog.error("aMo", "getRunningPackageIntent SecurityException");
		}
		return null;
	}

	/**
	 * Getters and method results are written to frame slot sp, setters read their new value from
	 * slot sp, and method arguments start at slot sp+2.
	 */
	@Override
	public final void dispatch(int cmd, JsonArray frame, int sp, int args)
	{
		switch (cmd)
		{
		case 101:// title
			frame.set(sp, activity.getTitle().toString());
			break;
		case 102:// title=
			activity.setTitle(frame.getString(sp));
			break;
		case 103:// dataSource
			frame.set(sp, activity.getDataSource());
			break;
		case 104:// dataSource=
			activity.setDataSource(frame.getObject(sp));
			break;
		case 105:// close
			PluginManager.openForms.remove(activity);
			activity.finish();
			break;
		case 106:// setTimeout
			// Arguments are the callback and a delay; a non-function callback returns id 0, and a
			// negative delay is treated as 0.
			Object obj = frame.getAt(sp + 2);
			int ticks = frame.getInt(sp + 3);
			int id = 0;
			if (!(obj instanceof EventTarget))
				AmoLog.error("aMo", "setTimeout参数1必须为function");
			else
			{
				if (ticks < 0)
					ticks = 0;
				id = activity.postCallback((EventTarget) obj, ticks);
			}
			frame.set(sp, id);
			break;
		case 107:// clearTimeout
			// Id 0 is what setTimeout returns on failure, so it is ignored here.
			id = frame.getInt(sp + 2);
			if (id != 0)
				activity.cancelMessage(id);
			break;
		case 108:// moduleName
			frame.set(sp, activity.formName);
			break;
		// The assignment is accepted but ignored, which keeps the property read-only from script.
		case 109:// moduleName=
			break;
		case 110:// targetName
			frame.set(sp, activity.target);
			break;
		case 111:// targetName=
			break;
		case 112:// popToTarget
			String target = frame.getString(sp + 2);
			// Scans down from the top of the stack; at each window whose target matches, it closes
			// every window above it. The outer loop keeps going after a match, so with stack
			// [A(t), B(t), C], first C is closed and then B, leaving A.
			for (int i = PluginManager.openForms.size() - 1; i >= 0; i--)
			{
				if (((ActivityCreator) PluginManager.openForms.get(i)).target.equalsIgnoreCase(target))
				{
					// 倒到目标轨道从尾部开始删除，关闭倒目标轨道的最上面窗口
					for (int j = PluginManager.openForms.size() - 1; j > i; j--)
					{
						ActivityCreator topWin = (ActivityCreator) PluginManager.openForms.get(j);
						// The window is removed from openForms before finish, and from the top
						// down, so indexes below j stay valid while the loop runs.
						PluginManager.openForms.remove(j);
						topWin.finish();
					}
				}
			}
			break;
		case 113:// fullScreen
			frame.set(sp, activity.fullScreen);
			break;
		case 114:// fullScreen=
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
			// setAttributes must be called after changing lp.flags, or the change does not take
			// effect. FLAG_LAYOUT_NO_LIMITS is added or cleared in step with fullscreen.
			activity.fullScreen = frame.getBoolean(sp);
			if (activity.fullScreen)
			{
				// 全屏直接增加参数
				lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				// 必须调用，否则不生效
				activity.getWindow().setAttributes(lp);
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
			else
			{
				lp.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
				activity.getWindow().setAttributes(lp);
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			}
			break;
		case 203:// openForm
		{
			// The second argument is either the callback or the data (data is converted to a
			// ScriptObject), the third is a callback if none was found yet, and the fourth is a
			// launch mode string. For example, openForm("x", fn) and openForm("x", data, fn,
			// "NewTask") both work.
			String form = null;
			EventTarget callback = null;
			ScriptObject dataSource = null;
			Object paramEx2 = null;
			try
			{
				form = frame.getString(sp + 2);
				Object paramEx1 = frame.getAt(sp + 3);
				if (paramEx1 instanceof EventTarget)
					callback = (EventTarget) paramEx1;
				else if (paramEx1 != null)
				{
					dataSource = BridgeValues.toScriptObject(paramEx1);// 把传全转化为ScriptObject
					callback = null;
				}

				ScriptObject paramEx0 = frame.getObject(sp + 4);
				if (callback == null && paramEx0 instanceof EventTarget)
					callback = (EventTarget) paramEx0;
				paramEx2 = frame.getAt(sp + 5);
				String launchMode = null;
				if (paramEx2 instanceof String)
					launchMode = (String) paramEx2;
				openWindow(form, dataSource, callback, launchMode, null, null, true);
			}
			catch (Exception e)
			{
				AmoUtils.showToast(activity, "打开窗口出错", false);
				String err = AmoLog.formatException(e);
				AmoLog.error("aMo", "openFrom:" + err);
			}
		}
			break;
		case 204:// popWin
		{
			// Anything other than a ScriptObject is logged, and null is returned to the script.
			Object arg = frame.getAt(sp + 2);
			PopupApi win = null;
			if (arg == null || !(arg instanceof ScriptObject))
			{
				AmoUtils.showToast(activity, "打开窗口出错", false);
				AmoLog.error("aMo", "popWin调用参数必须是Object对象");
			}
			else
				win = activity.showPopWindow((ScriptObject) arg);
			frame.set(sp, win);
		}
			break;
		case 205:// showDialog
			Object msg = frame.getAt(sp + 2);
			Object title = frame.getAt(sp + 3);
			Object buttons = frame.getAt(sp + 4);
			DialogWrapper dw = null;

			// 对话框支持实例化的时候不传参数
			if (msg == null)
				dw = activity.showDialog((ScriptObject) null);
			else
			{
				ScriptObject options;
				// A string, boolean or number message is wrapped as {msg: value}. Other values are
				// converted as they are, then title and buttons, when given, overwrite the same
				// keys.
				if (msg instanceof String || msg instanceof Boolean || msg instanceof Double)
				{
					options = new ScriptObject(PROTOTYPE);
					options.put("msg", msg);
				}
				else
					options = BridgeValues.toScriptObject(msg);// 把传全转化为ScriptObject

				if (title != null)
					options.put("title", title);
				if (buttons != null)
					options.put("buttons", buttons);

				dw = activity.showDialog(options);
			}
			frame.set(sp, dw);
			break;
		case 206:// registerBroadcast
		{
			Object event = frame.getAt(sp + 2);
			Object observer = frame.getAt(sp + 3);
			// Registration needs both an event name (converted to a string) and a function;
			// otherwise only an error is logged.
			if (event != null && observer instanceof EventTarget)
				activity.registerCommand(BridgeValues.asString(event), (EventTarget) observer);
			else
				AmoLog.error("aMo", "registerBroadcast函数和事件名称不能为空");
		}
			break;
		case 207:// broadcastMsg
		{
			Object event = frame.getAt(sp + 2);
			Object data = frame.getAt(sp + 3);

			if (event == null)
				AmoLog.error("aMo", "broadcastMsg事件名称不能为空");
			else
			{
				/* 以@sys:开头的事件名去掉前缀直接作为action，其它的加上本程序包名.cmd.前缀 */
				String eventString =  BridgeValues.asString(event);
				String action;
				// "@sys:android.intent.action.X" is sent as that action, while "refresh" becomes
				// "<this package>.cmd.refresh".
				if (eventString.startsWith("@sys:"))
					action = eventString.substring(5);
				else 
					action = activity.getPackageName() + ".cmd."+ eventString;
				
				
				Intent i = new Intent();
				i.setAction(action);
				if (data != null)
					i.putExtra("data", BridgeValues.toScriptObject(data));
				activity.sendBroadcast(i);
			}
		}
			break;
		case 208:// loadForm
			try
			{
				// Arguments are parsed as in openForm, but the window is loaded into the current
				// activity instead of a new one.
				String form = frame.getString(sp + 2);
				EventTarget callback = null;
				ScriptObject dataSource = null;
				Object paramEx1 = frame.getAt(sp + 3);
				if (paramEx1 instanceof EventTarget)
					callback = (EventTarget) paramEx1;
				else if (paramEx1 != null)
				{
					dataSource = BridgeValues.toScriptObject(paramEx1);// 把传全转化为ScriptObject
					callback = null;
				}

				ScriptObject paramEx0 = frame.getObject(sp + 4);
				if (callback == null && paramEx0 instanceof EventTarget)
					callback = (EventTarget) paramEx0;
				Object paramEx2 = frame.getAt(sp + 5);
				// This break leaves the switch, so the script keeps running when nothing was
				// loaded. Otherwise, and also after a caught exception, control reaches the
				// ScriptException that stops the current script.
				if (!openWindow(form, dataSource, callback, paramEx2 instanceof String ? (String) paramEx2 : null, null, null, false))
					break;
			}
			catch (Exception e)
			{
				String err = AmoLog.formatException(e);
				AmoLog.error("aMo", "loadFrom:" + err);
				AmoUtils.showToast(activity, "加载窗口出错", false);
			}
			// 窗口已在当前页面重新加载，中止当前脚本的执行
			throw new ScriptException();
		case 209:// openFormEx参数为Obj
			try
			{
				// Takes one options object: frmName (required string), dataSource, callback,
				// paramEx1 (launch mode), target and action. A break inside this try leaves the
				// switch.
				Object paramEx1 = frame.getAt(sp + 2);
				if (!(paramEx1 instanceof ScriptObject))
				{
					AmoUtils.showToast(activity, "打开窗口出错", false);
					AmoLog.error("aMo", "openFormEx第1个参数必须是Object对象");
					break;
				}
				ScriptObject options = (ScriptObject) paramEx1;
				ScriptObject dataSource = null;
				EventTarget callback = null;
				String frmName = null;
				String launchMode = null;
				String targetStr = null;
				String actionStr = null;
				paramEx1 = options.get("frmName");
				if (paramEx1 != null && paramEx1 instanceof String)
					frmName = (String) paramEx1;
				else
				{
					AmoUtils.showToast(activity, "打开窗口出错", false);
					AmoLog.error("aMo", "openFormEx参数对象必须包含字符串属性frmName");
					break;
				}

				paramEx1 = options.get("dataSource");
				dataSource = BridgeValues.toScriptObject(paramEx1);// 把传全转化为ScriptObject
				paramEx1 = options.get("callback");
				if (paramEx1 instanceof EventTarget)
					callback = (EventTarget) paramEx1;
				else
					callback = null;

				// The launch mode is read from the key named "paramEx1", not "launchMode".
				paramEx1 = options.get("paramEx1");
				if (paramEx1 instanceof String)
					launchMode = (String) paramEx1;
				else
					launchMode = null;

				paramEx1 = options.get("target");
				if (paramEx1 instanceof String)
					targetStr = (String) paramEx1;
				else
					targetStr = null;

				paramEx1 = options.get("action");
				if (paramEx1 instanceof String)
					actionStr = (String) paramEx1;
				else
					actionStr = null;
				// Only this entry point passes a target and an action through to openWindow.
				openWindow(frmName, dataSource, callback, launchMode, targetStr, actionStr, true);
			}
			catch (Exception e)
			{
				AmoUtils.showToast(activity, "打开窗口出错", false);
				String err = AmoLog.formatException(e);
				AmoLog.error("aMo", "openFrom:" + err);
			}
			break;
		case 301:// width
			frame.set(sp, activity.getContentWidth());
			break;
		// The size and position setters are accepted but ignored.
		case 302:// width=
			break;
		case 303:// height
			frame.set(sp, activity.getContentHeight());
			break;
		case 304:// height=
			break;
		case 305:// left
			frame.set(sp, activity.getContentLeft());
			break;
		case 306:// left=
			break;
		case 307:// top
			frame.set(sp, activity.getContentTop());
			break;
		case 308:// top=
			break;
		case 309:// handleTouching
			frame.set(sp, activity.preTouchEnabled);
			break;
		case 310:// handleTouching=
			activity.preTouchEnabled = frame.getBoolean(sp);
			break;
		case 311:// setResult
		{
			String result = frame.getString(sp + 2);
			// Only "ok" (in any case) gives RESULT_OK, with the optional second argument returned
			// under "data"; any other string, or null, gives RESULT_CANCELED.
			if ("ok".equalsIgnoreCase(result))
			{
				// 只有ok结果
				ScriptObject para = frame.getObject(sp + 3);
				// 返回数据
				if (para != null)
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable("data", para);
					intent.setClass(activity, ActivityCreator.class);
					intent.putExtras(bundle);
					activity.setResult(Activity.RESULT_OK, intent);
				}
				else
					activity.setResult(Activity.RESULT_OK);
			}
			else
				activity.setResult(Activity.RESULT_CANCELED);
		}
			break;
		case 312:// setTranAnim
			// Accepted, but it does nothing.
			break;
		default:// 基类
			// Ids not handled above, including the base object's own commands, are passed to
			// ScriptObject.
			super.dispatch(cmd, frame, sp, args);
		}
	}
}
