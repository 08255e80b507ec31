/*
 * Relays the three Android animation lifecycle events to a script callback through the activity,
 * passing the event name ("start", "repeat" or "end") and the target component as the two
 * arguments.
 */
package com.pelvitix.bridge;

import android.view.animation.Animation;

import com.pelvitix.ActivityCreator;
import com.pelvitix.script.EventTarget;
import com.pelvitix.util.AmoLog;

final class AnimationCallback implements Animation.AnimationListener {

	final ViewElement owner;
	/**
	 * Not set by the constructor; the code that attaches this listener assigns it before the
	 * animation is started, and it stays null otherwise.
	 */
	ViewElement target;
	ActivityCreator activity;
	EventTarget callback;

	public AnimationCallback(ViewElement owner, ActivityCreator activity,
			EventTarget callback) {
		this.owner = owner;
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		AmoLog.debug("aMo", "onAnimationEnd...");
		activity.invokeCallback(callback, new Object[] { "end", target });
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {
		AmoLog.debug("aMo", "onAnimationRepeat...");
		activity.invokeCallback(callback, new Object[] { "repeat", target });
	}

	@Override
	public final void onAnimationStart(Animation animation) {
		AmoLog.debug("aMo", "onAnimationStart...");
		activity.invokeCallback(callback, new Object[] { "start", target });
	}
}
