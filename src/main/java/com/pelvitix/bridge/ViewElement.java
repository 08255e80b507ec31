/*
 * Wraps an Android View as a script object whose property reads, writes and method calls arrive in
 * dispatch as numeric ids. A read stores its result at p[fromIndex], a write takes its value from
 * p[fromIndex], and a method reads its arguments from fromIndex + 2 onward. The ids cover
 * visibility and state flags, padding and margins, position and size, background, animations,
 * focus with the soft keyboard, and removal. Subclasses handle their own ids first in an
 * overriding dispatch and pass the rest here.
 */
package com.pelvitix.bridge;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.pelvitix.ActivityCreator;
import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.Rotate3DAnimation;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

public class ViewElement extends ScriptObject {

	/**
	 * Shared template for plain view elements; initTemplate fills it, and every instance made with
	 * the two-argument constructor uses it.
	 */
	static final ScriptObject TEMPLATE = new ScriptObject(PROTOTYPE);
	public View view;
	/**
	 * Script-side parent, returned by the parent property and searched for a childs array on
	 * removal; writes to parent are accepted and ignored.
	 */
	protected ScriptObject parent = null;

	public ViewElement(ScriptObject parent, View v) {
		super(TEMPLATE);
		view = v;
		this.parent = parent;
	}

	public ViewElement(ScriptObject template, ScriptObject parent, View v) {
		super(template);
		view = v;
		this.parent = parent;
	}

	/**
	 * These ids are matched by the switch in dispatch, and a property's write arrives as id +
	 * 1. Subclasses use 1000 and up so they never collide with these.
	 */
	protected static void declareProperties(ScriptObject t) {

		// -- do not reset property ID
		t.defineMethod("visible", new EventTarget(100, -1)).
				defineMethod("parent", new EventTarget(102, -1)).
				defineMethod("enabled", new EventTarget(121, -1)).
				defineMethod("selected", new EventTarget(123, -1)).
				defineMethod("pressed", new EventTarget(125, -1)).

				defineMethod("weight", new EventTarget(118, -1)).
				// -- begin of dynamic layout ( result in pix )
				defineMethod("left", new EventTarget(127, -1)).
				defineMethod("top", new EventTarget(129, -1)).
				defineMethod("width", new EventTarget(131, -1)).
				defineMethod("height", new EventTarget(133, -1)).
				defineMethod("bg", new EventTarget(135, -1)).

				defineMethod("getPaddingBottom", new EventTarget(108, 0)).
				defineMethod("getPaddingLeft", new EventTarget(110, 0)).
				defineMethod("getPaddingRight", new EventTarget(111, 0)).
				defineMethod("getPaddingTop", new EventTarget(109, 0)).defineMethod(
						"setPadding", new EventTarget(112, 4)).
				defineMethod("getMarginBottom", new EventTarget(113, 0)).
				defineMethod("getMarginLeft", new EventTarget(115, 0)).
				defineMethod("getMarginRight", new EventTarget(116, 0)).
				defineMethod("getMarginTop", new EventTarget(114, 0)).defineMethod("setMargin",
						new EventTarget(117, 4))
				

				.defineMethod("showAnim", new EventTarget(137, 1))

				// -- end of dynamic layout ( result in pix )
				.defineMethod("bringToFront", new EventTarget(144, 0))
				.defineMethod("sendToBack", new EventTarget(145, 0))
				.defineMethod("showIM", new EventTarget(146, 0))
				.defineMethod("removeFromSuper", new EventTarget(148, 0));

	}

	/**
	 * Fills TEMPLATE with the shared names and ids; subclass templates get the same set when their
	 * own init methods call declareProperties.
	 */
	public static void initTemplate() {
		declareProperties(TEMPLATE);
	}

	/**
	 * Margin reads and writes need margin-capable layout params; params of another type, or none
	 * at all, raise IllegalArgumentException rather than returning zero.
	 */
	private ViewGroup.MarginLayoutParams getMarginParams() {

		ViewGroup.LayoutParams p = view.getLayoutParams();
		if (!(p instanceof ViewGroup.MarginLayoutParams)) {
			throw new IllegalArgumentException(
					"LayoutParams must be MarginLayoutParams");
		}
		return (ViewGroup.MarginLayoutParams) p;

	}

