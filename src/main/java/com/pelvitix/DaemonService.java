/*
 * Runs plugin service scripts in the background with no UI. Each start intent names a service and
 * either hands its data to a running ServiceController with that action or builds a new controller
 * from the plugin's services/<name>.xml. loadScript gets the script code in one of two ways: from
 * PluginManager's byteCache and elementCache under the key "Svc:" plus the action, or by decoding
 * and checking the <script> element. It then runs the code once and looks up its svcHandle
 * function. Controllers stay in instances, keyed by the intent's connectId, until the service is
 * destroyed.
 */
package com.pelvitix;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.pelvitix.bridge.SystemApi;
import com.pelvitix.script.DateValue;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptException;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AesCipher;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 系统 Service，用于后台执行非页面应用
 */
public class DaemonService extends Service {

	/**
	 * Maps an Integer connectId to its ServiceController; onStart autoboxes the int id on put and
	 * unboxes it while scanning.
	 */
	Hashtable instances = new Hashtable();
	
	/**
	 * 绑定到服务
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service is driven only through start
		// intents.
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent){
		Log.e("aMo", "Svc onUnbind");
		return super.onUnbind(intent);		
	}
	

	@Override
	public void onRebind(Intent intent){
		Log.e("aMo", "Svc onRebind");
	}
	
	/**
	 * 服务创建时执行
	 */
	public void onCreate() {
		super.onCreate();
        // Loads the default plugin when PluginManager has none ready; the early return on failure
        // just ends onCreate.
        if (!PluginManager.pluginReady) {
        	if(!PluginManager.loadDefaultPlugin(this)){
        		return;
        	}
        }
	}

	/**
	 * 服务销毁时执行
	 */
	public void onDestroy() {
		super.onDestroy();
		instances.clear();
		Log.e("aMo", "Svc onDestroy");
	}

