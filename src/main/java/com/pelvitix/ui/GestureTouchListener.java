/*
 * Turns touches on one view into script events. Each event is a ScriptObject holding sender,
 * action and coordinate objects e1 and e2, and it is passed to the EventTarget through
 * activity.invokeCallback. onTouch reports raw touchBegin, touchMove and touchEnd, then feeds the
 * same MotionEvent to the GestureDetector. The detector calls back into onFling, onLongPress or
 * onSingleTapUp, which post fling, longPress and singleTapUp events of their own. The down
 * position stored in onTouch is kept until the next touch-down.
 */
package com.pelvitix.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.pelvitix.ActivityCreator;
import com.pelvitix.bridge.ViewElement;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;

public final class GestureTouchListener implements GestureDetector.OnGestureListener, View.OnTouchListener {
	ActivityCreator activity;
	View view = null;
	EventTarget callback = null;
	/**
	 * Component wrapper of the view, sent as sender in every event.
	 */
	ViewElement target = null;
	/**
	 * Start point of the current touch, reused as e1 for every move and end event that follows.
	 */
	float downX = 0;
	float downY = 0;
	
	GestureDetector gestureDetector;
	public GestureTouchListener(ActivityCreator activityObj, View view, EventTarget callbackObj) {
		this.activity = activityObj;
		this.view = view;
		this.callback = callbackObj;
		this.target = ActivityCreator.getComponent(view);
		this.gestureDetector = new GestureDetector(this.activity, this);
	}
	
	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}
	
	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		AmoLog.debug("aMo", "onFling...");
		
		// No callback is made when either the start or end event is missing.
		if(event1 == null || event2 == null) return false;
		
		ScriptObject eventObj = new ScriptObject(ScriptObject.PROTOTYPE);
		eventObj.put("sender", target);
		eventObj.put("action", "fling");

		ScriptObject event1Obj = new ScriptObject(ScriptObject.PROTOTYPE);
		event1Obj.put("x", (int)event1.getX());
		event1Obj.put("y", (int)event1.getY());
		
		ScriptObject event2Obj = new ScriptObject(ScriptObject.PROTOTYPE);
		event2Obj.put("x", (int)event2.getX());
		event2Obj.put("y", (int)event2.getY());
				
		eventObj.put("e1", event1Obj);
		eventObj.put("e2", event2Obj);
		
		Object[] params = { eventObj };
		// The script callback's result becomes the detector's handled flag for the fling.
		return activity.invokeCallback(callback, params);
	}
	
	@Override
	public void onLongPress(MotionEvent event) {
		ScriptObject eventObj = new ScriptObject(ScriptObject.PROTOTYPE);
		AmoLog.debug("aMo", "longPress...");
		eventObj.put("sender", target);
		eventObj.put("action", "longPress");

		ScriptObject event1Obj = new ScriptObject(ScriptObject.PROTOTYPE);
		event1Obj.put("x", (int)event.getX());
		event1Obj.put("y", (int)event.getY());
		eventObj.put("e1", event1Obj);
		
		Object[] params = { eventObj };
		activity.invokeCallback(callback, params);
		
		return;
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Scroll movement already reaches the script as touchMove events from onTouch.
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent event) {
		return;
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		ScriptObject eventObj = new ScriptObject(ScriptObject.PROTOTYPE);
		AmoLog.debug("aMo", "singleTap...");
		eventObj.put("sender", target);
		eventObj.put("action", "singleTapUp");
		
		ScriptObject event1Obj = new ScriptObject(ScriptObject.PROTOTYPE);
		event1Obj.put("x", (int)event.getX());
		event1Obj.put("y", (int)event.getY());
		eventObj.put("e1", event1Obj);
		
		Object[] params = { eventObj };
		return activity.invokeCallback(callback, params);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int eventType = event.getAction();
		float currentX = event.getX();
		float currentY = event.getY();
		String eventName = "";
		// getAction is compared whole, so any other action, such as a second pointer going down,
		// still posts an event whose name was not set in this switch.
		switch(eventType) {
			case MotionEvent.ACTION_DOWN:
				eventName = "touchBegin";
				this.downX = currentX;
				this.downY = currentY;
				break;
				
			case MotionEvent.ACTION_MOVE:
				eventName = "touchMove";
				break;
		
			case MotionEvent.ACTION_UP:
				eventName = "touchEnd";
				break;
				
			case MotionEvent.ACTION_CANCEL:
				// A cancel posts no script event; it only goes to the detector.
				return this.gestureDetector.onTouchEvent(event);
		}

		ScriptObject eventObj = new ScriptObject(ScriptObject.PROTOTYPE);
		eventObj.put("sender", target);
		eventObj.put("action", eventName);

		ScriptObject event1Obj = new ScriptObject(ScriptObject.PROTOTYPE);
		// e1 is the touch-down point and e2 is where the pointer is now, so for touchBegin both
		// are equal.
		event1Obj.put("x", (int)downX);
		event1Obj.put("y", (int)downY);
		
		ScriptObject event2Obj = new ScriptObject(ScriptObject.PROTOTYPE);
		event2Obj.put("x", (int)currentX);
		event2Obj.put("y", (int)currentY);
				
		eventObj.put("e1", event1Obj);
		eventObj.put("e2", event2Obj);
		
		Object[] params = { eventObj };
		activity.invokeCallback(callback, params);
		// The detector's result decides whether the view consumes the event.
		return this.gestureDetector.onTouchEvent(event);
	}
}