	/**
	 * argc is not read in this switch; it is passed on unchanged to the base dispatch.
	 */
	@Override
	public void dispatch(int index, JsonArray p, int fromIndex, int argc) {

		ViewGroup.LayoutParams layoutParams;

		switch (index) {
		case 100: // visible
			p.set(fromIndex, view.getVisibility() == View.VISIBLE);
			break;
		// Hiding uses GONE, so a hidden view also gives up its layout space; the read reports true
		// only for VISIBLE, so INVISIBLE also reads false.
		case 101: // visible X
			view.setVisibility(p.getBoolean(fromIndex) ? View.VISIBLE : View.GONE);
			break;
		case 102: // parent
			p.set(fromIndex, parent);
			break;
		case 103: // parent X
			break;
		case 108: // getPaddingBottom
			p.set(fromIndex, view.getPaddingBottom());
			break;
		case 109: // getPaddingTop
			p.set(fromIndex, view.getPaddingTop());
			break;
		case 110: // getPaddingLeft
			p.set(fromIndex, view.getPaddingLeft());
			break;
		case 111: // getPaddingRight
			p.set(fromIndex, view.getPaddingRight());
			break;
		case 112: // setPadding left, top, right, bottom
			// Arguments sit at fromIndex + 2 through + 5 in left, top, right, bottom order, in
			// pixels.
			view.setPadding(p.getInt(fromIndex + 2), p.getInt(fromIndex + 3),
					p.getInt(fromIndex + 4), p.getInt(fromIndex + 5));
			break;
		case 113: // getMarginBottom
			p.set(fromIndex, getMarginParams().bottomMargin);
			break;
		case 114: // getMarginTop
			p.set(fromIndex, getMarginParams().topMargin);
			break;
		case 115: // getMarginLeft
			p.set(fromIndex, getMarginParams().leftMargin);
			break;
		case 116: // getMarginRight
			p.set(fromIndex, getMarginParams().rightMargin);
			break;
		case 117: // setMargin left, top, right, bottom
			ViewGroup.MarginLayoutParams margins = getMarginParams();
			margins.leftMargin = p.getInt(fromIndex + 2);
			margins.topMargin = p.getInt(fromIndex + 3);
			margins.rightMargin = p.getInt(fromIndex + 4);
			margins.bottomMargin = p.getInt(fromIndex + 5);
			// The params are changed in place, so requestLayout is needed for the new margins to
			// take effect.
			view.requestLayout();
			break;
		case 118: // weight
			layoutParams = view.getLayoutParams();
			if ( layoutParams instanceof LinearLayout.LayoutParams) {
				p.set(fromIndex, ((LinearLayout.LayoutParams)layoutParams).weight);
			}
			else{
				// Views outside a LinearLayout report weight 0, and writes to them are silently
				// ignored below.
				p.set(fromIndex, 0.0d);
			}
			break;
		case 119: // weight X
			layoutParams = view.getLayoutParams();
			if ( layoutParams instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams)layoutParams).weight = (float) p.getNumber(fromIndex);
				view.requestLayout();
			}
			break;
		case 121: // enabled
			p.set(fromIndex, view.isEnabled());
			break;
		case 122: // enabled X
			view.setEnabled(p.getBoolean(fromIndex));
			break;
		case 123: // selected
			p.set(fromIndex, view.isSelected());
			break;
		case 124: // selected X
			view.setSelected(p.getBoolean(fromIndex));
			break;
		case 125: // pressed
			p.set(fromIndex, view.isPressed());
			break;
		case 126: // pressed X
			view.setPressed(p.getBoolean(fromIndex));
			break;

