/*
 * Gives scripts access to device facts, files, contacts, phone and SMS actions, vibration, network
 * state and call logs. Each script name in the table maps to a numeric event id. dispatch reads
 * arguments from params at paramsIndex + 2 onward, writes any result back at paramsIndex, and
 * passes unknown ids to the base class. Private helpers do the directory work and the
 * single-contact lookup, and getContactInfo and dispatch depend on the stored context.
 */
package com.pelvitix.bridge;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.SmsManager;

import com.pelvitix.PluginManager;
import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.ByteContent;
import com.pelvitix.script.DateValue;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

import java.io.File;

public final class SystemApi extends ScriptObject{
	/**
	 * Entries with -1 are read as properties. dispatch answers their assignment ids, one above
	 * each getter, by doing nothing.
	 */
	static final ScriptObject methodTable = new ScriptObject(PROTOTYPE)
		.defineMethod("OS", new EventTarget(309, -1))
		.defineMethod("DisplayWidth", new EventTarget(311, -1))
		.defineMethod("DisplayHeight", new EventTarget(313, -1))
		.defineMethod("DisplayScale", new EventTarget(315, -1))
		.defineMethod("getDirs", new EventTarget(300, 1))
		.defineMethod("getFiles", new EventTarget(301, 2))
		.defineMethod("getSysDir", new EventTarget(302, 1))
		.defineMethod("fileExists", new EventTarget(303, 1))
		.defineMethod("getFileAttrib", new EventTarget(307, 1))
		.defineMethod("fileRename", new EventTarget(304, 2))
		.defineMethod("fileDel", new EventTarget(305, 2))
		.defineMethod("makeDir", new EventTarget(306, 1))
		.defineMethod("readFile", new EventTarget(320, 1))
		.defineMethod("writeFile", new EventTarget(321, 2))
		.defineMethod("isReadyExternalStorage", new EventTarget(308, 1))
		.defineMethod("getContacts", new EventTarget(401, 1))
		.defineMethod("getContactInfo", new EventTarget(402, 1))
		.defineMethod("sendSms", new EventTarget(350, 2))
		.defineMethod("sendTo", new EventTarget(351, 1))
		.defineMethod("call", new EventTarget(352, 1))
		.defineMethod("dail", new EventTarget(353, 1))
		.defineMethod("vibrate", new EventTarget(103, 1))
		.defineMethod("isWifiConnected", new EventTarget(501, 0))
		.defineMethod("isDataConnected", new EventTarget(502, 0))
		.defineMethod("readCallLog", new EventTarget(510, 3))
		.defineMethod("readUnknownCallLog", new EventTarget(511, 3));
	public SystemApi(Context context) {
		super(methodTable);
		this.context = context;
	}

