/*
 * Serves as the start activity that unpacks aMoPlugin.zip from the app assets, loads its
 * configuration and data, and then runs the inherited ActivityCreator setup as the form "loader".
 * The script scope gets a PLUGINS object. loadFromFile unpacks a plugin archive from a file path
 * and opens a new ActivityCreator when its configuration loads.
 */
package com.pelvitix;

import android.content.Intent;
import android.os.Bundle;

import com.pelvitix.bridge.PluginApi;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * 加载插件包的Activity
 */
public class PluginLoader extends ActivityCreator {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Modules and resources are set up before the archive is unpacked.
		PluginManager.initModules();
		PluginManager.initResources(this);
		try {
			InputStream inStream = getAssets().open("aMoPlugin.zip");
			PluginManager.unzipPlugin(inStream);
			// Plugin data is loaded only when the configuration loads; the second argument is
			// false on both load paths here.
			if (PluginManager.loadPluginConfig(this, false))
				PluginManager.loadPluginData(this);

		} catch (Exception ex) {
			// A read failure shows a toast but does not stop the activity; setup below still runs.
			AmoUtils.showToast(this, "初始化出错，请重新下载安装", true);
			AmoLog.error("aMo", "读取插件出错:" + ex.getMessage());
		}

		// authorized and formName are set before super.onCreate, and the plugin load has already
		// been attempted by then.
		authorized = true;
		formName = "loader";		
		super.onCreate(savedInstanceState);
		scriptScope.defineMethod("PLUGINS", new PluginApi(this));
	}

	public final void loadFromFile(String fileName) {
		File file = new File(fileName);
		// A missing file is reported with a toast and a log entry, and nothing is loaded.
		if (!file.exists()) {
			AmoUtils.showToast(this, "不存在文件" + fileName, true);
			AmoLog.error("aMo", "不存在文件" + fileName);
			return;
		}

		try {
			FileInputStream inStream = new FileInputStream(fileName);

			try {
				PluginManager.unzipPlugin(inStream);
				if (PluginManager.loadPluginConfig(this, false)) {
					PluginManager.loadPluginData(this);

					Intent intent = new Intent();
					intent.setClass(this, ActivityCreator.class);
					startActivity(intent);
				}
			} catch (Exception ex) {
				// Errors while unpacking or loading are only logged. The outer handler, which also
				// shows a toast, covers failures to open the file.
				AmoLog.error("aMo", "读取插件出错:" + ex.getMessage());
			}
		} catch (Exception ex) {
			AmoUtils.showToast(this, "加载应用模块失败，请检查确认", true);
			AmoLog.error("aMo", "读取插件出错:" + ex.getMessage());
		}

	}
}
