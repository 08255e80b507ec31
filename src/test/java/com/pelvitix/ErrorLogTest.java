package com.pelvitix;

import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Looper;

import com.pelvitix.util.AmoLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ErrorLogTest extends RemotePluginTest {

	@Override
	protected String app() {
		return "jobs";
	}

	/** Today's log, as CrashHandler and AmoLog name it. */
	private static String log() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "aMo/Log/err_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	@Test
	public void formScriptErrorIsWrittenToTheLogWithItsLine() throws Exception {
		AmoLog.setListener(null);
		// onLoad: nosuch();
		open("jd_errlog");
		assertTrue(log(), log().contains("jd_errlog第2行nosuch();"));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void uncaughtExceptionIsWrittenToTheLog() throws Exception {
		// aMoApplication.onCreate installed CrashHandler for every thread
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("jd crash");
		});
		crash.start();
		for (int i = 0; i < 100 && !log().contains("jd crash"); i++)
			Thread.sleep(50);
		// CrashHandler gives its toast 5 s and then ends the process: end its thread first
		crash.stop();
		crash.join();
		// and its toast thread, which loops to show the toast
		for (int i = 0; i < 100 && StartTest.busy(); i++) {
			for (Looper looper : ShadowLooper.getAllLoopers())
				if (looper.getThread().getClass().getSimpleName().equals("ToastThread"))
					looper.quit();
			Thread.sleep(50);
		}
		assertTrue(log(), log().contains("java.lang.IllegalStateException: jd crash"));
	}
}