	/**
	 * 接收到异步信息
	 */
	public void onStart(Intent intent, int startId) {
		// Android can deliver a null intent here, for example when it restarts the service, and
		// then there is no service name to run.
		if(intent==null)
		{
			Log.e("aMo", "DaemonService onStart intent==null");
			return;
		}
		
		// Checked again on each start, so a plugin load that failed in onCreate is retried before
		// any plugin file is read.
		if (!PluginManager.pluginReady) {
			if(!PluginManager.loadDefaultPlugin(this)){
				AmoLog.error("aMo", "DaemonService onStart loadDefaultPulgin失败" );
				return;
			}
		}

		// "CreateNew":是否创建新实例
		// "svcName":服务的名称，对应一个配置
		// "connectId":分配的连接号
		// "dataSource": 数据源

		Bundle extras = intent.getExtras();
		boolean createNew = extras.getBoolean("CreateNew", false);
		String svcName = extras.getString("svcName");
		// Names are lower-cased so they match the lower-case XML path and cache keys; matches
		// against running controllers also ignore case.
		svcName=svcName.toLowerCase();

		ScriptObject dataSource = null;
		// svcDataKey takes precedence over dataSource. The cached payload is removed under the
		// cache lock, so each pushed entry is handed out at most once.
		if (extras.containsKey("svcDataKey")) {
			String key = extras.getString("svcDataKey");
			synchronized (PluginManager.pushDataCache) {
				dataSource = (ScriptObject) PluginManager.pushDataCache.get(key);
				PluginManager.pushDataCache.remove(key);
			}
		} else if (extras.containsKey("dataSource")) {
			dataSource = (ScriptObject) extras.getSerializable("dataSource");
		}

		// Unless CreateNew is set, the first controller found with this action gets the data and
		// no new one is built. Hashtable enumeration order is unspecified, so when several
		// controllers share an action, which one is chosen is not fixed.
		if (!createNew) {
			Enumeration itHandle = instances.keys();
			while (itHandle.hasMoreElements()) {
				int handleID = ((Integer) itHandle.nextElement()).intValue();
				ServiceController svcController = (ServiceController) instances.get(handleID);
				if (svcController.action.equalsIgnoreCase(svcName)) {
					// 向服务发数据
					svcController.sendToService(dataSource);
					return;
				}
			}
		}

		// 创建一个新的服务对象
		if (!isWithinServiceDir(svcName)) {
			AmoUtils.showToast(this, "加载服务出错", false);
			AmoLog.error("aMo", "插件内不存在服务模块:" + svcName);
			return;
		}
		Element xmlElement = PluginManager.loadPluginXml("services/" + svcName + ".xml");
		if (xmlElement == null) {
			AmoUtils.showToast(this, "加载服务出错", false);
			AmoLog.error("aMo", "插件内不存在服务模块:" + svcName);
			return;
		}

		// On SDK level 10 or lower, the loaded element is searched for its first <service>
		// descendant. On newer levels, the root element itself must be named service.
		if (PluginManager.sdkVersion <= 10) {
			NodeList eles = xmlElement.getElementsByTagName("service");
			if (eles.getLength() == 0) {
				AmoUtils.showToast(this, "加载服务出错", false);
				AmoLog.error("aMo", svcName + "插件模块没有配置service");
				return;
			} else {
				xmlElement = (Element) eles.item(0);
			}
		} else if (!"service".equals(xmlElement.getNodeName())) {
			AmoUtils.showToast(this, "加载服务出错", false);
			AmoLog.error("aMo", svcName + "插件模块没有配置service");
			return;
		}
		// The script scope gets AppData, PHONE and UTILS before loadScript runs, so the script's
		// startup code can already use them.
		ServiceController svcController = new ServiceController(this);
		svcController.service = this;
		svcController.action = svcName;
		
		svcController.script = new ServiceCommandHandler(this, svcController);
		svcController.script.defineMethod("AppData", PluginManager.dataStore);
		svcController.script.defineMethod("PHONE", new SystemApi(this));
		ActivityUtils util = new ActivityUtils(this);
		util.host = svcController;
		svcController.script.defineMethod("UTILS", util);
		try {
			// A false result gives a generic toast. A PluginException (bad check value, format or
			// license) shows its own message as a long toast.
			if (!loadScript(xmlElement, svcController)) {
				AmoUtils.showToast(this, "加载服务" + svcName + "脚本出错", false);
				return;
			}
		} catch (PluginException ex) {
			AmoUtils.showToast(this, ex.getMessage(), true);
			return;
		}

		// autoStop="true" makes the controller start in the paused state.
		String autostop = xmlElement.getAttribute("autoStop");
		if ("true".equalsIgnoreCase(autostop)) {
			svcController.paused = true;
		}

		// connectId defaults to 0, and put replaces any controller already stored under the same
		// id.
		int handleID = intent.getIntExtra("connectId", 0);
		instances.put(handleID, svcController);

		// The new controller gets the start data right away; this may be null when neither extra
		// was sent.
		svcController.sendToService(dataSource);
	}

