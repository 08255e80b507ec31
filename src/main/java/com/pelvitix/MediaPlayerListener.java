/*
 * Relays media player events for a video bridge to one script callback. Each event builds a
 * ScriptObject with the sender, an action and a playable flag. Prepared reports stateChange with
 * playable true, completion reports end, and errors report error together with the raw codes and a
 * message. errorMsg is empty except on error.
 */
package com.pelvitix;

import android.media.MediaPlayer;

import com.pelvitix.bridge.VideoBridge;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;

final class MediaPlayerListener implements MediaPlayer.OnCompletionListener , MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener{

    final LayoutBuilder owner;
    ActivityCreator creator;
    VideoBridge sender;
    EventTarget callback;
    public MediaPlayerListener(LayoutBuilder owner, VideoBridge sender,
            ActivityCreator creator,
            EventTarget callback){
        this.owner = owner;
        this.creator = creator;
        this.sender = sender;
        this.callback = callback;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
        data.put("sender", sender);
        data.put("action", "end");
        data.put("playable", false);
        data.put("errorMsg", "");
        creator.invokeCallback(callback, new Object[]{data});
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
        data.put("sender", sender);
        data.put("action", "error");
        data.put("playable", false);
        data.put("errWhat", what);
        data.put("errExtra", extra);
        // An extra of Integer.MIN_VALUE gets the cannot-play message and MEDIA_ERROR_IO gets the
        // file-missing message; any other value is appended to the generic failure prefix, e.g.
        // extra -1010 ends the message with -1010.
        if(extra==Integer.MIN_VALUE){
            data.put("errorMsg", "此视频不能播放");
        }else if(extra== MediaPlayer.MEDIA_ERROR_IO){
            data.put("errorMsg", "文件不存在");
        }else
            data.put("errorMsg", "播放文件失败:"+extra);
        creator.invokeCallback(callback, new Object[]{data});
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        ScriptObject data = new ScriptObject(ScriptObject.PROTOTYPE);
        data.put("sender", sender);
        data.put("action", "stateChange");
        data.put("playable", true);
        data.put("errorMsg", "");
        creator.invokeCallback(callback, new Object[]{data});
    }

}
