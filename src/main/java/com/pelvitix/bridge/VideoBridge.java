/*
 * Lets scripts play a video by path and start, pause or stop the wrapped VideoView.
 * registerMethods must run before use, since it fills the shared static table with the common view
 * properties and ids 1002 to 1005. Unknown ids fall back to ViewElement.
 */
package com.pelvitix.bridge;

import android.widget.VideoView;

import com.pelvitix.PluginManager;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.script.EventTarget;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

/**
 * Bridges a VideoView to scripts. methodTable stays empty until registerMethods runs.
 */
public final class VideoBridge extends ViewElement {
	static final ScriptObject methodTable = new ScriptObject(PROTOTYPE);

	public VideoBridge(ScriptObject owner, VideoView view) {
		super(methodTable, owner, view);
	}

	public static void registerMethods() {
		ViewElement.declareProperties(methodTable);
		methodTable.defineMethod("play", new EventTarget(1002, 1)).defineMethod("start",
				new EventTarget(1003, 0)).defineMethod("pause", new EventTarget(1004, 0)).defineMethod("stop",
				new EventTarget(1005, 0));
	}

	@Override
	public final void dispatch(int id, JsonArray stack, int sp, int argc) {
		VideoView videoview = (VideoView) view;

		switch (id) {
		case 1002:
			try {
				String path = stack.getString(sp + 2);
				// "@img:a.mp4" becomes rootPath + "plugin/images/a.mp4", and "@file:/sdcard/a.mp4"
				// becomes "/sdcard/a.mp4"; any other path is used as given.
				if (path.startsWith("@img:")) {
					path = (new StringBuilder(String.valueOf(PluginManager.rootPath))).append("plugin/images/").append(
							path.substring(5)).toString();
				} else if (path.startsWith("@file:")) {
					path = path.substring(6);
				}
				videoview.setVideoPath(path);
				videoview.start();
			} catch (Exception exception) {
				AmoUtils.showToast(view.getContext(), exception.getMessage(), false);
				AmoLog.error("aMo", (new StringBuilder("MediaPlayer play Err:")).append(exception.getMessage()).toString());
			}
			break;
		case 1003:
			// Resumes the current video without changing its path.
			videoview.start();
			break;
		case 1004:
			videoview.pause();
			break;
		case 1005:
			videoview.stopPlayback();
			break;
		default:
			super.dispatch(id, stack, sp, argc);
			break;
		}
	}
}
