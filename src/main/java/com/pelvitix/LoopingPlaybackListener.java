/*
 * On completion the player is seeked back to 0 ms, so the next start() plays the sound from the
 * beginning.
 */
package com.pelvitix;

import android.media.MediaPlayer;

/**
 * 扫描提示音播放完后回到开头，下次可再播放
 */
final class LoopingPlaybackListener implements MediaPlayer.OnCompletionListener {
	final BarcodeScanner activity;

	LoopingPlaybackListener(BarcodeScanner activity) {
		this.activity = activity;
	}

	@Override
	public final void onCompletion(MediaPlayer mp) {
		mp.seekTo(0);
	}
}
