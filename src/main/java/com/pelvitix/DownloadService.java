/*
 * Processes download tasks stored in table tblTaskList of downloadTask.db on a single background
 * thread. onCreate opens the database and creates the table, and onStart resets rows left in
 * status 1 before starting the thread once. onDestroy clears running, drops the current
 * connection, interrupts the thread and waits for it before closing the database. The thread,
 * handler, trust manager and hostname verifier are all built with this service and can reach its
 * package-visible task fields.
 */
package com.pelvitix;

import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.DatabaseHelper;

import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

public class DownloadService extends Service {
	/**
	 * Static, so the flag is shared across instances: it is set just before the thread starts and
	 * cleared first in onDestroy.
	 */
	public static boolean running = false;
	ScriptObject cookies = null;
	Handler handler = new DownloadMessageHandler(this);
	String noticeName = "";// 任务完成时广播的通知名称
	int taskId = 0;
	String recordTime = "";
	int remainingCount = 0;
	String savePath = "";
	String taskClass = "";
	String groupName = "";
	String taskKey = "";
	String respResult = "";

	int priority = 0;
	HttpURLConnection connection = null;

	DatabaseHelper database = null;

	/**
	 * 下载线程
	 */
	Thread downloadThread = new DownloadThread(this);

	/**
	 * Rows left in status 1 are set back to 0 and their fdiDownedCnt is lowered by one. Any
	 * SQLiteException leaves database null, which makes onStart refuse to run.
	 */
	private boolean initDatabase() {
		// 初始化数据库
		boolean result = false;
		try {
			// String literals are interned, so this lock is the same object onStart uses and is
			// shared by any code that locks on this literal.
			synchronized ("DownloadService.DB_LOCK") {
				if (database != null) {
					database.close();
				}

				database = null;
				database = new DatabaseHelper(this, "downloadTask.db");

				// 建立任务数据表
				database.execute("CREATE TABLE IF NOT EXISTS tblTaskList (fdiId integer primary key autoincrement,"
						+ "fdcUrl varchar(200),"
						+ "fdcTitle varchar(200) default '',"
						+ "fdcGrpName varchar(50) default '',"
						+ "fdcTaskKey varchar(32) DEFAULT '', "
						+ "fdcTaskCls varchar(30) DEFAULT 'getfile',"
						+ "fdcHttpReqInfo text DEFAULT '',"
						+ "fdcRespResult text DEFAULT '',"
						+ "fdiPriority int DEFAULT 0,"
						+ "fdiRepeatCnt int DEFAULT 1,"
						+ "fdiInterval int DEFAULT 5," +
						"fdcNoticeName varchar(20) default('')," + "fdiStatus int DEFAULT 0, "
						+
						"fdiContentSize int default 0,"
						+ "fdiDownedSize int default 0," + "fdcErrMsg varchar(200) DEFAULT '',"
						+ "fdiDownedCnt int DEFAULT 0," + "fdtLastDownTm timestamp DEFAULT 0,"
						+ "fdtRecTm timestamp DEFAULT 0" + ")");

				database.execute("update tblTaskList set fdiStatus = 0,fdiDownedCnt=fdiDownedCnt-1 where fdiStatus = 1");
				
				result = true;
			}
		} catch (SQLiteException sex) {
			AmoUtils.showToast(this, "下载任务数据初始化失败", false);
			AmoLog.error("aMo", "DownloadService initDatabase:" + AmoLog.formatException(sex));
			if (database != null)
				database.close();
			database = null;
			result = false;
		}
		return result;
	}

	/*
	 * x509 验证接口
	 */

	X509TrustManager trustManager = new DownloadTrustManager(this);

	HostnameVerifier hostnameVerifier = new DownloadHostnameVerifier(this);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.e("aMo", "Svc onRebind");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initDatabase();
		Log.d("aMo", "Svc onCreate Pid:" + android.os.Process.myPid() + " Tid:" + android.os.Process.myTid());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("aMo", "Svc onDestroy");
		running = false;
		try {
			if (connection != null)
				connection.disconnect();
		} catch (Exception ex) {
		}

		try {
			// After a 50 ms pause the thread is interrupted. The join waits up to 5 seconds, and
			// only then is the database closed.
			Thread.sleep(50);
			downloadThread.interrupt();
		} catch (Exception ex) {
		}
		try {
			downloadThread.join(5000);
		} catch (Exception ex) {
			Log.e("aMo", ex.getMessage());
		}
		if (database != null)
			database.close();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Locking on the thread object makes concurrent onStart calls take turns checking isAlive
		// and starting the thread.
		synchronized (downloadThread) {
			if (database == null) {
				AmoLog.error("aMo", "下载任务数据库未初始化");
				AmoUtils.showToast(this, "下载任务数据库加载失败", false);
				return;
			}

			// Repeated start requests while the thread is alive do nothing.
			if (downloadThread.isAlive()) {
				return;
			}

			//重置
			synchronized ("DownloadService.DB_LOCK") {
				database.execute("update tblTaskList set fdiStatus = 0,fdiDownedCnt=fdiDownedCnt-1 where fdiStatus = 1");
			}
			
			running = true;
			downloadThread.start();
		}
	}

}
