/*
 * Shows a floating overlay over other apps for one phone number, combining a call-log summary with
 * lines looked up in a memo list and a number-description list. The three views are built once
 * into static fields by showCallMemo and reused on every later call. Each call first detaches any
 * overlay already shown, then re-adds the window only when there is text to display. buildMemoText
 * fills the two static lists from the plugin data store, or from JSON files when the store has no
 * list, and matches the number against them. dismissPopup is shared with the close button and the
 * call-state receiver.
 */
package com.pelvitix.appEx;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvitix.PluginManager;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class CallMemoPopup {

	// 显示通话记录备忘 背景区域坐标x
	public static int popupX = 20;
	// 显示通话记录备忘 背景区域坐标y
	public static int popupY = 173;

	// 显示通话记录备忘 背景宽度
	public static int popupWidth = 280;
	// 显示通话记录备忘 背景高度
	public static int popupHeight = 100;

	// 显示通话记录备忘 背景颜色
	public static String popupBgColor = "@color:#E0E5F1FE";

	// 显示通话记录备忘 关闭按钮背景颜色
	public static String closeBgColor = "@color:#C0C0C0C0";
	// 显示通话记录备忘 关闭按钮前景颜色
	public static String closeTextColor = "#FFFFFFFF";

	// 显示通话记录备忘 通话记录 文字颜色
	public static String memoTextColor = "#FF000000";
	// 显示通话记录备忘 通话记录 文字大小
	public static int memoTextSize = 18;

	/**
	 * Root view handed to the WindowManager; a non-null parent means the overlay is currently
	 * attached.
	 */
	static RelativeLayout popupLayout = null;
	static Button closeButton = null;
	static TextView memoTextView = null;

	/**
	 * Cached lists. A list found in the data store replaces the cache on every call, but once
	 * non-null a list is never re-read from its file.
	 */
	static JsonArray memoList = null;
	static JsonArray mobileList = null;

	/**
	 * Removes the overlay only when it exists and is attached, so calling it repeatedly or before
	 * anything was shown does nothing.
	 */
	public static void dismissPopup(Context context) {
        if (popupLayout != null && popupLayout.getParent() != null) {
        	WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE);
    		wm.removeView(popupLayout);
        }
	}

	/**
	 * A null or empty number only hides the overlay, since there is nothing to look up.
	 */
	public static void showCallMemo(Context context, String phoneNum) {
		if (phoneNum == null || phoneNum.equals("")) {
			CallMemoPopup.dismissPopup(context);
			return;
		}

		// The views are created together on the first call only; a non-null memoTextView marks
		// that the whole tree exists.
		if (CallMemoPopup.memoTextView == null) {
			Context appContext = context.getApplicationContext();

			CallMemoPopup.popupLayout = new RelativeLayout(appContext);
			// The asset image is preferred; the configured color is used when the asset cannot be
			// opened.
			Drawable drawable = loadAssetDrawable(context, "callInMemo/bg.png");
			if (drawable != null) {
				CallMemoPopup.popupLayout.setBackgroundDrawable(drawable);
			} else {
				CallMemoPopup.popupLayout.setBackgroundDrawable(AmoUtils
						.parseDrawable(CallMemoPopup.popupBgColor, false));
			}

			CallMemoPopup.memoTextView = new TextView(appContext);
			CallMemoPopup.popupLayout.addView(CallMemoPopup.memoTextView);

			// The cast holds because addView has already given the child RelativeLayout's default
			// layout params, so this must come after addView.
			RelativeLayout.LayoutParams lParms = (RelativeLayout.LayoutParams) CallMemoPopup.memoTextView.getLayoutParams();
			lParms.leftMargin = 2;
			lParms.topMargin = 2;
			lParms.rightMargin = 2;
			lParms.bottomMargin = 2;
			lParms.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lParms.height = ViewGroup.LayoutParams.MATCH_PARENT;

			CallMemoPopup.memoTextView.setSingleLine(false);
			// A parsed value of 0 is treated as "no color" and leaves the default text color in
			// place.
			int color = AmoUtils.parseColor(CallMemoPopup.memoTextColor);
			if (color != 0) {
				CallMemoPopup.memoTextView.setTextColor(color);
			}
			CallMemoPopup.memoTextView.setTextSize(CallMemoPopup.memoTextSize);

			CallMemoPopup.closeButton = new Button(appContext);
			CallMemoPopup.popupLayout.addView(CallMemoPopup.closeButton);

			// Pins the close button to the bottom-right corner as a 22 by 22 pixel square with 3
			// pixel margins.
			lParms = (RelativeLayout.LayoutParams) CallMemoPopup.closeButton.getLayoutParams();
			lParms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lParms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lParms.bottomMargin = 3;
			lParms.rightMargin = 3;
			lParms.width = 22;
			lParms.height = 22;
			CallMemoPopup.closeButton.setPadding(0, 0, 0, 0);

			// Without the close image the button falls back to an "X" label on the configured
			// color.
			drawable = loadAssetDrawable(context, "callInMemo/close0.png");
			if (drawable != null) {
				CallMemoPopup.closeButton.setBackgroundDrawable(drawable);
			} else {
				CallMemoPopup.closeButton.setText("X");
				CallMemoPopup.closeButton.setBackgroundDrawable(AmoUtils
						.parseDrawable(CallMemoPopup.closeBgColor, false));
			}
			color = AmoUtils.parseColor(CallMemoPopup.closeTextColor);
			if (color != 0) {
				CallMemoPopup.closeButton.setTextColor(color);
			}

			CallMemoPopup.closeButton.setOnClickListener(new CloseClickListener());
		}
		// Detaches the previous overlay first, because adding a view that is still attached to the
		// window manager would fail.
		CallMemoPopup.dismissPopup(context);

		String memoStr = "";

		// 取本地通话记录
		Cursor cursor = context.getContentResolver().query(
				CallLog.Calls.CONTENT_URI, new String[] { CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME,
						CallLog.Calls.DURATION }, "number=?", new String[] { phoneNum }, CallLog.Calls.DATE + " DESC");

		// Rows are sorted newest first, so row 0 is the latest call and the count is the total
		// number of calls with this number.
		int recordCount = cursor.getCount();
		if (cursor.getCount() > 0) {
			cursor.moveToPosition(0);

			SimpleDateFormat sfd = new SimpleDateFormat("MM-dd HH:mm");
			// The call-log DATE column holds epoch milliseconds, read here as a string and parsed.
			Date date = new Date(Long.parseLong(cursor.getString(0)));

			// The count line is added only when the call log has no cached contact name; with 3
			// calls it reads "通话3次,最近 " followed by month-day hour:minute of the latest call.
			if (cursor.getString(1) == null) {
				memoStr = "通话" + recordCount + "次,最近 " + sfd.format(date) + "\r\n";
			}
		}
		cursor.close();

		// List lines are appended after the call-log line.
		String str = buildMemoText(context, phoneNum);
		if (str != "") {
			memoStr += str;
		}
		// When neither source produced text, nothing is shown and the overlay stays detached from
		// the step above.
		if (!memoStr.equals("")) {
			CallMemoPopup.memoTextView.setText(memoStr);

			WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(
					Context.WINDOW_SERVICE);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams();
			// A phone-type overlay that takes no focus and, being not touch modal, lets touches
			// outside its bounds reach the window below.
			params.type = WindowManager.LayoutParams.TYPE_PHONE;
			params.format = PixelFormat.RGBA_8888;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			// Centered horizontally and offset popupY pixels from the top of the screen.
			params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			params.width = CallMemoPopup.popupWidth;
			params.height = CallMemoPopup.popupHeight;
			params.y = CallMemoPopup.popupY;
			wm.addView(CallMemoPopup.popupLayout, params);

	        ViewGroup.LayoutParams lParms = CallMemoPopup.popupLayout.getLayoutParams();
	        lParms.width = ViewGroup.LayoutParams.MATCH_PARENT;
	        lParms.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}

	/**
	 * Returns one description line for the best number match followed by one line per memo entry
	 * for this exact number, or an empty string when nothing matches.
	 */
	private static String buildMemoText(Context context, String phoneNum) {
    	Object obj = null;

		if (PluginManager.dataStore != null) {
    		obj = PluginManager.dataStore.get("callInMemo");
    		if (obj instanceof ScriptObject) {
    			obj = ((ScriptObject) obj).get("memoList");
    			if (obj instanceof JsonArray) {
	            	CallMemoPopup.memoList = (JsonArray) obj;
	            }
	    	}
    	}
        // The file is read only while the list is still null; the empty array set first means a
        // missing or unparsable file leaves an empty list that is not retried.
        if (CallMemoPopup.memoList == null) {
        	CallMemoPopup.memoList = new JsonArray();

        	String readFullName;
            if (AmoUtils.isExternalStorageMounted()) {
    			readFullName = AmoUtils.getSdcardPath() + "aMo/callInMemo/memoList.json";
    		} else {
    			readFullName = context.getFilesDir().getPath() + "/callInMemo/memoList.json";
    		}

            String str;
            byte[] fileData = AmoUtils.readPluginFile(readFullName);
            if (fileData != null) {
                Object result;
                try {
            		str = new String(fileData, 0, fileData.length, "utf-8");
					result = AmoUtils.parseJson(str);

					if (result instanceof JsonArray) {
	            		CallMemoPopup.memoList = (JsonArray) result;
	            	}
	            } catch (Exception e) {
	                AmoLog.error("aMo", "读取" + "memoList.json" + "文件出错:" + e.getMessage());
	            }
            }
        }

        if (PluginManager.dataStore != null) {
    		obj = PluginManager.dataStore.get("callInMemo");
    		if (obj instanceof ScriptObject) {
    			obj = ((ScriptObject) obj).get("mobileList");
    			if (obj instanceof JsonArray) {
	            	CallMemoPopup.mobileList = (JsonArray) obj;
	            }
	    	}
    	}
        // Same store-then-file loading as memoList, for the number-description entries.
        if (CallMemoPopup.mobileList == null) {
        	CallMemoPopup.mobileList = new JsonArray();

        	String readFullName;
            if (AmoUtils.isExternalStorageMounted()) {
    			readFullName = AmoUtils.getSdcardPath() + "aMo/callInMemo/mobileList.json";
    		} else {
    			readFullName = context.getFilesDir().getPath() + "/callInMemo/mobileList.json";
    		}

            String str;
            byte[] fileData = AmoUtils.readPluginFile(readFullName);
            if (fileData != null) {
                Object result;
                try {
            		str = new String(fileData, 0, fileData.length, "utf-8");
					result = AmoUtils.parseJson(str);
					if (result instanceof JsonArray) {
						CallMemoPopup.mobileList = (JsonArray) result;
	            	}
	            } catch (Exception e) {
	                AmoLog.error("aMo", "读取" + "mobileList.json" + "文件出错:" + e.getMessage());
	            }
            }
        }

        // An exact match wins and stops the scan; otherwise the longest prefix is kept, and ">="
        // lets a later entry of equal length replace an earlier one. For 18688812345 with entries
        // "186" and "186888", "186888" is kept with matchLen 6.
        int matchLen = 0;
        String matchDesc = "", matchMobile = "";
        String memoStr = "";

        for (int i = 0; CallMemoPopup.mobileList != null && i < CallMemoPopup.mobileList.size(); i++) {
        	Object cItem = CallMemoPopup.mobileList.getAt(i);
        	if (cItem instanceof ScriptObject) {
        		ScriptObject sItem = (ScriptObject) cItem;
	        	if (sItem.get("mobile") != null) {
	        		String mobile = sItem.getString("mobile");
		            // An empty mobile string prefixes every number but leaves matchLen at 0, so it
		            // produces no line.
		            if (phoneNum.equals(mobile)) {
		            	matchLen = mobile.length();
		            	matchDesc = sItem.getString("desc");
		                break;
		            } else if (phoneNum.startsWith(mobile)) {
		                // 记录最长的匹配类型，例如： 186888,10086
		            	if (mobile.length() >= matchLen) {
		            		matchLen = mobile.length();
		            		matchDesc = sItem.getString("desc");
		            		matchMobile = mobile;
			            }
		            }
	        	}
        	}        	
        }

    	if (matchLen > 0) {
    		// matchLen equals the number's length only after an exact match, where matchMobile is
    		// still empty. A prefix match "186888" with desc X yields "186888【 X】" instead.
    		if (matchLen == phoneNum.length()) {
    			memoStr = "【 " + matchDesc + "】\r\n";
    		} else {
    			// 前缀匹配时带上匹配到的号码前缀
    			memoStr = matchMobile + "【 " + matchDesc + "】\r\n";
    		}
        }

        // Every memo entry whose mobile equals the number is appended in list order, so one number
        // can have several lines.
        for (int i = 0; CallMemoPopup.memoList != null && i < CallMemoPopup.memoList.size(); i++) {
        	Object cItem = CallMemoPopup.memoList.getAt(i);
        	if (cItem instanceof ScriptObject) {
        		ScriptObject sItem = (ScriptObject) cItem;
        		if (phoneNum.equals(sItem.getString("mobile"))) {
    	        	memoStr += sItem.getString("content") + "\r\n";
        		}
        	}
        }

        return memoStr;
	}

	/**
	 * Returns null when the asset cannot be opened or decoded; the exception is swallowed so
	 * callers fall back to colors.
	 */
	private static Drawable loadAssetDrawable(Context context, String pathname) {
		Drawable ret = null;
		try {
			InputStream is = context.getAssets().open(pathname);
			if (is != null) {
				Bitmap bmp = BitmapFactory.decodeStream(is);
				is.close();
				ret = new BitmapDrawable(bmp);
			}
		} catch (Exception e) {
		}
		return ret;
	}

}