		case 127: // left
			p.set(fromIndex, view.getLeft());
			break;
		case 128: // left X
			// Places the view directly at the new left edge, keeping its width and vertical
			// bounds; for example, left 10, width 50 and a new left of 30 give layout(30, top, 80,
			// bottom).
			int newLeft = p.getInt(fromIndex);
			int width = view.getWidth();
			int top = view.getTop();
			view.layout(newLeft, top, newLeft + width, view.getBottom());
			break;
		case 129: // top
			p.set(fromIndex, view.getTop());
			break;
		case 130: // top X
			int newTop = p.getInt(fromIndex);
			// The same approach applies vertically: height and horizontal bounds stay fixed.
			view.layout(view.getLeft(), newTop, view.getRight(), newTop
					+ view.getHeight());
			break;
		case 131: // width
			// Measured size, so it reads 0 before the view has been measured.
			p.set(fromIndex, view.getMeasuredWidth());
			break;
		case 132: // setWidth
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// Accepts "auto" for wrap content, "fillparent" or "100%" for fill parent, or a pixel
			// number truncated to int. "12.7" becomes 12, and a number that truncates below zero
			// becomes wrap content. Any other text raises IllegalArgumentException.
			String cl = p.getString(fromIndex).trim();
			try {
				if (cl.equalsIgnoreCase("auto")) {
					lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					if (cl.equalsIgnoreCase("fillparent")
							|| cl.equalsIgnoreCase("100%")) {
						lp.width = ViewGroup.LayoutParams.FILL_PARENT;
					} else {
						int size = (int) Double.parseDouble(cl);
						if (size < 0)
							size = ViewGroup.LayoutParams.WRAP_CONTENT;

						lp.width = size;
					}
				}
				view.requestLayout();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(
						"setSize argument 'width'  Number Format err ");
			}

			break;
		case 133: // height
			p.set(fromIndex, view.getMeasuredHeight());
			break;
		case 134: // setHeight
			// Same parsing rules as setWidth, applied to height.
			lp = view.getLayoutParams();
			cl = p.getString(fromIndex).trim();
			try {
				if (cl.equalsIgnoreCase("auto")) {
					lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				} else {
					if (cl.equalsIgnoreCase("fillparent")
							|| cl.equalsIgnoreCase("100%")) {
						lp.height = ViewGroup.LayoutParams.FILL_PARENT;
					} else {
						int size = (int) Double.parseDouble(cl);
						if (size < 0)
							size = ViewGroup.LayoutParams.WRAP_CONTENT;

						lp.height = size;
					}
				}
				view.requestLayout();
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(
						"setSize argument 'height'  Number Format err ");
			}
			break;

		case 135: // bg
			p.set(fromIndex, view.getBackground());
			break;
		case 136: // setBG: a Drawable or a drawable description string
			
			// Only a Drawable or a string is applied; any other value, including null, leaves the
			// background unchanged.
			Object valueBg = p.getAt(fromIndex);
			
			if(valueBg instanceof Drawable){
				view.setBackgroundDrawable((Drawable) valueBg);
			}
			else if(valueBg instanceof String){
				view.setBackgroundDrawable(AmoUtils.parseDrawable((String)valueBg, false));
			}
			
			break;
		case 137: // showAnim

			// The options object is the first method argument. Animations need an ActivityCreator
			// context, so any other context or missing options does nothing.
			ScriptObject options = p.getObject(fromIndex + 2);
			if (!(view.getContext() instanceof ActivityCreator)
					|| options == null) {
				break;
			}

			Object clsObj = options.get("cls");
			if (clsObj == null || clsObj == BridgeValues.UNDEFINED) {
				AmoLog.error("aMo", "未知动画类型cls不能为空");
				break;
			}

			String cls = BridgeValues.asString(clsObj);

			
			// Durations under 100 ms are raised to 100, so a request of 30 runs for 100.
			int duration = (int)options.getNumber("duration");
			if(duration < 100) duration = 100;

			View v = view;
			Animation animation = null;

