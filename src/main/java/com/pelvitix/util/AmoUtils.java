/*
 * Static helpers for an Android plugin runtime. They turn text settings from styles and scripts
 * into Drawables, colors, gravity and scale types, and parse JSON into the runtime's ScriptObject
 * and JsonArray values. They also read and write files and report device, network, call log and
 * package facts. Style references pass through resolveCssStyle, which reads the XML in
 * PluginManager.styleXml, before parseSingleDrawable or getColorValue interpret the resolved
 * "@color:", "@file:" or "@img:" value. File writes go through canWriteTo and ensureDirectory, and
 * files whose names start with AMO01 are XOR-transformed with PluginManager.xorKey both on write
 * and in readPluginFile.
 */
package com.pelvitix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.pelvitix.PluginManager;
import com.pelvitix.script.ByteContent;
import com.pelvitix.script.DateValue;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

public final class AmoUtils {
	
	/**
	 * Toast reused across showToast calls on SDK 10 and below; it is the toast shown at the end of
	 * every call and is assigned only inside the toastLock block.
	 */
	static Toast currentToast = null;
	/**
	 * Monitor object for showToast; its string value matters only as an object to lock on.
	 */
	static String toastLock = "toast";
	
	/**
	 * 转化Drawable
	 * 
	 * @param img
	 *            bitmap配置
	 * @param isPlugin
	 *            是否为插件图片
	 * @return Drawable
	 */
	public static Drawable parseDrawable(String img, boolean isPlugin) {
		// Holds the fallback image when the list has an entry starting with "@", or the single
		// drawable otherwise; in the list case it is replaced by the state list at the end.
		Drawable result = null;
		// A "|" turns the value into a state list, e.g. "pressed@img:a.png|@img:b.png" gives a.png
		// while pressed and b.png otherwise; without "|" the value is one plain drawable spec.
		if (img.indexOf("|") >= 0) {
			String[] cfgs = img.split("\\|");
			StateListDrawable stList = new StateListDrawable();
			for (int i = 0; i < cfgs.length; i++) {
				// Entries are lower-cased before parsing, so file and image names inside them also
				// reach the loaders in lower case.
				String tmp = cfgs[i].toLowerCase();
				// An entry with no state prefix is the fallback image; it is kept aside and added
				// after the loop.
				if(tmp.startsWith("@")) {
					result = parseSingleDrawable(tmp, isPlugin);
					continue;
				}
				int fixPos = tmp.indexOf("@");
				if (fixPos < 0) {
					AmoLog.error("aMo", img + "配置不正确：" + cfgs[i]);
					continue;
				}
				// Text before the first "@" names the states, e.g.
				// "pressedselected@color:#ff0000ff" gives statusCfg "pressedselected"; the rest,
				// from "@" on, is the drawable spec.
				String statusCfg = tmp.substring(0, fixPos);
				tmp = tmp.substring(fixPos);
				Drawable statusImg = parseSingleDrawable(tmp, isPlugin);
				ArrayList<Integer> statusList = new ArrayList<Integer>();

				// States are found by substring, so one prefix can combine several, and the array
				// order follows this check order rather than the text.
				if (statusCfg.indexOf("pressed") >= 0) {
					statusList.add(android.R.attr.state_pressed);
				}
				if (statusCfg.indexOf("selected") >= 0) {
					statusList.add(android.R.attr.state_selected);
				}
				if (statusCfg.indexOf("enabled") >= 0) {
					statusList.add(android.R.attr.state_enabled);
				}
				if (statusCfg.indexOf("focused") >= 0) {
					statusList.add(android.R.attr.state_focused);
				}

				// A prefix naming none of the four known states would give an empty set that
				// matches every state, so the entry is logged and dropped instead.
				if (statusList.size() == 0) {
					AmoLog.error("aMo", img + "配置不正确：" + cfgs[i]);
					continue;
				}

				int[] tmpstatus = new int[statusList.size()];

				for (int j = 0; j < statusList.size(); j++) {
					tmpstatus[j] = statusList.get(j);
				}

				stList.addState(tmpstatus, statusImg);
			}

			// The fallback goes in last with an empty state set because StateListDrawable picks
			// the first set that matches and an empty set matches anything; added earlier, it
			// would hide the stateful entries. With no fallback entry, no catch-all state is
			// added.
			if (result != null) {
				stList.addState(new int[] {}, result);
			}

			result = stList;
		} else {
			// Passing isPlugin as isCssInner means that, when it is true, an "@img:" spec loads
			// through loadPluginBitmap and an "@css:" spec is refused as nesting.
			result = parseSingleDrawable(img, isPlugin);
		}

		return result;
	}

	/**
	 * 转化ImageView显示方式配置
	 * 
	 * @param scaleType
	 *            显示方式配置
	 * @return ScaleType
	 */
	public static ImageView.ScaleType parseScaleType(String scaleType) {
		// Matches an enum constant name case-insensitively, e.g. "fit_xy" gives FIT_XY; null,
		// empty or unknown text falls back to CENTER_INSIDE.
		ImageView.ScaleType result = ImageView.ScaleType.CENTER_INSIDE;
		for (ImageView.ScaleType tmp : ImageView.ScaleType.values()) {
			if (tmp.name().equalsIgnoreCase(scaleType)) {
				result = tmp;
				break;
			}
		}
		return result;
	}