	/**
	 * 服务名称不得跳出 services 目录
	 */
	private static boolean isWithinServiceDir(String name) {
		// The Java literal is the regex [/\\], so names split on both / and \. For example,
		// "a/../b" gives a, .., b and is rejected, while "a..b" is one segment and passes.
		String[] parts = name.split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if ("..".equals(parts[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 加载服务的脚本
	 */
	private boolean loadScript(Element formConfig, ServiceController svcController) throws PluginException {
		// Cleared first, so a failed load never leaves code from an earlier load on the
		// controller.
		svcController.chunkTable = null;
		svcController.callback = null;
		boolean result = false;
		// A cache hit holds code that has already passed the checks; an empty array there means
		// the service has no script.
		byte[] elementCode = (byte[]) PluginManager.byteCache.get("Svc:" + svcController.action); 
		if (elementCode != null) {
			if (elementCode.length == 0) {
				AmoLog.debug("aMo", "没有配置script" );
				return false;
			}
			// The cached index table may be null when the script was stored with no table entries.
			svcController.chunkTable = (ValueHolder[]) PluginManager.elementCache.get("Svc:" + svcController.action); 
			
			try {
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(elementCode, 0, elementCode.length));

				// The outer EventTarget ties the code read from the stream to the service's script
				// scope.
				svcController.callback = new EventTarget(new EventTarget(stream, null), svcController.script);
				if (svcController.callback == null) {
					AmoLog.error("aMo", "加载脚本出错2" );
					return false;
				}
				
				// svcHandle is required; without it the load fails even though the code itself
				// ran.
				svcController.svcHandle = svcController.callback.get("svcHandle");
				if (svcController.svcHandle == null) {
					AmoLog.error("aMo", "脚本代码中未找到函数:svcHandle" );
					return false;
				}

				// Slots 0 and 1 both hold the script scope as this, and slot 2 holds the callback.
				// Both load paths use this same layout.
				JsonArray argvs = new JsonArray();
				argvs.set(0, svcController.script); // this参数
				argvs.set(1, svcController.script); // this参数				
				argvs.set(2, svcController.callback); // callback参数

				svcController.callback.execute(argvs, 1, 0);
				AmoLog.debug("aMo", "脚本初始化ok" );
				result = true;
			} catch (ScriptException ex) {
				svcController.reportError("加载script出错2:", ex);
				result = false;
			} catch (Exception ex) {
				AmoLog.error("aMo", "加载script出错2:" + ex.getMessage() );
				result = false;
			}
		} else {
			// Without a cached copy, only the first <script> element is used. Having none is a
			// success, and the controller then has no callback.
			NodeList nodes = formConfig.getElementsByTagName("script");
			if (nodes.getLength() == 0) {
				AmoLog.debug("aMo", "没有配置script" );
				return true;
			}

			if (nodes.getLength() > 1) {
				AmoLog.error("aMo", "配置了多个script,只加载第一个" );
			}

			Element scriptElement = (Element) nodes.item(0);
			String content = null;
			try {
				// A <script> element with no child makes getFirstChild return null. The resulting
				// exception is caught and the load returns false.
				content = scriptElement.getFirstChild().getNodeValue();
			} catch (Exception ex) {
				AmoLog.error("aMo", "加载script出错1:" + ex.getMessage() );
				return false;
			}
			
			// The first 32 characters are a hex check value and the rest is Base64. Anything
			// shorter than 40 characters cannot hold both.
			if (content == null || content.length() < 40) {
				AmoLog.error("aMo", "script内容长度不正确" );
				return false;
			}

			String slat = content.substring(0, 32);
			byte[] elementData = null;
			try {
				elementData = Base64Util.decode(content.substring(32));
			} catch (Exception ex) {
				AmoLog.error("aMo", "script非Base64数据" );
				return false;
			}
			if (elementData == null || elementData.length < 10) {
				AmoLog.error("aMo", "script非Base64数据" );
				return false;
			}

			// The check value is the MD5 of the decoded payload as hex, with a fixed string
			// appended, hashed again with MD5 and compared to the 32-character prefix. A mismatch
			// throws, and onStart shows the message.
			String md5_1 = AmoUtils.bytesToHex(AmoUtils.md5(elementData));
			String md5_2 = AmoUtils.md5String(md5_1 + "SALT_PLACEHOLDER");
			if (!slat.equals(md5_2)) {
				throw new PluginException("程序代码校验不正确");
			}
			
			try {
				// 读取索引表
				char charCount = (char) ((elementData[0] & 0xff) << 8 | (elementData[1] & 0xff));
				byte[] chunkData = new byte[charCount];
				System.arraycopy(elementData, 2, chunkData, 0, charCount);
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(chunkData, 0, charCount));
				// The index table holds a short count and then, per entry, a UTF string, a start
				// short and a length short. A count of zero or less leaves chunkTable null.
				short countChunk = in.readShort();
				if (countChunk > 0) {
					svcController.chunkTable = new ValueHolder[countChunk];
					for (int i = 0; i < countChunk; i++) {
						svcController.chunkTable[i] = new ValueHolder();
						svcController.chunkTable[i].text = in.readUTF();
						svcController.chunkTable[i].start = in.readShort();
						svcController.chunkTable[i].length = in.readShort();
					}
				}

				// 脚本代码段
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(elementData, charCount + 2,
						elementData.length - charCount - 2));
				// The code section must begin with this 7-byte marker, read one byte per char.
				StringBuffer flag = new StringBuffer(7);
				for (int i = 0; i < 7; i++) {
					flag.append((char) stream.read());
				}
				if (!"aMoFwJs".equals(flag.toString())) {
					throw new PluginException("不合法的程序代码");
				}

				// 版本号
				int version = stream.read();
				if (version != 0x01) {
					throw new PluginException("不支持的程序代码版本:" + version);
				}

				// 授权信息
				int licLength = stream.readUnsignedShort();
				if (!PluginManager.remoteLoadEnabled && licLength==0)
				{
					throw new PluginException("产品未授权");
				}
				if(!PluginManager.remoteLoadEnabled ||licLength >0 )
				{
					byte[] lisData = new byte[licLength];
					stream.read(lisData);
					byte[] decData = null;
					try {
						decData = AesCipher.decrypt(AmoUtils.md5String("LICENSE_KEY_PLACEHOLDER"), lisData);
					} catch (Exception ex) {
						throw new PluginException("程序代码校验不正确2");
					}
	
					String[] sLic = new String(decData, 0, decData.length, "utf-8").split(",");
					if (!sLic[0].equals(AmoUtils.getPhoneInfo(this, "AppName"))){
						throw new PluginException("产品授权不匹配");
					}
					if(!sLic[1].equals(AmoUtils.getPhoneInfo(this, "PackageName"))){
						throw new PluginException("产品授权不匹配");
					}
					// "yyyy-mm-dd"
					DateValue nowDate = new DateValue(DateValue.DEFAULT);
					DateValue authDate = new DateValue(DateValue.DEFAULT);
					// The year, month and day are read from characters 0-3, 5-6 and 8-9. The month
					// has 1 subtracted because setDate takes it zero-based.
					authDate.setDate(false, Integer.parseInt(sLic[2].substring(0, 4)), Integer.parseInt(sLic[2].substring(5, 7)) - 1, 
					             Integer.parseInt(sLic[2].substring(8, 10)));
					// Once the current time passes the license date, pluginFlag is set, but
					// loading still goes on.
					if(nowDate.getTime() > authDate.getTime())
					{
						PluginManager.pluginFlag = true;
					}
				}
				
				// 跳过内嵌数据段，其后为可执行代码
				int innerLen = stream.readInt();
				stream.skipBytes(innerLen);
				// The offset adds 2 length bytes, N table bytes, 8 bytes for the marker and
				// version, L license bytes, 2 bytes for L, innerLen, and 4 bytes for innerLen. For
				// example, N=300, L=64 and innerLen=0 give 380, the same position the stream has
				// reached.
				int fromPos = charCount + 2 + 8 + licLength + 2 + innerLen + 4;
				byte[] executeData = new byte[elementData.length - fromPos];
				System.arraycopy(elementData, fromPos, executeData, 0, executeData.length);
				
					
				// The stream now sits at fromPos, so the code built here is the same as
				// executeData, which is what the cached path later reads straight away.
				svcController.callback = new EventTarget(new EventTarget(stream, null), svcController.script);
				if (svcController.callback == null) {
					AmoLog.error("aMo", "加载脚本出错2" );
					return false;
				}
				
				svcController.svcHandle = svcController.callback.get("svcHandle");
				if (svcController.svcHandle == null) {
					AmoLog.error("aMo", "脚本代码中未找到函数:svcHandle" );
					return false;
				}

				JsonArray argvs = new JsonArray();
				argvs.set(0, svcController.script); // this参数
				argvs.set(1, svcController.script); // this参数				
				argvs.set(2, svcController.callback); // callback参数

				svcController.callback.execute(argvs, 1, 0);
				AmoLog.debug("aMo", "脚本初始化ok" );

				//缓存可执行代码，供再次加载使用
				if(!PluginManager.remoteLoadEnabled)
				{
					PluginManager.byteCache.put("Svc:" + svcController.action, executeData);
					PluginManager.elementCache.put("Svc:" + svcController.action, svcController.chunkTable);
				}
				System.gc();
				result = true;
			} catch (PluginException ex) {
				AmoLog.error("aMo", ex.getMessage() );
				throw ex;
			} catch (ScriptException ex) {
				svcController.reportError("加载script出错2:", ex);
				result = false;
			} catch (Exception ex) {
				AmoLog.error("aMo", "加载script出错2:" + ex.getMessage() );
				result = false;
			}
		}
		return result;
	}
}