			// An empty name only logs. zoomIn and zoomOut scale between 0 and full size around the
			// view's centre and need no geometry.
			if (cls.equals("")) {
				AmoLog.error("aMo", "动画类型不能为空");
			} else if (cls.equalsIgnoreCase("zoomIn")) {
				animation = new ScaleAnimation(0, 1, 0, 1,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			} else if (cls.equalsIgnoreCase("zoomOut")) {
				animation = new ScaleAnimation(1, 0, 1, 0,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			} else {
				ActivityCreator ac = (ActivityCreator) v.getContext();

				// Measured size is preferred, with the laid-out size as a fallback when the view
				// has not been measured; the content height and width set the off-screen start
				// points.
				int vw = v.getMeasuredWidth();
				if (vw == 0) {
					vw = v.getWidth();
				}
				int vh = v.getMeasuredHeight();
				if (vh == 0) {
					vh = v.getHeight();
				}

				int left = v.getLeft();
				int t = v.getTop();
				int h = ac.getContentHeight();
				int w = ac.getContentWidth();

				if (cls.equalsIgnoreCase("topIn")) {
					// Starts vh + t above the current spot, so the view's bottom edge begins at y
					// = 0 of its parent; for example, top 40 and height 60 start at -100.
					animation = new TranslateAnimation(0, 0, -(vh + t), 0);
				} 
				else if (cls.equalsIgnoreCase("topOut")) {
					animation = new TranslateAnimation(0, 0, 0, -(vh + t));
				}
				else if (cls.equalsIgnoreCase("bottomIn")) {
					// h - t moves the top edge down to the content height, so the view starts just
					// below the content; rightIn and rightOut use w - left the same way
					// horizontally.
					animation = new TranslateAnimation(0, 0, h - t, 0);
				} 
				else if (cls.equalsIgnoreCase("bottomOut")) {
					animation = new TranslateAnimation(0, 0, 0, h - t);
				}
				else if (cls.equalsIgnoreCase("leftIn")) {
					// leftIn and leftOut mirror topIn and topOut horizontally, using the width and
					// the left edge.
					animation = new TranslateAnimation(-(vw + left), 0, 0, 0);
				} 
				else if (cls.equalsIgnoreCase("leftOut")) {
					animation = new TranslateAnimation(0, -(vw + left), 0, 0);
				}
				else if (cls.equalsIgnoreCase("rightIn")) {
					animation = new TranslateAnimation(w - left, 0, 0, 0);
				} 
				else if (cls.equalsIgnoreCase("rightOut")) {
					animation = new TranslateAnimation(0, w - left, 0, 0);
				}
				else if (cls.equalsIgnoreCase("translate")) {
					// Deltas are read as numbers and truncated to whole pixels.
					int fromXDelta = (int)options.getNumber("fromDx");
					int toXDelta = (int)options.getNumber("toDx");
					int fromYDelta = (int)options.getNumber("fromDy");
					int toYDelta = (int)options.getNumber("toDy");
					animation = new TranslateAnimation(fromXDelta, toXDelta,
							fromYDelta, toYDelta);

				} else if (cls.equalsIgnoreCase("rotate")) {
					
					float cx;
					float cy;
					// Defaults spin a full turn from 0 to 360 degrees about the view's centre. Any
					// supplied degrees or centre values are truncated to whole numbers, and the
					// default centre uses integer halves of the measured size.
					float fromDegrees = 0.0f;
					float toDegrees = 360.0f;

					if (options.get("fromDegrees") != null) {
						fromDegrees = (int)options.getNumber("fromDegrees");
					}

					if (options.get("toDegrees") != null) {
						toDegrees = (int)options.getNumber("toDegrees");
					}

					cx = view.getMeasuredWidth() / 2;
					cy = view.getMeasuredHeight() / 2;

					if (options.get("centerX") != null) {
						cx = (int)options.getNumber("centerX");
					}

					if (options.get("centerY") != null) {
						cy = (int)options.getNumber("centerY");
					}

					animation = new RotateAnimation(fromDegrees, toDegrees, cx,
							cy);
				} else if (cls.equalsIgnoreCase("rotate3D")) {
					
					float cx;
					float cy;
					float fromDegrees = 0.0f;
					float toDegrees = 360.0f;
					// Same options as rotate, plus depthZ, which defaults to 0 and is passed to
					// Rotate3DAnimation.
					float depth = 0.0f;

					if (options.get("fromDegrees") != null) {
						fromDegrees = (int)options.getNumber("fromDegrees");
					}

					if (options.get("toDegrees") != null) {
						toDegrees = (int)options.getNumber("toDegrees");
					}

					
					cx = view.getMeasuredWidth() / 2;
					cy = view.getMeasuredHeight() / 2;
					
					if (options.get("centerX") != null) {
						cx = (int)options.getNumber("centerX");
					}

					if (options.get("centerY") != null) {
						cy = (int)options.getNumber("centerY");
					}
					
					if (options.get("depthZ") != null) {
						depth = (int)options.getNumber("depthZ");
					}

					animation = new Rotate3DAnimation(fromDegrees, toDegrees,
							cx, cy, depth);

				}

			}

			// Names not matched above leave animation null, so nothing starts.
			if (animation == null) {
				break;
			}

			animation.setDuration(duration);
			
			Object callback = options.get("callback");
			
			// A callback is attached only when the option holds an EventTarget; its target is the
			// component for this view, set before the animation is started.
			if (view.getContext() instanceof ActivityCreator && callback instanceof EventTarget) {
				ActivityCreator ac = (ActivityCreator) view.getContext();
				AnimationCallback c = new AnimationCallback(this, ac,(EventTarget) callback);
				c.target = ActivityCreator.getComponent(view);
				animation.setAnimationListener(c);
			}

			// The set is created to share its interpolator with its child, so the effect chosen
			// below applies to the single animation.
			AnimationSet aniset = new AnimationSet(true);
			aniset.addAnimation(animation);

			// Effect names are matched case-insensitively. effectWeight (default 1.5) feeds the
			// accelerate, decelerate, cycle, anticipate, overshoot and anticipateovershoot
			// interpolators, while bounce and linear ignore it. An unknown name keeps the default
			// interpolator.
			if (options.get("effect") != null) {
				
				float effectWeight = 1.5f;
				if (options.get("effectWeight") != null) {
					effectWeight = (float)options.getNumber("effectWeight");
				}

				String effect = options.getString("effect").toLowerCase();
				
				if (effect.equals("bounce")) {
					aniset.setInterpolator(new BounceInterpolator());
				}
				else if (effect.equals("accelerate")) {
					aniset.setInterpolator(new AccelerateInterpolator(effectWeight));
				}
				else if (effect.equals("decelerate")) {
					aniset.setInterpolator(new DecelerateInterpolator(effectWeight));
				} 
				else if (effect.equals("cycle")) {
					aniset.setInterpolator(new CycleInterpolator(effectWeight));
				}
				else if (effect.equals("anticipate")) {
					aniset.setInterpolator(new AnticipateInterpolator(effectWeight));
				} 
				else if (effect.equals("overshoot")) {
					aniset.setInterpolator(new OvershootInterpolator(effectWeight));
				}
				else if (effect.equals("anticipateovershoot")) {
					aniset.setInterpolator(new AnticipateOvershootInterpolator(effectWeight));
				}
				else if (effect.equals("linear")) {
					aniset.setInterpolator(new LinearInterpolator());
				}
			}
			// fillAfter is applied only when the key is present; fill is enabled so the given
			// boolean decides whether the final frame is kept.
			if (options.get("fillAfter") != null) {
				aniset.setFillEnabled(true);
				aniset.setFillAfter(options.getBoolean("fillAfter"));
			}

			view.startAnimation(aniset);

			break;
	
		case 144: // bringToFront
			view.bringToFront();
			break;
		case 145: // sendToBack
			// not supported on android
			break;
		case 146: // showIM
			// The view is made focusable first because requestFocus does nothing on a
			// non-focusable view; the soft keyboard is requested only after focus is asked for.
			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.requestFocus();
			InputMethodManager inputManager = (InputMethodManager) view
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			
			inputManager.showSoftInput(view, 0);
			break;
			
		case 148: // removeFromSuper
			// Detaches the view from its Android parent when that parent is a ViewGroup, then
			// drops script references to this element.
			if (view.getParent() instanceof ViewGroup) {
				ViewGroup parentGroup = (ViewGroup) (view.getParent());
				parentGroup.removeView(view);
			}
			
			Object jsNamespace = this.get("___jsNamespace");
			if(jsNamespace instanceof ScriptObject){
				ScriptObject nameSpace = (ScriptObject)jsNamespace;
				String name = this.getString("name");
				// The name entry is cleared only if it still points to this element, so another
				// element that reused the name keeps its slot.
				if(this.equals(nameSpace.get(name))){
					nameSpace.put(name, null);
				}
			}
			
			// Requires a non-null parent. Only the first matching entry in its childs array is
			// removed, and the loop stops there.
			Object childs = parent.get("childs");
			if(childs instanceof JsonArray){
				JsonArray ja = (JsonArray)childs;
				for(int i=0;i<ja.size();i++){
					if(this.equals(ja.getAt(i))){
						ja.remove(i);
						break;
					}
				}
			}
			
			
			break;
		default:
			// Ids not handled here, including any a subclass passed on, go to the script object's
			// own dispatch.
			super.dispatch(index, p, fromIndex, argc);
			break;
		}

	}
	
	public final View getView() {
		return view;
	}

}