	/**
	 * 查询通话记录
	 * 
	 * @param context
	 *            上下文
	 * @param selection
	 *            筛选条件
	 * @return JsonArray<ScriptObject>
	 */
	public static JsonArray queryCallLog(Context context, String selection,
			String orderby, String[] cols) {
		JsonArray records = new JsonArray();
		// With no order given, newest calls come first.
		if (orderby == null) {
			orderby = CallLog.Calls.DATE + " DESC";
		}
		String[] _cols;
		// A null or empty column list selects number, cached name, type, date, duration and the
		// new flag.
		if (cols == null || cols.length == 0) {
			_cols = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, 
							CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, 
							CallLog.Calls.NEW
						};
		} else {
			_cols = cols;
		}
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, _cols, selection,
				null, orderby);
		// Each row becomes a ScriptObject keyed by the cursor's column names, with every value
		// read as a string, so type, date and duration come back as numeric text; rows are stored
		// at their cursor position.
		for (int i = 0; i < cursor.getCount(); i++) {
			ScriptObject tmp = new ScriptObject(ScriptObject.PROTOTYPE);

			cursor.moveToPosition(i);
			for (int j = 0; j < _cols.length; j++) {
				tmp.put(cursor.getColumnName(j), cursor.getString(j));
			}
			records.set(i, tmp);
		}

		cursor.close();
		return records;
	}

	/**
	 * 读JsonArray
	 * 
	 * @param reader
	 *            JsonReader
	 * @throws IOException
	 */
	private static Object readJsonArray(JsonReader reader) throws IOException {
		JsonToken tmpToken;
		JsonArray result = new JsonArray();
		// Consumes one whole array, recursing for nested arrays and objects, so the reader ends
		// just past the matching "]" and is ready for the caller's next token.
		reader.beginArray();
		// pos advances once per element, so results keep their JSON index.
		int pos = 0;
		while (reader.hasNext()) {
			tmpToken = reader.peek();
			if (tmpToken == JsonToken.BEGIN_ARRAY) {
				result.set(pos, readJsonArray(reader));
			} else if (tmpToken == JsonToken.BEGIN_OBJECT) {
				result.set(pos, readJsonObject(reader));
			} else if (tmpToken == JsonToken.BOOLEAN) {
				result.set(pos, reader.nextBoolean());
			} else if (tmpToken == JsonToken.NULL) {
				reader.nextNull();
				result.set(pos, null);
			} else if (tmpToken == JsonToken.NUMBER) {
				// Every JSON number becomes a double, e.g. 3 is stored as 3.0.
				result.set(pos, reader.nextDouble());
			} else if (tmpToken == JsonToken.STRING) {
				String tmp = reader.nextString();
				// Strings of the form "/Date(n)/" become dates: "/Date(1000)/" loses its
				// six-character prefix and two-character suffix, leaving "1000" for parseJsonDate.
				if (tmp.startsWith("/Date(") && tmp.endsWith(")/")) {
					tmp = tmp.substring(6, tmp.length() - 2);
					DateValue dt = parseJsonDate(tmp);
					result.set(pos, dt);
				} else if (tmp.startsWith("new Date(") && tmp.endsWith(")")) {
					// "new Date(n)" is cut after its nine-character prefix and before the closing
					// parenthesis.
					tmp = tmp.substring(9, tmp.length() - 1);
					DateValue dt = parseJsonDate(tmp);
					result.set(pos, dt);
				} else if (tmp.startsWith("new ByteArray('") && tmp.endsWith("')")) {
					// "new ByteArray('...')" is cut after its fifteen-character prefix and before
					// the two-character "')" suffix, leaving Base64 text; if decoding throws, the
					// error is logged and a ByteContent wrapping null is stored.
					tmp = tmp.substring(15, tmp.length() - 2);
					byte[] btSrc = null;
					try {
						btSrc = Base64Util.decode(tmp);
					} catch (Exception e) {
						AmoLog.error("aMo", "script非Base64数据");
					}
					result.set(pos, new ByteContent(btSrc));
				} else {
					// Any other string is stored unchanged.
					result.set(pos, tmp);
				}
			}
			pos++;
		}
		reader.endArray();
		return result;
	}

	/**
	 * 获取Preference
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            Key
	 * @return Value
	 */
	public static String getPreference(Context context, String key) {
		// Reads the app's default shared preferences; a missing key gives "" rather than null.
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString(key, "");
	}

	/**
	 * 从InputStream读取为String
	 * 
	 * @param is
	 *            InputStream
	 * @param charSet
	 *            编码
	 * @return String
	 */
	public static String readStream(InputStream is, String charSet)
			throws IOException {
		// Decodes with the given charset and rebuilds the text line by line.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is,
				charSet));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// readLine strips "\n", "\r" or "\r\n", and a "\n" is appended after every line
			// including the last, so "a\r\nb" comes back as "a\nb\n" and an empty stream gives "".
			sb.append(line + "\n");
		}
		return sb.toString();
	}

	/**
	 * 将运行时对象转化为json串
	 * 
	 * @param obj
	 *            运行时对象
	 * @return json串
	 */
	public static String toJsonString(Object obj) {
		// Null input gives the JSON literal null.
		String result = "null";
		if (obj == null) {
			return result;
		} else if (obj instanceof JsonArray) {
			result = ((JsonArray) obj).toJson();
		} else if (obj instanceof ScriptObject) {
			result = ((ScriptObject) obj).toJson();
		} else {
			// A value that is neither an array nor an object becomes element 0 of a new array, so
			// the output is array JSON holding the value rather than a bare scalar.
			JsonArray ja = new JsonArray();
			ja.set(0, obj);
			result = ja.toJson();
		}
		return result;
	}

	/**
	 * 删除所有Preference
	 * 
	 * @param context
	 *            上下文
	 */
	public static void clearPreferences(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// clear and commit remove every key from the default preferences; commit writes
		// synchronously before returning.
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * 保存Preference
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            Key
	 * @param value
	 *            Value
	 */
	public static void putPreference(Context context, String key, String value) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// commit writes synchronously, so a getPreference call right after sees the new value.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 显示弹出信息
	 * 
	 * @param context
	 *            上下文
	 * @param message
	 *            内容
	 * @param longTime
	 *            显示时间
	 */
	public static void showToast(Context context, String message,
			boolean longTime) {
		// Only choosing and preparing the toast runs under the lock; show() is called after the
		// block.
		synchronized (toastLock) {
			// On SDK 10 and below one toast object is reused: the visible one is cancelled and its
			// text swapped, so rapid calls replace the message instead of queueing. On these
			// versions the longTime flag counts only when the toast is first created.
			if (PluginManager.sdkVersion <= 10) {
				if (currentToast != null) {
					currentToast.cancel();
					currentToast.setText(message);
				} else {
					currentToast = Toast.makeText(context, message,
							longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				}
			} else {
				// Newer SDKs get a fresh toast per call.
				currentToast = Toast.makeText(context, message,
						longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			}

			// Captured so the reflection below acts on the toast chosen above.
			final Toast tmpToast = currentToast;

			// 放大Toast中过小的字体
			if (PluginManager.sdkVersion >= 10) {
				// Reads Toast's private mNextView field by reflection to reach its layout; any
				// failure, such as a missing field or a layout that is not a LinearLayout, is
				// swallowed and the toast keeps its default text size.
				try {
					Class<?> cls = Class.forName("android.widget.Toast");
					final Field f = cls.getDeclaredField("mNextView");
					f.setAccessible(true);
					LinearLayout layout = (LinearLayout) f.get(tmpToast);
					for (int i = 0; i < layout.getChildCount(); i++) {
						View v = layout.getChildAt(i);
						if (v instanceof TextView) {
							final TextView tv = (TextView) v;
							if (message.equals(tv.getText())) {
								float currentSize = tv.getTextSize();
								// The scale aims for 16 px times the screen scale; e.g. screen
								// scale 1.5 and 12 px text give 24 / 12 = 2, so the text becomes
								// 24 px. The factor is capped at 3 and applied only when above 1,
								// so text is never shrunk.
								float rate = 16 * PluginManager.screenScale
										/ currentSize;
								if (rate > 3)
									rate = 3;
								if (rate > 1) {
									tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * rate);
								}
								// Stops at the first TextView whose text equals the message.
								break;
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
		currentToast.show();
	}

	/**
	 * 外部存储是否已加载
	 * 
	 * @return boolean
	 */
	public static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return Environment.getExternalStorageState().equals("mounted");
	}

	/**
	 * 保存文件
	 * 
	 * @param content
	 *            内容
	 * @param fileName
	 *            文件名
	 * @return boolean
	 */
	public static boolean writeFile(String content, String fileName) {
		// Returns true only once the bytes are written and the stream closed; a denied path or any
		// exception gives false with the error logged.
		boolean result = false;
		try {
			if (!canWriteTo(fileName)) {
				AmoLog.error("aMo", "不允许写入到文件" + fileName);
			} else {
				byte[] data = content.getBytes("utf-8");
				String tmpName = PluginManager.getFileName(fileName);
				// For file names starting with AMO01 in any case, the first min(key length, data
				// length) bytes are XORed with PluginManager.xorKey; XOR undoes itself, so
				// readPluginFile recovers the text. Bytes past the key length are written
				// unchanged.
				if (tmpName.toUpperCase().startsWith("AMO01")) {
					for (int i = 0; i < PluginManager.xorKey.length
							&& i < data.length; i++) {
						data[i] ^= PluginManager.xorKey[i];
					}
				}

				// Parent directories must exist before FileOutputStream opens the file, which
				// replaces any existing content.
				ensureDirectory(fileName);
				FileOutputStream fo = new FileOutputStream(fileName);
				fo.write(data);
				fo.close();
				result = true;
			}
		} catch (Exception e) {
			AmoLog.error("aMo", "保存文件出错" + fileName + ":" + e.getMessage());
		}
		return result;
	}

	/**
	 * 保存文件
	 * 
	 * @param bytes
	 *            Bytes
	 * @param fileName
	 *            文件名
	 * @return boolean
	 */
	public static boolean writeBytesToFile(byte[] bytes, String fileName) {
		boolean result = false;
		try {
			if (!canWriteTo(fileName)) {
				AmoLog.error("aMo", "不允许写入到文件" + fileName);
			} else {
				// Works on a copy, so the XOR step leaves the caller's array unchanged.
				byte[] data = new byte[bytes.length];
				System.arraycopy(bytes, 0, data, 0, data.length);
				String tmpName = PluginManager.getFileName(fileName);
				if (tmpName.toUpperCase().startsWith("AMO01")) {
					for (int i = 0; i < PluginManager.xorKey.length
							&& i < data.length; i++) {
						// Same AMO01 transform as writeFile, reading from the original bytes into
						// the copy.
						data[i] = (byte) (bytes[i] ^ PluginManager.xorKey[i]);
					}
				}

				ensureDirectory(fileName);
				FileOutputStream fo = new FileOutputStream(fileName);
				fo.write(data);
				fo.close();
				System.gc();
				result = true;
			}
		} catch (Exception e) {
			AmoLog.error("aMo", "保存文件出错" + fileName + ":" + e.getMessage());
		}
		return result;
	}

	/**
	 * MD5加密
	 * 
	 * @param source
	 *            byte[]
	 * @return byte[]
	 */
	public static byte[] md5(byte[] source) {
		// Returns the 16-byte digest, or null with the error logged if digesting fails.
		byte[] result = null;
		try {
			MessageDigest mdInst = MessageDigest.getInstance("MD5");

			mdInst.reset();
			mdInst.update(source);

			result = mdInst.digest();

		} catch (Exception e) {
			AmoLog.error("aMo", "MD5出错" + e.getMessage());
		}
		return result;
	}

	/**
	 * 解析单个资源
	 * 
	 * @param name
	 *            名称
	 * @param isCssInner
	 *            是否在样式配置时解析
	 * @return Drawable
	 */
	public static Drawable parseSingleDrawable(String name, boolean isCssInner) {
		// A null or empty spec gives a transparent ColorDrawable(0) rather than null.
		Drawable img = null;
		if (name == null || name.equals("")) {
			return new ColorDrawable(0);
		} else if (name.startsWith("@css:")) {
			// Refuses an "@css:" reached while already expanding a style, which stops a style's
			// state list from pulling in further styles.
			if (isCssInner) {
				AmoLog.error("aMo", "css样式" + name + "不能重复嵌套");
				return new ColorDrawable(0);
			}
			name = resolveCssStyle(name);
			if (name.equals("")) {
				return new ColorDrawable(0);
			} else if (name.indexOf("|") >= 0) {
				return parseDrawable(name, true);
			}
			// From here the spec counts as style content, which sends "@img:" to loadPluginBitmap
			// below.
			isCssInner = true;
		}
		if (name.startsWith("@color:")) {
			// Strips the seven-character "@color:" prefix, e.g. "@color:#ff00ff00" leaves
			// "#ff00ff00" for parseColor.
			name = name.substring(7);
			int color = parseColor(name);
			img = new ColorDrawable(color);
		} else if (name.startsWith("@file:")) {
			// Strips "@file:" and passes the remaining path to PluginManager.loadImageFile.
			name = name.substring(6);
			img = PluginManager.loadImageFile(name);
		} else if (name.startsWith("@img:")) {
			name = name.substring(5);
			// Style and plugin images come from loadPluginBitmap; other "@img:" names go to
			// loadImage.
			if (isCssInner) {
				img = PluginManager.loadPluginBitmap(name);
			} else {
				img = PluginManager.loadImage(name);
			}
		} else {
			// Unknown prefixes are logged and drawn as transparent rather than failing.
			AmoLog.error("aMo", "未知Drawable类型：" + name);
			img = new ColorDrawable(0);
		}
		return img;
	}

	/**
	 * 获取手机信息
	 * 
	 * @param context
	 *            上下文
	 * @param name
	 *            名称
	 * @return 参数值
	 */
	public static Object getPhoneInfo(Context context, String name) {
		// An exception from the lookup is logged and "" returned; an unknown key yields null
		// instead, since getDeviceInfo returns null then.
		Object result = "";
		try {
			result = getDeviceInfo(context, name);
		} catch (Exception ex) {
			AmoLog.error("aMo", "getPhoneInfo " + name + "error:"
					+ ex.getMessage());
		}
		return result;
	}

	/**
	 * 读JsonObject
	 * 
	 * @param reader
	 *            JsonReader
	 * @throws IOException
	 */
	private static Object readJsonObject(JsonReader reader) throws IOException {
		JsonToken tmpToken;
		// Builds a ScriptObject by the same value rules as readJsonArray: numbers as doubles, date
		// and ByteArray strings converted, nested containers read recursively.
		ScriptObject result = new ScriptObject(ScriptObject.PROTOTYPE);
		reader.beginObject();
		while (reader.hasNext()) {
			// The member name is read before peeking at its value token.
			String key = reader.nextName();
			tmpToken = reader.peek();
			if (tmpToken == JsonToken.BEGIN_ARRAY) {
				result.put(key, readJsonArray(reader));
			} else if (tmpToken == JsonToken.BEGIN_OBJECT) {
				result.put(key, readJsonObject(reader));
			} else if (tmpToken == JsonToken.BOOLEAN) {
				result.put(key, reader.nextBoolean());
			} else if (tmpToken == JsonToken.NULL) {
				reader.nextNull();
				// A JSON null is stored as a null value under its key.
				result.put(key, null);
			} else if (tmpToken == JsonToken.NUMBER) {
				result.put(key, reader.nextDouble());
			} else if (tmpToken == JsonToken.STRING) {
				String tmp = reader.nextString();
				if (tmp.startsWith("/Date(") && tmp.endsWith(")/")) {
					tmp = tmp.substring(6, tmp.length() - 2);
					DateValue dt = parseJsonDate(tmp);
					result.put(key, dt);
				} else if (tmp.startsWith("new Date(") && tmp.endsWith(")")) {
					tmp = tmp.substring(9, tmp.length() - 1);
					DateValue dt = parseJsonDate(tmp);
					result.put(key, dt);
				} else if (tmp.startsWith("new ByteArray('") && tmp.endsWith("')")) {
					tmp = tmp.substring(15, tmp.length() - 2);
					byte[] btSrc = null;
					try {
						btSrc = Base64Util.decode(tmp);
					} catch (Exception e) {
						AmoLog.error("aMo", "script非Base64数据");
					}
					result.put(key, new ByteContent(btSrc));
				} else {
					result.put(key, tmp);
				}
			}
		}
		reader.endObject();
		return result;
	}

	/**
	 * 讀sdcard路径
	 * 
	 * @return sdcard路径
	 */
	public static String getSdcardPath() {
		// Guarantees a trailing "/", so callers can append a file name directly.
		String result = Environment.getExternalStorageDirectory().getPath();
		if (!result.endsWith("/")) {
			result += "/";
		}
		return result;
	}

	/**
	 * 获取APK签名
	 * 
	 * @param context
	 *            上下文
	 * @return 签名
	 */
	public static String getApkSignature(Context context) {
		// Returned when the package has no signatures or the lookup fails.
		final String sigStr = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] sigs = info.signatures;
			if (sigs != null && sigs.length > 0) {
				// Only the first signature is hashed.
				byte[] md5 = md5(sigs[0].toByteArray());
				String tmp = "";
				// Each digest byte becomes two upper-case hex digits joined by colons, e.g. bytes
				// 0x0a and 0xff give "0A:FF"; a full MD5 gives 16 pairs.
				for (int i = 0; i < md5.length; i++) {
					String b = Integer.toHexString(0xFF & md5[i]);
					if (b.length() < 2) {
						b = "0" + b;
					}
					if (i > 0) {
						tmp += ":" + b;
					} else {
						tmp += b;
					}
				}
				return tmp.toUpperCase();
			}
		} catch (Exception e) {
			AmoLog.error("aMo", "getApkSign出错" + e.getMessage());
		}
		return sigStr;
	}

	/**
	 * byte转Hex
	 * 
	 * @param btData
	 *            byte[]
	 * @return String
	 */
	public static String bytesToHex(byte[] btData) {
		StringBuilder sb = new StringBuilder();
		for (byte b : btData) {
			// Values 0 to 15 would print as one digit, so a zero is added; negative bytes already
			// give two digits through b & 0xFF. For example {5, -1} gives "05FF".
			if (b >= 0 && b <= 15) {
				sb.append("0");
			}

			sb.append(Integer.toHexString(b & 0xFF).toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * 转化坐标、尺寸配置
	 * 
	 * @param position
	 *            配置
	 * @return 内容
	 */
	public static int[] parseIntArray(String position) {
		// Four ints are returned in every case.
		int[] result = new int[4];
		// A single number fills all four slots, e.g. "5" gives [5,5,5,5]; text that is not a
		// number gives four zeros.
		if (position.indexOf(",") < 0) {
			int tmp = 0;
			try {
				tmp = Integer.parseInt(position);
			} catch (Exception e) {
			}

			for (int i = 0; i < 4; i++) {
				result[i] = tmp;
			}
		} else {
			// A comma list fills slots in order and pads with 0, e.g. "1,2" gives [1,2,0,0];
			// entries past the fourth are ignored, and an entry that fails to parse, including one
			// with spaces such as " 2", leaves 0, so "1,x,3" gives [1,0,3,0].
			String[] array = position.split(",");
			for (int i = 0; i < 4; i++) {
				if (i >= array.length) {
					result[i] = 0;
				} else {
					try {
						result[i] = Integer.parseInt(array[i]);
					} catch (Exception ex) {
					}
				}
			}
		}
		return result;
	}

	/**
	 * 解析Gravity
	 * 
	 * @param gravity
	 *            Gravity
	 * @return Gravity
	 */
	public static int parseGravity(String gravity) {
		// Null or empty input keeps CENTER; other input starts from 0, so an unrecognised value
		// gives no gravity bits.
		int result = Gravity.CENTER;
		if (gravity == null || gravity.equals("")) {
		} else {
			gravity = gravity.toUpperCase();
			result = 0;
			// The five single words center the other axis, e.g. "LEFT" gives LEFT |
			// CENTER_VERTICAL.
			if ("CENTER".equals(gravity)) {
				result = Gravity.CENTER;
			} else if ("LEFT".equals(gravity)) {
				result = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			} else if ("RIGHT".equals(gravity)) {
				result = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			} else if ("TOP".equals(gravity)) {
				result = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			} else if ("BOTTOM".equals(gravity)) {
				result = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			} else {
				// Combined values are matched by substring after upper-casing: the horizontal part
				// comes from LEFT, RIGHT or a leading CENTER, and the vertical part from TOP,
				// BOTTOM or a trailing CENTER. For example "left_top" gives LEFT | TOP and
				// "center_bottom" gives CENTER_HORIZONTAL | BOTTOM.
				if (gravity.indexOf("LEFT") >= 0) {
					result = Gravity.LEFT;
				} else if (gravity.indexOf("RIGHT") >= 0) {
					result = Gravity.RIGHT;
				} else if (gravity.startsWith("CENTER")) {
					result = Gravity.CENTER_HORIZONTAL;
				}
				if (gravity.indexOf("TOP") >= 0) {
					result |= Gravity.TOP;
				} else if (gravity.indexOf("BOTTOM") >= 0) {
					result |= Gravity.BOTTOM;
				} else if (gravity.endsWith("CENTER")) {
					result |= Gravity.CENTER_VERTICAL;
				}
			}
		}
		return result;
	}

	/**
	 * WIFI是否已联接
	 * 
	 * @param context
	 *            上下文
	 * @return boolean
	 */
	public static boolean isWifiConnected(Context context) {
		// Reports the Wi-Fi network's state only; other connections do not count.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ni.isConnected();
	}

	/**
	 * 是否有权限
	 * 
	 * @param context
	 *            上下文
	 * @param permission
	 *            权限
	 * @return boolean
	 */
	public static boolean hasPermission(Context context, String permission) {
		// Checks the permissions the manifest requests, not whether they were granted at run time;
		// a null permission or unreadable package info gives false.
		boolean result = false;
		String[] permissions = null;
		if (permission != null && (permissions = getRequestedPermissions(context)) != null) {
			for (String tmp : permissions) {
				if (permission.equals(tmp)) {
					return true;
				}
			}
		}
		return result;
	}

	/**
	 * 读取设备信息
	 * 
	 * @param context
	 *            上下文
	 * @param key
	 *            参数
	 * @return 值
	 */
	private static Object getDeviceInfo(Context context, String key) {
		Object result = null;
		// Keys are matched case-insensitively; a key matching no branch leaves result null.
		if (key.equalsIgnoreCase("phoneOS")) {
			result = "android";
		} else if (key.equalsIgnoreCase("Product")) {
			result = Build.PRODUCT;
		} else if (key.equalsIgnoreCase("TAGS")) {
			result = Build.TAGS;
		} else if (key.equalsIgnoreCase("MODEL")) {
			result = Build.MODEL;
		} else if (key.equalsIgnoreCase("SDK")) {
			// Build.VERSION.SDK is the API level as a string.
			result = Build.VERSION.SDK;
		} else if (key.equalsIgnoreCase("VERSION.RELEASE")) {
			result = "android " + Build.VERSION.RELEASE;
		} else if (key.equalsIgnoreCase("DEVICE")) {
			result = Build.DEVICE;
		} else if (key.equalsIgnoreCase("DISPLAY")) {
			result = Build.DISPLAY;
		} else if (key.equalsIgnoreCase("BRAND")) {
			result = Build.BRAND;
		} else if (key.equalsIgnoreCase("BOARD")) {
			result = Build.BOARD;
		} else if (key.equalsIgnoreCase("FINGERPRINT")) {
			result = Build.FINGERPRINT;
		} else if (key.equalsIgnoreCase("ID")) {
			result = Build.ID;
		} else if (key.equalsIgnoreCase("USER")) {
			result = Build.USER;
		} else if (key.equalsIgnoreCase("DisplayMetrics")) {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			// Only high and medium densities are named; any other density, including higher ones,
			// reports "low".
			String density = dm.densityDpi == DisplayMetrics.DENSITY_HIGH ? "high"
					: (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM ? "medium" : "low");
			// Pixel sizes are multiplied by the density factor, e.g. 480 x 800 at density 1.5
			// gives "high(720*1200)".
			result = density + "(" + Math.round(dm.widthPixels * dm.density)
					+ "*" + Math.round(dm.heightPixels * dm.density) + ")";
		} else if (key.equalsIgnoreCase("IMEI")) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A null device ID becomes "".
			result = telephonyManager.getDeviceId();
			if (result == null) {
				result = "";
			}
		} else if (key.equalsIgnoreCase("IMSI")) {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null) {
				result = "";
			} else {
				result = telephonyManager.getSubscriberId();
				if (result == null) {
					result = "";
				}
			}
		} else if (key.equalsIgnoreCase("PhoneNumber")) {
			result = getPhoneNumber(context);
		} else if (key.equalsIgnoreCase("PackageName")) {
			result = context.getPackageName();
		} else if (key.equalsIgnoreCase("isOMS")) {
			result = PluginManager.ophoneEnabled;
		} else if (key.equalsIgnoreCase("PackageVer")) {
			result = "";
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				result = packageInfo.versionName;
			} catch (Exception ex) {
				AmoLog.error("aMo", "读取PackageInfo出错" + ex.getMessage());
			}
		} else if (key.equalsIgnoreCase("AppName")) {
			result = "";
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo packageInfo = pm
						.getPackageInfo(context.getPackageName(), 0);
				// loadLabel gives a CharSequence, so this key can return a non-String value.
				result = packageInfo.applicationInfo.loadLabel(pm);
			} catch (Exception ex) {
				AmoLog.error("aMo", "读取PackageInfo出错" + ex.getMessage());
			}
		} else if (key.equalsIgnoreCase("Apps")) {
			// Stays null if the launcher query throws.
			result = null;
			try {
				PackageManager pm = context.getPackageManager();
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				List<ResolveInfo> list = pm.queryIntentActivities(mainIntent,
						0);
				if (list != null) {
					String pkgName = context.getPackageName();
					JsonArray apps = new JsonArray();
					for (int i = 0; i < list.size(); i++) {
						ResolveInfo ri = list.get(i);
						// Only launcher activities of this app's own package are listed, each as
						// name, packageName and label.
						if (ri.activityInfo.packageName.equals(pkgName)) {
							ScriptObject tmp = new ScriptObject(
									ScriptObject.PROTOTYPE);
							tmp.put("name", ri.activityInfo.name);
							tmp.put("packageName", ri.activityInfo.packageName);
							tmp.put("label", ri.loadLabel(pm).toString());
							// Appending at size() builds a dense array in query order.
							apps.set(apps.size(), tmp);
						}
					}
					result = apps;
				}
			} catch (Exception ex) {
				AmoLog.error("aMo", "读取PackageInfo出错" + ex.getMessage());
			}
		} else if (key.equalsIgnoreCase("pluginVer")) {
			// Reads the saved "LastPluginVer" preference, "" if never stored.
			result = getPreference(context, "LastPluginVer");
		} else if (key.equalsIgnoreCase("pluginBuildingTm")) {
			result = PluginManager.buildingTicks;
		} else if (key.equalsIgnoreCase("pluginBuildingTmStr")) {
			result = PluginManager.buildingTime;
		} else if (key.equalsIgnoreCase("lastBuildingTm")) {
			// This key and "pluginBuildingTmStr" both return PluginManager.buildingTime.
			result = PluginManager.buildingTime;
		} else if (key.equalsIgnoreCase("svcUrl")) {
			result = PluginManager.serviceUrl;
		} else if (key.equalsIgnoreCase("fwVer")) {
			result = "2014.071016";
		}
		return result;
	}

	/**
	 * 获取Mime文件后缀
	 * 
	 * @param mimeType
	 *            Mime
	 * @return Extension
	 */
	public static String getMimeExtension(String mimeType) {
		// Null gives ""; other input is lower-cased and trimmed, and a type not listed below also
		// gives "".
		String result = "";
		if (mimeType == null) {
			result = "";
		} else {
			mimeType = mimeType.toLowerCase().trim();
			// Any image type maps to its subtype, e.g. "image/png" gives ".png" and
			// "image/svg+xml" gives ".svg+xml".
			if (mimeType.indexOf("image/") == 0) {
				result = "." + mimeType.substring(6);
			} else if (mimeType.equals("application/pdf")) {
				result = ".pdf";
			} else if (mimeType.equals("application/vnd.ms-excel")) {
				result = ".xls";
			} else if (mimeType.equals("application/msword")) {
				result = ".doc";
			} else if (mimeType.equals("application/vnd.ms-powerpoint")) {
				result = ".ppt";
			} else if (mimeType
					.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
				result = ".xlsx";
			} else if (mimeType
					.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
				result = ".docx";
			} else if (mimeType
					.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) {
				result = ".pptx";
			} else if (mimeType.equals("application/x-rar-compressed")
					|| mimeType.equals("application/rar")) {
				result = ".rar";
			} else if (mimeType.equals("application/zip")) {
				result = ".zip";
			} else if (mimeType.equals("text/plain")) {
				result = ".txt";
			} else if (mimeType.equals("audio/mpeg")) {
				result = ".mp3";
			} else if (mimeType.equals("video/mpeg")) {
				result = ".mpeg";
			}
		}
		return result;
	}

	public static boolean isMobileDataOn(Context context) {
		// Any data state other than DATA_DISCONNECTED counts as on, so connecting or suspended
		// also return true.
		TelephonyManager manager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getDataState() != TelephonyManager.DATA_DISCONNECTED;
	}

	/**
	 * 转化颜色
	 * 
	 * @param color
	 *            颜色配置
	 * @return 颜色Value
	 */
	public static int parseColor(String color) {
		int result = 0;
		// Hex after "#" is read as a long and cut to int, so eight digits such as "#ff00ff00" keep
		// their full bit pattern though the value exceeds Integer.MAX_VALUE; digits are taken as
		// given, so six digits give a value whose top byte is 0. A bad number is logged and gives
		// 0.
		if (color.startsWith("#")) {
			try {
				result = (int) Long.parseLong(color.substring(1), 16);
			} catch (Exception e) {
				AmoLog.error("aMo", "颜色配置不正确" + color);
			}
		} else {
			// Other text is looked up by name in NamedColors.
			result = NamedColors.getColor(color);
		}
		return result;
	}

	/**
	 * 是否CMWAP模式
	 * 
	 * @param context
	 *            上下文
	 * @return boolean
	 */
	public static boolean isCmwap(Context context) {
		// Without mobile data on, no APN check is made.
		if (!isMobileDataOn(context)) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netWorkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Compares the mobile network's extra info text with "cmwap" exactly, case included; null
		// extra info gives false.
		String extrainfo = netWorkInfo.getExtraInfo();
		if (extrainfo != null && extrainfo != "") {
			return extrainfo.equals("cmwap");
		} else {
			return false;
		}
	}

	/**
	 * 获取颜色值
	 * 
	 * @param color
	 *            颜色配置
	 * @return 颜色Value
	 */
	public static int getColorValue(String color) {
		// A style reference is resolved first; the result must be a "@color:" spec, e.g.
		// "@color:#ff0000ff", or the method returns 0, as it does for a missing style.
		if (color.startsWith("@css:")) {
			color = resolveCssStyle(color);
		}
		if (color.startsWith("@color:")) {
			return parseColor(color.substring(7));
		} else {
			return 0;
		}
	}

	/**
	 * 获取proxy
	 * 
	 * @param _context
	 *            上下文
	 * @return Proxy
	 */
	public static Proxy getProxy(Context _context) {
		
		// On Wi-Fi, no proxy is used and null is returned.
		if (isWifiConnected(_context)) {
			return null;
		}
		// Reads the preferred APN row through NetworkUtils.PREFERRED_APN_URI; a null cursor or an
		// empty proxy column gives null.
		Cursor mCursor = _context.getContentResolver().query(
				NetworkUtils.PREFERRED_APN_URI, null, null, null, null);
		if (mCursor != null) {
			// Only the first row is read; with no rows proxyStr stays null.
			String proxyStr = mCursor.moveToNext() ? mCursor.getString(mCursor.getColumnIndex("proxy")) : null;
			if (proxyStr != null && proxyStr.trim().length() > 0) {
				String portStr = mCursor.getString(mCursor.getColumnIndex("port"));
				
				// A blank or non-numeric port falls back to 80, e.g. "8080" gives 8080 and ""
				// gives 80.
				int port = 80;
				if (portStr == null || portStr.trim().length() == 0) {
					port = 80;
				} else {
					try {
						port = Integer.parseInt(portStr);
					} catch (Exception ex) {
						port = 80;
					}
				}
				
				// InetSocketAddress built from a host name tries to resolve it here.
				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyStr, port));
				
				// The cursor is closed on both return paths.
				mCursor.close();
				return proxy;
			}
			mCursor.close();
		}
		return null;
	}

	/**
	 * 获取分组CallLog
	 * 
	 * @param context
	 *            上下文
	 * @return JsonArray<ScriptObject>
	 */
	public static JsonArray queryCallLogGrouped(Context context) {
		// Builds one record per number lacking a cached name, newest first, with a cnt field
		// counting its calls.
		JsonArray records = new JsonArray();
		String[] cols = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, 
				CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION, 
				CallLog.Calls.NEW
		};
		
		ContentResolver cr = context.getContentResolver();
		// Rows come newest first, so the first row seen for a number is its latest call and
		// becomes the stored record.
		Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, cols, null, null, 
				CallLog.Calls.DATE + " desc");
		
		ScriptObject np;
		String num;
		String name;
		// names marks numbers that have shown a cached contact name; nums maps a number to its
		// record, so later rows raise cnt instead of adding a record.
		Hashtable<String, String> names = new Hashtable<String, String>();
		Hashtable<String, ScriptObject> nums = new Hashtable<String, ScriptObject>();
		
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			num = cursor.getString(0);
			name = cursor.getString(1);
			// Once a row with a cached name has been seen for a number, its remaining older rows
			// are skipped.
			if (names.containsKey(num)) {
				continue;
			} else {
				// Named numbers never get a record; only rows without a cached name are grouped.
				if (name != null) {
					names.put(num, name);
				} else {
					np = nums.get(num);
					if (np == null) {
						np = new ScriptObject(ScriptObject.PROTOTYPE);
						for (int j = 0; j < cols.length; j++) {
							np.put(cursor.getColumnName(j), cursor.getString(j));
						}
						// Trace: three unnamed calls from one number yield one record holding the
						// newest call's columns and cnt 3; if an older row for that number carries
						// a name, rows after it are no longer counted.
						np.put("cnt", 1);
						records.set(records.size(), np);
						nums.put(num, np);
					} else {
						np.put("cnt", np.getNumber("cnt") + 1);
					}
				}
			}
		}
		cursor.close();
		return records;
	}

	/**
	 * 解析css样式
	 * 
	 * @param cssKey
	 *            Key
	 * @return 值
	 */
	public static String resolveCssStyle(String cssKey) {
		// Text not starting with "@css:" is returned unchanged, so callers may pass any spec
		// through it.
		String result = cssKey;
		if (cssKey.startsWith("@css:")) {
			// With no style XML loaded, every style reference resolves to "".
			if (PluginManager.styleXml == null) {
				AmoLog.error("aMo", "未配置样式文件");
				result = "";
			} else {
				cssKey = cssKey.substring(5);
				if (cssKey == "*") {
					AmoLog.error("aMo", "样式名称不正确" + result);
					result = "";
				} else {
					// The style name is used as an XML tag name and the first matching element
					// wins, e.g. "@css:btnBg" reads the value attribute of the first btnBg element
					// in the document.
					NodeList csses = PluginManager.styleXml.getElementsByTagName(cssKey);
					if (csses.getLength() == 0) {
						AmoLog.error("aMo", "未配置样式" + result);
						result = "";
					} else {
						Element css = (Element) csses.item(0);
						// A missing value attribute resolves to "" with the error logged.
						if (!css.hasAttribute("value")) {
							AmoLog.error("aMo", "样式" + cssKey + "未配置value属性");
							result = "";
						} else {
							result = css.getAttribute("value");
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取屏幕缩放比例
	 * 
	 * @param context
	 *            上下文
	 * @return 缩放比例
	 */
	public static float getScreenScale(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		// The scale is the shorter screen side over 320 pixels, e.g. 480 x 800 gives 480 / 320 =
		// 1.5, so rotation does not change it.
		int minWideth = Math.min(dm.widthPixels, dm.heightPixels);
		float scale = minWideth / 320.0f;
		return scale;
	}

	/**
	 * 解析Json
	 * 
	 * @param content
	 *            JSON串
	 * @return 运行时对象
	 */
	public static Object parseJson(String content) {
		Object result = null;
		try {
			JsonReader reader = new JsonReader(new StringReader(content));
			reader.isLenient();
			// The first token picks the reader: an object goes to readJsonObject and anything else
			// to readJsonArray, so a top-level scalar throws on beginArray and the method returns
			// null.
			JsonToken tmpToken = reader.peek();
			if (tmpToken == JsonToken.BEGIN_OBJECT) {
				result = readJsonObject(reader);
			} else {
				result = readJsonArray(reader);
			}
		} catch (Exception e) {
			// Any parse or I/O error is logged and null returned, so callers must expect null.
			AmoLog.error("aMo", "Json2Object Err:" + e.getMessage());
		}
		return result;
	}

	/**
	 * Escape HTML内容
	 * 
	 * @param value
	 *            内字
	 * @return 转义后内字
	 */
	public static String escapeHtml(String value) {
		// "&" is replaced first so the "&" in entities added later is not escaped again; only
		// "\r\n" pairs become "<br/>" and a lone "\n" stays. The patterns hold no regex
		// metacharacters, so replaceAll acts as plain replacement here.
		return value.replaceAll("&", "&amp;").replaceAll("\"", "&quot;")
				.replaceAll("'", "&#39;").replaceAll(">", "&gt;")
				.replaceAll("<", "&lt;").replaceAll("\r\n", "<br/>");
	}

	/** Reverses escapeHtml. */
	public static String unescapeHtml(String value) {
		// Works in reverse order with "&amp;" last, so "&amp;lt;" comes back as "&lt;" and not
		// "<".
		return value.replaceAll("<br/>", "\r\n").replaceAll("&lt;", "<").replaceAll("&gt;", ">")
				.replaceAll("&#39;", "'").replaceAll("&quot;", "\"").replaceAll("&amp;", "&");
	}

	/**
	 * 原样返回内容
	 * 
	 * @param value
	 *            内字
	 * @return 原内字
	 */
	public static String passThrough(String value) {
		return value;
	}

	/**
	 * 对string做Md5
	 * 
	 * @param str
	 *            String
	 * @return String 
	 */
	public static String md5String(String str) {
		// Gives the 32-character upper-case hex MD5 of the UTF-8 bytes, or "" with the error
		// logged when hashing fails.
		String ret = "";
		try {
			ret = bytesToHex(md5(str.getBytes("utf-8")));
		} catch (Exception e) {
			AmoLog.error("aMo", "MD5出错" + e.getMessage());
		}
		return ret;
	}

	/**
	 * 获取手机号码
	 * 
	 * @param context
	 *            上下文
	 * @return 号码
	 */
	private static String getPhoneNumber(Context context) {
		// A null line number or any exception gives "".
		String result = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			result = telephonyManager.getLine1Number();
			if (result == null) {
				result = "";
			}
		} catch (Exception ex) {
			AmoLog.error("aMo", "读取getLine1Number出错" + ex.getMessage());
		}
		return result;
	}

	/**
	 * 删除目录
	 * 
	 * @param fileName
	 *            目录名
	 */
	public static void deleteRecursively(String fileName) {
		// A missing path is ignored; a file is deleted directly; a directory has its contents
		// removed depth first and is then deleted itself, since a non-empty directory cannot be
		// deleted.
		File file = new File(fileName);
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteRecursively(files[i].getAbsolutePath());
					} else {
						files[i].delete();
					}
				}
				file.delete();
			}
		}
	}

	/**
	 * 确保文件所在目录存在
	 * 
	 * @param fileName
	 *            文件名
	 * @return boolean
	 */
	public static boolean ensureDirectory(String fileName) {
		// An existing path returns true without touching the disk.
		boolean result = true;
		File source = new File(fileName);
		if (!source.exists()) {
			// A name ending in "/" is a directory to create in full.
			if (fileName.endsWith("/")) {
				result = createDirectories(fileName);
			} else {
				String tmp = source.getName();
				// The parent is the path minus the last name and one separator, e.g.
				// "/sdcard/a/b.txt" gives "/sdcard/a".
				tmp = fileName.substring(0, fileName.length() - tmp.length()
						- 1);
				File dir = new File(tmp);
				if (!dir.exists()) {
					result = createDirectories(tmp);
				}
			}
		}
		return result;
	}

	/**
	 * 解析Json的Date的Tick
	 * 
	 * @param tick
	 *            Tick
	 * @return DateValue
	 */
	private static DateValue parseJsonDate(String tick) {
		// Parses the text as a long and stores it with setTime; non-numeric text is logged and
		// gives a default DateValue instead of null, so "1000" sets 1000 while "abc" keeps the
		// default.
		DateValue result = null;
		try {
			long loutput = Long.parseLong(tick);
			result = new DateValue(DateValue.DEFAULT);
			result.setTime(loutput);
		} catch (NumberFormatException err) {
			AmoLog.error("aMo", "Json2Object ticks NumberFormatException" + tick);
			result = new DateValue(DateValue.DEFAULT);
		}
		return result;
	}

	/**
	 * 创建文件夹
	 * 
	 * @param fileName
	 *            文件名
	 * @return boolean
	 */
	private static boolean createDirectories(String fileName) {
		// Builds each prefix of the path and creates missing levels one at a time, e.g.
		// "/sdcard/a/b/" splits into "", "sdcard", "a", "b" and checks "/", "/sdcard/",
		// "/sdcard/a/" and "/sdcard/a/b/" in turn; it returns true whatever mkdir reports.
		String[] files = fileName.split("/");
		String tmpPath = "";
		for (int i = 0; i < files.length; i++) {
			tmpPath += files[i] + "/";
			File appData = new File(tmpPath);
			if (!appData.exists()) {
				appData.mkdir();
			}
		}
		return true;
	}

	/**
	 * 获取Request Permissions
	 * 
	 * @param context
	 *            上下文
	 * @return Permissions
	 */
	private static String[] getRequestedPermissions(Context context) {
		PackageManager pm;
		String packageName;
		pm = context.getPackageManager();
		packageName = context.getPackageName();
		String[] result = null;
		// Returns the manifest's requested permissions, or null if the package info cannot be read
		// or lists none.
		try {
			PackageInfo pi = pm.getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS);
			result = pi.requestedPermissions;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 读取插件文件
	 * 
	 * @param key
	 *            KEY
	 * @return byte[]
	 */
	public static byte[] readPluginFile(String key) {
		// Reads the whole file into a buffer sized by available(), XORs AMO01 files with the same
		// key used by writeFile and writeBytesToFile, and returns null with the error logged on
		// failure.
		try {
			FileInputStream is = new FileInputStream(key);
			byte[] result = new byte[is.available()];
			is.read(result);
			is.close();
			
			String tmpName = PluginManager.getFileName(key);
			if (tmpName.toUpperCase().startsWith("AMO01")) {
				for (int i = 0; i < PluginManager.xorKey.length
						&& i < result.length; i++) {
					result[i] ^= PluginManager.xorKey[i];
				}
			}
			return result;
		} catch (Exception e) {
			AmoLog.error("aMo", "读取插件文件" + key + "出错:" + e.getMessage());
		}
		return null;
	}
	
	/**
	 * 是否目录有写权限
	 * 
	 * @param fileName
	 *            文件名
	 * @return boolean
	 */
	public static boolean canWriteTo(String fileName) {
		// Canonical paths resolve "..", "." and symbolic links, so "plugin/appdata/../main.js" is
		// judged as "plugin/main.js".
		String target = canonicalPath(fileName);
		// getCanonicalPath drops a trailing slash, so one is put back for directory names; this
		// lets the plugin directory itself be caught by the prefix test.
		if (fileName.endsWith("/")) {
			target += File.separator;
		}
		// The trailing separator makes the prefix test match whole directory names, so a sibling
		// such as "pluginx" is not treated as inside "plugin".
		String pluginDir = canonicalPath(PluginManager.rootPath + "plugin")
				+ File.separator;
		String appDataDir = canonicalPath(PluginManager.rootPath
				+ "plugin/appdata") + File.separator;
		// Writes are allowed anywhere outside rootPath + "plugin", and inside it only under
		// "plugin/appdata"; e.g. with rootPath "/data/r/", "/data/r/plugin/appdata/a.txt" and
		// "/data/r/x.txt" pass while "/data/r/plugin/main.js" fails.
		return !target.startsWith(pluginDir) || target.startsWith(appDataDir);
	}

	/**
	 * 获取规范化路径
	 * 
	 * @param path
	 *            路径
	 * @return 规范化路径
	 */
	private static String canonicalPath(String path) {
		// Falls back to the absolute path, which keeps links and ".." unresolved, when
		// canonicalisation throws.
		File file = new File(path);
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

}