	@Override
	public final void dispatch(int eventId, JsonArray params, int paramsIndex, int argc){
		switch(eventId){
		case 308: // isReadyExternalStorage
			params.set(paramsIndex, AmoUtils.isExternalStorageMounted());
			break;
		case 309: // OS
			params.set(paramsIndex, "android");
			break;
		// 310 pairs with OS, and 312, 314 and 316 pair with the three display getters.
		case 310:
		case 312:
		case 314:
		case 316:
			// display properties are read-only; assignments are ignored
			break;
		case 311: // DisplayWidth
			params.set(paramsIndex, PluginManager.screenMinSize);
			break;
		case 313: // DisplayHeight
			params.set(paramsIndex, PluginManager.screenMaxSize);
			break;
		case 315: // DisplayScale
			params.set(paramsIndex, PluginManager.screenScale);
			break;
		case 300:{ // getDirs
			String path = params.getString(paramsIndex + 2);
			JsonArray result = listDirs(path);
			params.set(paramsIndex, result);
			break;
		}
	case 301:{ // getFiles
		String folder = params.getString(paramsIndex + 2);
		Object extValue = params.getAt(paramsIndex + 3);
		// Only a String extension argument is used. Any other value becomes the empty string,
		// which listFilesByExt treats as matching every file.
		String extensions = extValue instanceof String ? BridgeValues.asString(extValue) : "";
		JsonArray files = listFilesByExt(folder, extensions);
		params.set(paramsIndex, files);
		break;
	}
	case 302:{ // getSysDir
		String type = params.getString(paramsIndex + 2);
		String path = null;
		// The type is compared ignoring case. "app" gives the app's private files directory and
		// "External" the external storage root, each with a trailing slash. Any other type returns
		// null.
		if (!type.equalsIgnoreCase("app")) {
			if (type.equalsIgnoreCase("External"))
				path = Environment.getExternalStorageDirectory().getPath() + "/";
		} else
			path = context.getFilesDir().getPath() + "/";
		params.set(paramsIndex, path);
		break;
	}
	case 303:{ // fileExists
		String path = params.getString(paramsIndex + 2);
		File theFile = new File(path);
		boolean exists = theFile.exists();
		params.set(paramsIndex, exists);
		break;
	}
	case 304:{ // fileRename
		String oldFile = params.getString(paramsIndex + 2);
		String newFile = params.getString(paramsIndex + 3);
		boolean result = renameFile(oldFile, newFile);
		params.set(paramsIndex, result);
		break;
	}
	case 305:{ // fileDel
		// 删除文件及目录
		boolean bRet = true;
		String path = params.getString(paramsIndex + 2);
		File file = new File(path);
		// A regular file is deleted directly. Anything else, including a missing path, is first
		// emptied by deleteRecursive and then deleted, so the result reflects only that final
		// delete.
		if (file.isFile()) {
			bRet = file.delete();
		} else {
			deleteRecursive(file);
			bRet = file.delete();
		}
		params.set(paramsIndex, bRet);
		break;
	}
	case 306:{ // makeDir
		String path = params.getString(paramsIndex + 2);
		boolean result = makeDirs(path);
		params.set(paramsIndex, result);
		break;
	}
	case 307:{ // getFileAttrib
		String path = params.getString(paramsIndex + 2);

		File theFile = new File(path);

		// A missing path returns null instead of an attribute object.
		if (theFile.exists()) {
			ScriptObject attrs = new ScriptObject(PROTOTYPE);
			attrs.put("length", theFile.length());
			attrs.put("name", theFile.getName());
			attrs.put("path", theFile.getPath());
			// File.lastModified gives 0 when the time cannot be read, so the date is then the
			// epoch.
			DateValue date = new DateValue(DateValue.DEFAULT);
			date.setTime(theFile.lastModified());
			attrs.put("lastModified", date);
			attrs.put("canRead", theFile.canRead());
			attrs.put("canWrite", theFile.canWrite());
			attrs.put("isHidden", theFile.isHidden());
			attrs.put("isDir", theFile.isDirectory());
			params.set(paramsIndex, attrs);
		}
		else {
			params.set(paramsIndex, null);
		}
		break;
	}
	case 320:{ // readFile
		String path = params.getString(paramsIndex + 2);
		byte[] bytes = AmoUtils.readPluginFile(path);
		// A null from readPluginFile is returned as null. Otherwise the bytes are wrapped as
		// ByteContent, which writeFile accepts back.
		if(bytes == null){
			params.set(paramsIndex, null);
		}else{
			ByteContent content = new ByteContent(bytes);
			params.set(paramsIndex, content);
		}
		break;
	}
	case 321:{ // writeFile
		String path = params.getString(paramsIndex + 2);
		Object oData = params.getAt(paramsIndex + 3);
		// Text and binary data go through different helpers, and both report success as a boolean.
		if (oData instanceof String) {
			boolean success = AmoUtils.writeFile((String)oData, path);
			params.set(paramsIndex, success);
		} else if(oData instanceof ByteContent){
			boolean success = AmoUtils.writeBytesToFile(((ByteContent)oData).getBytes(), path);
			params.set(paramsIndex, success);
		} else {
			AmoLog.error("aMo", "保存文件失败，未知数据类型");
			// 脚本传入了不支持的数据类型，返回false
			params.set(paramsIndex, false);
		}
		break;
	}
	
	case 350:{ // sendSms
		//Android短信直接发送
		String number = params.getString(paramsIndex + 2);
		String text = params.getString(paramsIndex + 3);

		SmsManager smsManager = SmsManager.getDefault();
		// The sent-status intent wraps an empty Intent and no delivery intent is given. Nothing is
		// written to params, so the script gets no result.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
		smsManager.sendTextMessage(number, null, text, pi, null);

		break;
	}
	case 351:{ // sendTo
		String address = params.getString(paramsIndex + 2);
		String body = params.getString(paramsIndex + 3);
		// Unlike sendSms, this opens a messaging activity with the address and body filled in
		// rather than sending directly.
		Uri smsToUri = Uri.parse("smsto:" + address);
		Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
		smsIntent.putExtra("sms_body", body);
		context.startActivity(smsIntent);
		break;
	}
	case 352:{ // call
		String number = params.getString(paramsIndex + 2);
		// ACTION_CALL places the call immediately, while dail uses ACTION_DIAL, which only opens
		// the dialer with the number.
		Intent phoneIntent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + number));
		context.startActivity(phoneIntent);
		break;
	}
	case 353:{ // dail
		String number = params.getString(paramsIndex + 2);
		Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + number));
		context.startActivity(intent);
		break;
	}
	case 401:{ // getContacts
		// 需要有一个参数，而且是{} 。
		// 比如：getContacts({});
		Object oQuery = params.getAt(paramsIndex + 2);
		// A non-object argument shows a toast and returns null without querying.
		if (!(oQuery instanceof ScriptObject)) {
			AmoUtils.showToast(context, "getContacts参数必须为对象", false);
			params.set(paramsIndex, null);
			break;
		}

		try {
			ScriptObject whereObj = (ScriptObject)oQuery;
			// "phone" lists phone rows, and any other query value lists contacts with only id and
			// name.
			String getType = whereObj.getString("query");
			if (getType.equals("phone")) {
				String filter = whereObj.getString("where");
				Boolean grouped = whereObj.getBoolean("grouped");
				// An empty where string becomes null so no selection is applied. Any other string
				// is passed unchanged as the SQL selection.
				filter = "".equals(filter) ? null : filter;
				JsonArray contacts = new JsonArray();

				String[] PHONES_PROJECTION = new String[]{
					Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER,Phone.TYPE
				};

				// Sorting by name and then contact id keeps each contact's numbers adjacent, which
				// grouped mode relies on because it opens a new group whenever the id changes.
				Cursor phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI,PHONES_PROJECTION, filter, null, "display_name  COLLATE LOCALIZED ASC,contact_id");

				if (phoneCursor != null) {
					int groupId = -1;
					JsonArray phones = new JsonArray();

					while (phoneCursor.moveToNext()) {
						int contactId = phoneCursor.getInt(0);
						if (grouped) {
							// For rows with ids 7, 7 and 3, this gives two groups: id 7 with two
							// phones and id 3 with one. phones is replaced with the new group's
							// list, so the rows that follow go into that group.
							if (contactId != groupId) {
								ScriptObject group = new ScriptObject(PROTOTYPE);
								phones = new JsonArray();
								groupId = contactId;
								
								// 联系人ID
								group.put("id", contactId);
								// 获取联系人名称
								group.put("name", phoneCursor.getString(1));
								// 联系人多个电话
								group.put("phones", phones);
								contacts.set(contacts.size(), group);
							}

							ScriptObject phone = new ScriptObject(PROTOTYPE);
							// 电话号码
							phone.put("phone", phoneCursor.getString(2));
							// 电话类型
							phone.put("phoneType",
									context.getString(Phone.getTypeLabelResource(phoneCursor.getInt(3))));
							phones.set(phones.size(), phone);
						} else {
							// Ungrouped mode gives one flat object per phone row, so a contact
							// with two numbers appears twice.
							ScriptObject contact = new ScriptObject(PROTOTYPE);

							// 联系人ID
							contact.put("id", contactId);
							// 获取联系人名称
							contact.put("name", phoneCursor.getString(1));
							// 电话号码
							contact.put("phone", phoneCursor.getString(2));
							// 电话类型
							contact.put("phoneType",
									context.getString(Phone.getTypeLabelResource(phoneCursor.getInt(3))));

							contacts.set(contacts.size(), contact);
						}
					}
					phoneCursor.close();
				}

				params.set(paramsIndex, contacts);
			} else {
				// This queries the contacts table itself, so contacts without any phone number are
				// listed too.
				String filter = whereObj.getString("where");
				filter = "".equals(filter) ? null : filter;
				JsonArray contacts = new JsonArray();
				String[] PHONES_PROJECTION = new String[]{
					Contacts._ID, Contacts.DISPLAY_NAME
				};
				Cursor phoneCursor = context.getContentResolver().query(Contacts.CONTENT_URI,PHONES_PROJECTION,filter, null, "display_name  COLLATE LOCALIZED ASC");
				if (phoneCursor != null) {
					while (phoneCursor.moveToNext()) {
						int contactId = phoneCursor.getInt(0);
						ScriptObject contact = new ScriptObject(PROTOTYPE);
						contact.put("id", contactId);
						contact.put("name", phoneCursor.getString(1));
						contacts.set(contacts.size(), contact);
					}
					phoneCursor.close();
				}
				params.set(paramsIndex, contacts);
			}
		} catch(Exception e){
			// Any exception from reading the arguments or running the queries shows a toast, logs
			// the message and returns null.
			AmoUtils.showToast(context, "getContacts出错", false);
			AmoLog.error("aMo", "getContacts出错"+e.getMessage());
			params.set(paramsIndex, null);
		}
		break;
	}
	case 402:{ // getContactInfo
		try{
			int id = params.getInt(paramsIndex + 2);
			// getContactInfo returns null when no contact has this id.
			Object people = getContactInfo(id);
			params.set(paramsIndex, people);
		} catch(Exception e){
			AmoUtils.showToast(context, "getContactInfo出错", false);
			AmoLog.error("aMo", "getContactInfo出错"+e.getMessage());
			params.set(paramsIndex, null);
		}
		break;
	}
	case 103:{ // vibrate
		int duration = params.getInt(paramsIndex + 2);
		// The pattern is a zero delay followed by duration milliseconds of vibration. Repeat index
		// -1 plays it once.
		long[] pattern = { 0, duration};
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, -1);
		break;
	}
	case 501:{ // isWifiConnected
		boolean ret = AmoUtils.isWifiConnected(context);
		params.set(paramsIndex, ret);
		break;
	}
	case 502:{ // isDataConnected
		boolean ret = AmoUtils.isMobileDataOn(context);
		params.set(paramsIndex, ret);
		break;
	}
	case 510:{ // readCallLog
		String callType = null;
		Object oCallType = params.getAt(paramsIndex + 2);
		// An empty or non-string value is passed to queryCallLog as null, and the same applies to
		// timeSpec below.
		if(oCallType instanceof String && !oCallType.equals(""))
			callType = (String)oCallType;

		String timeSpec = null;
		Object oTimeSpec = params.getAt(paramsIndex + 3);
		if(oTimeSpec instanceof String && !oTimeSpec.equals(""))
			timeSpec = (String)oTimeSpec;

		String[] numspec = null;
		Object oNumSpecs = params.getAt(paramsIndex + 4);
		// Only an array is accepted for the numbers, and each element is read as a string.
		// Anything else leaves numspec null.
		if(oNumSpecs instanceof JsonArray){
			JsonArray aNumSpecs = (JsonArray)oNumSpecs;
			numspec = new String[aNumSpecs.size()];
			for(int i = 0; i < numspec.length; i++){
				numspec[i] = aNumSpecs.getString(i);
			}
		}
		JsonArray list = AmoUtils.queryCallLog(context, callType, timeSpec, numspec);
		params.set(paramsIndex, list);
		break;
	}
	case 511:{ // readUnknownCallLog
		JsonArray list = AmoUtils.queryCallLogGrouped(context);
		params.set(paramsIndex, list);
		break;
	}
	default:
		super.dispatch(eventId, params, paramsIndex, argc);
	}
	}
	
	// 提取联系人姓名和电话函数
	private Object getContactInfo(int contactId) {
		// Returns null when the contact cursor is null or empty. Otherwise it returns an object
		// with id, name and a phones array built by a second query on the phone table.
		Object people = null;
		
		// 读取姓名
		String[] PEOPLES_PROJECTION = new String[]{
				Contacts.DISPLAY_NAME
		};
		// The selection concatenates an int, so only a number reaches the query. With a null
		// projection all columns come back, and the name is then found by column name.
		Cursor contactCursor = context.getContentResolver().query(Contacts.CONTENT_URI,null, "_id="+contactId, null, "display_name  COLLATE LOCALIZED ASC");
		if(contactCursor != null && contactCursor.moveToFirst()) {
			// 创建联系人记录数据
			people = new ScriptObject(PROTOTYPE);
			// 联系人ID
			((ScriptObject)people).put("id", contactId);
			// 获取联系人名称
			String contactName = contactCursor.getString(contactCursor.getColumnIndexOrThrow(PEOPLES_PROJECTION[0]));
			((ScriptObject)people).put("name", contactName);
			// The contact cursor is closed before the phone query opens. The else branch below
			// closes it when it had no row.
			contactCursor.close();

			// 读取电话
			String[] PHONES_PROJECTION = new String[]{
				Phone.NUMBER,
				Phone.TYPE
			};
			Cursor phoneCursor = context.getContentResolver().query(Phone.CONTENT_URI,PHONES_PROJECTION,
					Phone.CONTACT_ID + " = " + contactId, null, null);
			// 读取联系人的电话
			int phoneIdx = 0;
			JsonArray phones = new JsonArray();
			while (phoneCursor.moveToNext()) {
				ScriptObject contact = new ScriptObject(PROTOTYPE);
				contact.put("phone", phoneCursor.getString(0));
				contact.put("phoneType",
						context.getString(Phone.getTypeLabelResource(phoneCursor.getInt(1))));
				// phoneIdx appends each number in cursor order, starting at index 0.
				phones.set(phoneIdx++, contact);
			}
			phoneCursor.close();
			((ScriptObject)people).put("phones", phones);
		}
		else if (contactCursor != null)
			contactCursor.close();
		return people;
	}

	private static boolean makeDirs(String path) {
		boolean result = false;

		try {
			// The path is rebuilt one segment at a time and each prefix is checked. For example,
			// "/sdcard/x" splits into "", "sdcard" and "x", giving "/", "//sdcard" and
			// "//sdcard/x", and File collapses the doubled slash. A relative path is therefore
			// rooted at "/".
			String[] temps = path.split("/");
			path = "";
			for (int c = 0; c < temps.length; c++) {
				path = path + "/" + temps[c];
				File folder = new File(path);
				// A missing level is created with mkdir, and a failure returns false at once.
				// Levels created before the failure stay in place.
				if (!folder.exists()) {
					if (!folder.mkdir()) return false;
				}
				else if (!folder.isDirectory())
				{
					AmoLog.error("aMo", "创建目录失败,已存在文件:" + path);
					return false;
				}
			}
			// This is reached only after every level exists as a directory.
			result = true;
		} catch (Exception e) {
			AmoLog.error("aMo", "创建文件夹出错:" + e.getMessage());
		}

		return result;
	}

	private static JsonArray listDirs(String folderName) {
		JsonArray paths = null;
		try {
			paths = new JsonArray();
			File folder = new File(folderName);
			// listFiles gives null for a missing path or a non-directory, so reading its length
			// throws and the catch returns null. An empty directory gives an empty array of names.
			File[] files = folder.listFiles();

			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					paths.set(paths.size(), files[i].getName());
				}
			}
		} catch (Exception e) {
			AmoLog.error("aMo", "读取目录列表出错:" + AmoLog.formatException(e));
			return null;
		}

		return paths;
	}

	private static JsonArray listFilesByExt(String folderName, String extName) {
		JsonArray paths = null;
		try {
			if(extName == null)
				extName = "";
			// Filters are lowercased and split on "|", and a name matches when its lowercase form
			// ends with any piece. For example, "jpg|.png" accepts "photo.JPG" and "b.png".
			String[] filters = (extName.toLowerCase()).split("\\|");
			paths = new JsonArray();
			File folder = new File(folderName);
			File[] files = folder.listFiles();
			for (int i = 0; i < files.length; i++) {
				if(files[i].isFile()){
					String fileName = files[i].getName();
					// Empty or "*" lists every regular file. Subdirectories are never listed.
					if (!"".equals(extName) && !"*".equals(extName)) {
						fileName = fileName.toLowerCase();
						for (int j = 0; j < filters.length; j++) {
							if (fileName.endsWith(filters[j])) {
								paths.set(paths.size(), files[i].getName());
								// Stopping at the first match keeps a name from being added once
								// per matching filter.
								break;
							}
						}
					} else {
						paths.set(paths.size(), files[i].getName());
					}
				}
			}
		} catch (Exception e) {
			AmoLog.error("aMo", "读取文件列表出错:" + AmoLog.formatException(e));
			return null;
		}

		return paths;
	}
	
	private static boolean renameFile(String oldName, String newName) {
		boolean result = false;
		try {
			File file = new File(oldName);
			// renameTo reports failure by returning false, so the catch only handles exceptions
			// such as a null name.
			result = file.renameTo(new File(newName));
		} catch (Exception err) {
			AmoLog.error("aMo", "文件重命名出错:" + err.getMessage());
		}
		return result;
	}
	
	private void deleteRecursive(File file) {
		// Empties a directory depth-first, clearing each subdirectory before deleting it. The top
		// directory is left for the caller, and failed deletes are ignored.
		File[] fileList = file.listFiles();
		// null means a regular file, a missing path or an unreadable directory, so there is
		// nothing to remove.
		if (fileList == null) return;
		for (File f : fileList) {
			if (f.isDirectory()) {
				deleteRecursive(f);
				f.delete();
			} else {
				f.delete();
			}
		}
	}
	
	Context context;
}
