/*
 * Turns an XML layout description into a live Android view tree and links each created view to a
 * script-side wrapper object. renderLayout stores the scope and calls renderChildren, which walks
 * the element children of a node and dispatches by tag name, either to inline code for simple
 * widgets or to helpers for containers, pages, the sliding menu, icon panels, spinners, lists and
 * grids. Panel containers call back into renderChildren one level deeper, so the XML nesting
 * becomes the view nesting. Most created views pass through bindWrapper, which picks a wrapper
 * with createWrapper, appends it to the parent's childs array, sets it as the view tag and
 * registers its name in jsScope, and through applyLayoutAttrs for size, margins, alignment and
 * state. The scale field multiplies most pixel sizes as they are parsed, and jsScope is the shared
 * table that named wrappers are written into.
 */
package com.pelvitix;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.pelvitix.bridge.BaiduMapBridge;
import com.pelvitix.bridge.CanvasModule;
import com.pelvitix.bridge.CompoundButtonModule;
import com.pelvitix.bridge.GalleryViewBridge;
import com.pelvitix.bridge.GridViewBridge;
import com.pelvitix.bridge.IconPanelBridge;
import com.pelvitix.bridge.ImageViewBridge;
import com.pelvitix.bridge.ListViewBridge;
import com.pelvitix.bridge.MapBridge;
import com.pelvitix.bridge.PageBridge;
import com.pelvitix.bridge.ProgressApi;
import com.pelvitix.bridge.SlidingMenuModule;
import com.pelvitix.bridge.SpinnerElement;
import com.pelvitix.bridge.SubFormBridge;
import com.pelvitix.bridge.TextElement;
import com.pelvitix.bridge.VideoBridge;
import com.pelvitix.bridge.ViewElement;
import com.pelvitix.bridge.WebViewBridge;
import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.AppIconItem;
import com.pelvitix.ui.CarouselLayout;
import com.pelvitix.ui.EditTextWatcher;
import com.pelvitix.ui.FullHeightListView;
import com.pelvitix.ui.GalleryAdapter;
import com.pelvitix.ui.GalleryFlow;
import com.pelvitix.ui.GestureTouchListener;
import com.pelvitix.ui.LinearLayoutEx;
import com.pelvitix.ui.LinedEditText;
import com.pelvitix.ui.ListTemplateAdapter;
import com.pelvitix.ui.MatrixTouchListener;
import com.pelvitix.ui.PLA.MultiColPullListView;
import com.pelvitix.ui.PLA.PLA_ListView;
import com.pelvitix.ui.PageLayout;
import com.pelvitix.ui.PageLayoutEx;
import com.pelvitix.ui.PagedGridLayout;
import com.pelvitix.ui.PullListView;
import com.pelvitix.ui.RelativeLayoutEx;
import com.pelvitix.ui.ScribbleImageView;
import com.pelvitix.ui.SlidingMenu;
import com.pelvitix.ui.TextViewEx;
import com.pelvitix.ui.TouchInterceptScrollView;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.ReflectUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the state shared by every build step: the owning activity, the scope that named wrappers
 * go into, and the scale factor. A component tag creates a child LayoutBuilder with its own
 * jsScope, so names declared inside a component land on that component's wrapper and not in the
 * page scope.
 */
public final class LayoutBuilder {
	/**
	 * Serves as the Context for every created view, resolves script function names through
	 * findFunction, loads images, supplies fontUnit and the form data source, and is itself the
	 * click and item-click listener for several widgets.
	 */
	ActivityCreator activity;
	/**
	 * Scope that bindWrapper reads and writes for every named element, so it must be set, by
	 * renderLayout or by the component code, before any child is built; a null scope would make
	 * the first jsScope.get call throw.
	 */
	public ScriptObject jsScope;
	/**
	 * 适配比例因子
	 */
	public float scale = 1;
	/**
	 * Passed down unchanged to the child builder made for each component tag.
	 */
	public boolean pendingLoad = false;
	/**
	 * A new builder starts with scale 1 and no scope; callers set scale before rendering, because
	 * each size is multiplied at the moment it is parsed and is not recomputed later.
	 */
	public LayoutBuilder(ActivityCreator ac) {
		activity = ac;
	}
	/**
	 * Chooses the wrapper class from the view's runtime type, testing in order and returning on
	 * the first match. The order matters because the tests overlap: CompoundButton is a TextView
	 * subclass, so it is tested before TextView to get the button wrapper, and ViewGroup is tested
	 * near the end so that group types with their own wrapper (pages, sliding menu, lists, grids,
	 * icon panel, maps, galleries) match first; the remaining groups get the sub-form wrapper. A
	 * plain View falls through to ViewElement.
	 */
	public static ViewElement createWrapper(ScriptObject dataSource, View view)
	{
		if (view instanceof CompoundButton)
			return new CompoundButtonModule(dataSource, (CompoundButton) view);
		else if (view instanceof TextView)
			return new TextElement(dataSource, (TextView) view);
		else if (view instanceof WebView)
			return new WebViewBridge(dataSource, (WebView) view);
		else if (view instanceof PageLayout || view instanceof PageLayoutEx)
			return new PageBridge(dataSource, view);
		else if (view instanceof SlidingMenu)
			return new SlidingMenuModule(dataSource, (SlidingMenu) view);
		else if (view instanceof VideoView)
			return new VideoBridge(dataSource, (VideoView) view);
		else if (view instanceof Spinner)
			return new SpinnerElement(dataSource, (Spinner) view);
		else if (view instanceof ScribbleImageView)
			return new CanvasModule(dataSource, (ScribbleImageView) view);
		else if (view instanceof ListView)
			return new ListViewBridge(dataSource, view);
		else if(view instanceof PLA_ListView)
			return new ListViewBridge(dataSource, view);
		else if (view instanceof GridView)
			return new GridViewBridge(dataSource, (GridView) view);
		else if (view instanceof ImageView)
			return new ImageViewBridge(dataSource, (ImageView) view);
		else if(view instanceof ProgressBar)
			return new ProgressApi(dataSource, (ProgressBar)view);
		else if(view instanceof PagedGridLayout)
			return new IconPanelBridge(dataSource, (PagedGridLayout) view);
		else if (view instanceof com.mapbar.android.maps.MapView)
			return new MapBridge(dataSource, view);
		else if (view instanceof com.baidu.mapapi.map.MapView)
			return new BaiduMapBridge(dataSource, view);
		else if (view instanceof GalleryFlow || view instanceof CarouselLayout)
			return new GalleryViewBridge(dataSource, view);
		else if (view instanceof ViewGroup)
			return new SubFormBridge(dataSource, (ViewGroup) view);
		else
			return new ViewElement(dataSource, view);
	}
	/**
	 * 建立模块包装类对象
	 */
	private ViewElement bindWrapper(ScriptObject dataSource, View view, Element xml)
	{
		// Makes sure the parent scope has a childs array; a missing value, null, or any value that
		// is not a JsonArray is replaced by a fresh empty array, so whatever was stored there
		// before is dropped.
		if(!(dataSource.get("childs") instanceof JsonArray))
			dataSource.put("childs", new JsonArray());
		JsonArray children = (JsonArray)dataSource.get("childs");
		/*根据控件类型来建立不同的包装类或通用的包装类*/
		ViewElement vw = createWrapper(dataSource, view);
		// Only the handler names are copied onto the wrapper, under __event__onClick and
		// __event__onTouch; the actual listeners are attached by the caller.
		bindEventAttr(vw, xml, "onClick");
		bindEventAttr(vw, xml, "onTouch");
		// The wrapper becomes the view tag, so code that only holds the View can reach its wrapper
		// through getTag().
		view.setTag(vw);
		// Appending at index size() keeps wrappers in the parent's childs array in document order.
		// The wrapper is appended even when its name clashes with one already registered.
		children.set(children.size(), vw);
		// Naming rules: the name is trimmed, an empty or blank name registers nothing, and a name
		// already present in jsScope is logged and left unregistered, so the first element with a
		// given name wins. A registered wrapper also records its own name and the scope it was
		// placed in under ___jsNamespace.
		if(xml.hasAttribute("name"))
		{
			String name = xml.getAttribute("name").trim();
			if(!name.equals(""))
			{
				if(jsScope.get(name) != null)
					AmoLog.error("aMo", "已经存在命名为" + name + "的组件");
				else
				{
					jsScope.put(name, vw);
					vw.put("name", name);
					vw.put("___jsNamespace", jsScope);
				}
			}
		}
		return vw;
	}
	/**
	 * 加载外部模块组件XML配置文件
	 */
	private static Element loadComponentXml(String path)
	{
		// Returns the component's root element, or null when it cannot be found; each caller
		// checks for null and logs its own message before giving up on that element.
		Element xml = null;
		// Dots in the component name become path separators, so src="a.b.c" loads
		// components/a/b/c.xml through the plugin manager.
		path = path.replace(".", "/");
		Element root = PluginManager.loadPluginXml("components/" + path + ".xml");
		// The two error texts differ only by whether remote loading is enabled; in both cases the
		// result stays null.
		if(root == null)
		{
			if(PluginManager.remoteLoadEnabled)
				AmoLog.error("aMo", "从服务器加载模块:" + path + "失败，网络或编译出错");
			else
				AmoLog.error("aMo", "插件内不存在组件模块:" + path);
		}
		else if(PluginManager.sdkVersion <= 10)
		{
			// When sdkVersion is 10 or lower the component is the first component element found
			// anywhere under the loaded root, and a root without one counts as missing; above 10
			// the loaded root itself is the component.
			NodeList comps = root.getElementsByTagName("component");
			if(comps.getLength() == 0)
				AmoLog.error("aMo", "插件内不存在组件模块:" + path);
			else
				xml = (Element)comps.item(0);
		}else
			xml = root;
		return xml;
	}
	/**
	 * 应用布局属性
	 * @param view 模块对象
	 * @param xml 属性XML标签
	 */
	private void applyLayoutAttrs(View view, Element xml)
	{
		/*解析控件的布局大小*/
		LayoutParams layout = view.getLayoutParams();
		// Callers attach the view to its parent before this runs, and addView gives it the
		// parent's default params type, so this branch is reached only by a view that has none.
		// Plain ViewGroup.LayoutParams carry no weight, margins or gravity, so the weight, margin
		// and alignment blocks below would skip such a view.
		if(layout == null)
		{
			//如果控件还没有布局，则自动创建
			layout = new LayoutParams(0, 0);
			view.setLayoutParams(layout);
		}
		// Width rules: empty or auto gives WRAP_CONTENT, fillparent or 100% gives FILL_PARENT, and
		// any other value must be a whole number that is multiplied by scale and truncated, e.g.
		// width="100" gives 150 at scale 1.5 and 75 at scale 0.75. Values such as "50%" or "12.5"
		// fail to parse, are logged and fall back to WRAP_CONTENT.
		String value = xml.getAttribute("width");//宽度
		if(value.equals("") || value.equalsIgnoreCase("auto"))
			layout.width = LayoutParams.WRAP_CONTENT;
		else if("fillparent".equalsIgnoreCase(value) || "100%".equalsIgnoreCase(value))
			layout.width = LayoutParams.FILL_PARENT;
		else
		{
			try {
				layout.width = Integer.parseInt(value);
				layout.width = (int)(layout.width * scale);
			} catch (Exception e) {
				AmoLog.error("aMo", "width数据格式不正确:" + value);
				layout.width = LayoutParams.WRAP_CONTENT;
			}
		}
		// weight applies only when the params are LinearLayout params, which includes RadioGroup
		// children; under any other parent the attribute is ignored without a log. A non-number is
		// logged and the weight left as it was.
		if(xml.hasAttribute("weight") && (layout instanceof LinearLayout.LayoutParams))
		{
			value = xml.getAttribute("weight");//比例
			try {
				((LinearLayout.LayoutParams)layout).weight = Float.parseFloat(value);
			} catch (Exception e) {
				AmoLog.error("aMo", "weight数据格式不正确:" + value);
			}
		}
		// Height uses exactly the same rules and scaling as width above.
		value = xml.getAttribute("height");//高度
		if(value.equals("") || value.equalsIgnoreCase("auto"))
			layout.height = LayoutParams.WRAP_CONTENT;
		else if("fillparent".equalsIgnoreCase(value) || "100%".equalsIgnoreCase(value))
			layout.height = LayoutParams.FILL_PARENT;
		else
		{
			try {
				layout.height = Integer.parseInt(value);
				layout.height = (int) (layout.height * scale);
			} catch (Exception e) {
				AmoLog.error("aMo", "height数据格式不正确:" + value);
				layout.height = LayoutParams.WRAP_CONTENT;
			}
		}
		// bg never reaches a ProgressBar; for every other view the value is parsed by
		// AmoUtils.parseDrawable and replaces the background drawable.
		if(!(view instanceof ProgressBar) && xml.hasAttribute("bg"))
		{
			value = xml.getAttribute("bg");//背景
			view.setBackgroundDrawable(AmoUtils.parseDrawable(value, false));
		}
		// margin and padding are both read as four integers in left, top, right, bottom order and
		// each is multiplied by scale; for a parsed array {10, 5, 10, 5} at scale 2, left and
		// right become 20 and top and bottom 10. Margins apply only when the params support them,
		// while padding goes straight to the view.
		if(xml.hasAttribute("margin"))
		{
			value = xml.getAttribute("margin");//边缘空间
			int[] arr = AmoUtils.parseIntArray(value);
			if(layout instanceof MarginLayoutParams)
			{
				((MarginLayoutParams)layout).topMargin = (int) (arr[1] * scale);
				((MarginLayoutParams)layout).leftMargin = (int) (arr[0] * scale);
				((MarginLayoutParams)layout).rightMargin =  (int) (arr[2] * scale);
				((MarginLayoutParams)layout).bottomMargin =  (int) (arr[3] * scale);
			}
		}
		if(xml.hasAttribute("padding"))
		{
			value = xml.getAttribute("padding");//填充空间
			int[] arr = AmoUtils.parseIntArray(value);
			view.setPadding((int) (arr[0] * scale), (int) (arr[1] * scale)
					, (int) (arr[2] * scale), (int) (arr[3] * scale));
		}
		// Alignment defaults to left and top. In a LinearLayout both are joined as "h|v" and
		// parsed into one gravity; in a RelativeLayout each becomes an ALIGN_PARENT or CENTER
		// rule, and values other than left, right, center, top and bottom add nothing. Because of
		// the defaults, a RelativeLayout child without align attributes is still pinned to its
		// parent's top-left corner. Under any other parent type alignment is ignored.
		String hAlign = "left";
		if(xml.hasAttribute("align"))
			hAlign = xml.getAttribute("align");//水平对齐方式
		String vAlign = "top";
		if(xml.hasAttribute("vAlign"))
			vAlign = xml.getAttribute("vAlign");//垂直对齐方式
		if(layout instanceof LinearLayout.LayoutParams)
			((LinearLayout.LayoutParams)layout).gravity = AmoUtils.parseGravity(hAlign + "|" + vAlign);
		else if(layout instanceof RelativeLayout.LayoutParams)
		{
			if(vAlign.equalsIgnoreCase("bottom"))
				((RelativeLayout.LayoutParams)layout).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			else if(vAlign.equalsIgnoreCase("top"))
				((RelativeLayout.LayoutParams)layout).addRule(RelativeLayout.ALIGN_PARENT_TOP);
			else if(vAlign.equalsIgnoreCase("center"))
				((RelativeLayout.LayoutParams)layout).addRule(RelativeLayout.CENTER_VERTICAL);
			
			if(hAlign.equalsIgnoreCase("left"))
				((RelativeLayout.LayoutParams)layout).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			else if(hAlign.equalsIgnoreCase("right"))
				((RelativeLayout.LayoutParams)layout).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			else if(hAlign.equalsIgnoreCase("center"))
				((RelativeLayout.LayoutParams)layout).addRule(RelativeLayout.CENTER_HORIZONTAL);
			
		}
		// Each state flag acts only on its non-default value: visible="false" gives GONE, so no
		// space is kept, and enabled="false", focusable="false", selected="true" and
		// pressed="true" do the obvious thing; any other value, or none, leaves the view as it is.
		// Containers check for GONE after this call to decide on delayed loading, so it has to run
		// before that check.
		if("false".equalsIgnoreCase(xml.getAttribute("visible")))
			view.setVisibility(View.GONE);//是否显示
		if("false".equalsIgnoreCase(xml.getAttribute("enabled")))
			view.setEnabled(false);//可用性
		if("true".equalsIgnoreCase(xml.getAttribute("selected")))
			view.setSelected(true);//选中状态
		if("true".equalsIgnoreCase(xml.getAttribute("pressed")))
			view.setPressed(true);//按下状态
		if("false".equalsIgnoreCase(xml.getAttribute("focusable")))
			view.setFocusable(false);//焦点
		// onTouchEvent names a script function; if it resolves, the view becomes long-clickable
		// and a GestureTouchListener replaces any touch listener set earlier. A name that does not
		// resolve is dropped without a log.
		String onTouchEvent = xml.getAttribute("onTouchEvent");//onTouchEvent事件
		if(onTouchEvent != null && onTouchEvent != "")
		{
			EventTarget handler = activity.findFunction(onTouchEvent);
			if(handler != null)
			{
				view.setLongClickable(true);
				view.setOnTouchListener(new GestureTouchListener(activity, view, handler));
			}
		}
	}
	/**
	 * Only btnImg is handled here; it replaces the button graphic of checkboxes, radio buttons and
	 * toggle buttons.
	 */
	private static void applyCompoundButtonAttrs(CompoundButton control, Element xml)
	{
		if(xml.hasAttribute("btnImg"))
			control.setButtonDrawable(AmoUtils.parseDrawable(xml.getAttribute("btnImg"), false));
	}
	/**
	 * Without scaleType an image uses CENTER_INSIDE rather than the platform default FIT_CENTER.
	 */
	private static void applyImageAttrs(ImageView control, Element xml)
	{
		//解析图片的缩放方式
		if(!xml.hasAttribute("scaleType"))
			control.setScaleType(ScaleType.CENTER_INSIDE);
		else
			control.setScaleType(AmoUtils.parseScaleType(xml.getAttribute("scaleType")));
		// This runs after applyLayoutAttrs, so touchable="true" replaces a GestureTouchListener
		// installed from onTouchEvent; an image ends up with one of the two, not both.
		if("true".equalsIgnoreCase(xml.getAttribute("touchable")))
			control.setOnTouchListener(new MatrixTouchListener());
	}
	/**
	 * 应用TextView输入模式属性
	 */
	public static void applyInputType(TextView control, String inputType)
	{
		// Maps a case-insensitive keyword to an InputType combination; unknown or null keywords
		// fall back to plain text. For example positive allows decimals but no sign, NUMBER allows
		// both sign and decimals, and digit allows neither.
		int type = InputType.TYPE_CLASS_TEXT;
		if("password".equalsIgnoreCase(inputType))
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		else if("URI".equalsIgnoreCase(inputType))
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
		else if("phone".equalsIgnoreCase(inputType))
			type = InputType.TYPE_CLASS_PHONE;
		else if("digit".equalsIgnoreCase(inputType))
			type = InputType.TYPE_CLASS_NUMBER;
		else if("NUMBER".equalsIgnoreCase(inputType))
			type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		else if("positive".equalsIgnoreCase(inputType))
			type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		else if("DATETIME".equalsIgnoreCase(inputType))
			type = InputType.TYPE_CLASS_DATETIME;
		else if("DATE".equalsIgnoreCase(inputType))
			type = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
		else if("TIME".equalsIgnoreCase(inputType))
			type = InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
		else if("EMAIL".equalsIgnoreCase(inputType))
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		else
			type = InputType.TYPE_CLASS_TEXT;
		control.setInputType(type);
	}
	private void applyTextAttrs(TextView control, Element xml)
	{
		//解析控件的标题、字体等属性
		String value = xml.getAttribute("text"); //显示文本
		if(value != null && value != "")
			control.setText(value);
		// Colors must use the @color: prefix, possibly reached through an @css: reference resolved
		// first; the seven-character prefix is cut off before parsing. A parsed result of 0 leaves
		// the color unchanged, so fully transparent black cannot be set this way, and any other
		// prefix is only logged.
		if(xml.hasAttribute("textColor"))
		{
			value = xml.getAttribute("textColor");//字体颜色
			if(value.startsWith("@css:"))
				value = AmoUtils.resolveCssStyle(value);
			if(value.startsWith("@color:"))
			{
				int color = AmoUtils.parseColor(value.substring(7));
				if(color != 0)
					control.setTextColor(color);
			}
			else
				AmoLog.error("aMo", "textColor数据格式不正确:" + value);
		}
		if(xml.hasAttribute("textSize"))
		{
			// The size is uppercased, parsed as an integer, multiplied by scale and truncated,
			// then passed with the activity's fontUnit; textSize="15" at scale 1.5 gives 22, not
			// 22.5. A value with a unit suffix such as "15sp" fails to parse and is only logged.
			value = xml.getAttribute("textSize").toUpperCase();//字体大小
			try {
				control.setTextSize(this.activity.fontUnit, (int)(Integer.parseInt(value) * scale));
			} catch (Exception e) {
				AmoLog.error("aMo", "textSize数据格式不正确:" + value);
			}
		}
		// textAlign sets the gravity of the text inside the view, whereas align in
		// applyLayoutAttrs positions the view within its parent.
		if(xml.hasAttribute("textAlign"))
		{
			value = xml.getAttribute("textAlign");//字体对齐
			control.setGravity(AmoUtils.parseGravity(value));
		}
		if(xml.hasAttribute("hint"))
		{
			value = xml.getAttribute("hint");//提示文本
			control.setHint(value);
		}
		// Hint color follows the same @css: and @color: rules as textColor, including skipping a
		// result of 0.
		if(xml.hasAttribute("hintColor"))
		{
			value = xml.getAttribute("hintColor");//提示文本颜色
			if(value.startsWith("@css:"))
				value = AmoUtils.resolveCssStyle(value);
			if(value.startsWith("@color:"))
			{
				int color = AmoUtils.parseColor(value.substring(7));
				if(color != 0)
					control.setHintTextColor(color);
			}
			else
				AmoLog.error("aMo", "hintColor数据格式不正确:" + value);
		}
		// An unrecognised ellipsize value falls back to END. MARQUEE also sets an unlimited repeat
		// count of -1 and makes the view focusable in touch mode, because a TextView marquee
		// scrolls only while the view is focused or selected.
		if(xml.hasAttribute("ellipsize"))
		{
			TruncateAt ellipsize = TruncateAt.END;
			value = xml.getAttribute("ellipsize");
			if("START".equalsIgnoreCase(value))
				ellipsize = TruncateAt.START;
			else if("END".equalsIgnoreCase(value))
				ellipsize = TruncateAt.END;
			else if("MIDDLE".equalsIgnoreCase(value))
				ellipsize = TruncateAt.MIDDLE;
			else if("MARQUEE".equalsIgnoreCase(value))
			{
				ellipsize = TruncateAt.MARQUEE;
				control.setMarqueeRepeatLimit(-1);
				control.setFocusableInTouchMode(true);
			}
			control.setEllipsize(ellipsize);
		}
		// textStyle is matched by substring on the lowercased value, so one value can combine
		// styles, e.g. "bold underline". All four act on the paint: bold is a fake stroke, italic
		// is a horizontal skew of -0.25 rather than an italic typeface, and flags are only ever
		// switched on.
		if(xml.hasAttribute("textStyle"))
		{
			TextPaint tp = control.getPaint();
			value = xml.getAttribute("textStyle").toLowerCase();
			if(value.contains("bold"))
				tp.setFakeBoldText(true);
			if(value.contains("underline"))
				tp.setUnderlineText(true);
			if(value.contains("strikethru"))
				tp.setStrikeThruText(true);
			if(value.contains("italic"))
				tp.setTextSkewX(-0.25f);
		}
		// singleLine changes the view only for an explicit true or false; any other value keeps
		// its current mode.
		if("true".equalsIgnoreCase(xml.getAttribute("singleLine")))
			control.setSingleLine(true);
		if("false".equalsIgnoreCase(xml.getAttribute("singleLine")))
			control.setSingleLine(false);
	}
	/**
	 * Stores a handler name on the wrapper under "__event__" plus the attribute name, so
	 * onClick="doSave" becomes __event__onClick = "doSave". Nothing is stored when the attribute
	 * is missing.
	 */
	private static void bindEventAttr(ViewElement vw, Element el, String tag)
	{
		if(el.hasAttribute(tag))
			vw.put("__event__" + tag, el.getAttribute(tag)); 
	}
	/**
	 * 自定义app icon panel
	 */
	private void addIconPanel(ScriptObject dataSource, ViewGroup panel, Element xml)
	{
		// The icon panel is attached, wrapped and laid out first, then receives the activity and
		// the scale before applyScale runs. Most sizes read below are multiplied by scale here
		// before being handed to the panel.
		PagedGridLayout gp = new PagedGridLayout(activity);
		panel.addView(gp);
		bindWrapper(dataSource, gp, xml);
		applyLayoutAttrs(gp, xml);//应用公共属性
		gp.activityCreator = this.activity;
		gp.scale = this.scale;
		gp.applyScale();
		//应用IconPanel自有的属性
		String value;
		//设置单元格的宽度、高度
		try {
			// Cell size defaults to 80 by 100 unscaled, while given values are scaled, e.g.
			// itemWidth="60" at scale 2 gives 120 with the height left at 100. If either attribute
			// fails to parse, both fall back to 80 by 100, dropping a valid value for the other.
			int wd = 80, hg = 100;
			if(xml.hasAttribute("itemWidth"))
				wd = (int)(Integer.parseInt(xml.getAttribute("itemWidth")) * scale);
			if(xml.hasAttribute("itemHeight"))
				hg = (int)(Integer.parseInt(xml.getAttribute("itemHeight")) * scale);
			gp.setItemSize(wd, hg);
		} catch (Exception e) {
			AmoLog.error("aMo", "IconPanel itemWidth或itemHeight配置有误:" + AmoLog.formatException(e));
			gp.setItemSize(80, 100);
		}
		//设置分页按钮背景样式
		if(xml.hasAttribute("pageIconBg"))
			value = xml.getAttribute("pageIconBg");
		else
			value = "";
		// value keeps the pageIconBg text, or "" when absent, until setDockVisible reads it
		// further down; it is not reassigned in between, and that later call depends on it.
		gp.setIcons(xml.getAttribute("moreIconBg"), xml.getAttribute("badgeBg"),
				xml.getAttribute("deleteBg"), value);
		// moreIconTitle replaces the text of the more item, itemBg becomes the drawable for blank
		// cells, and itemMargin is stored as parsed, without scale.
		if(xml.hasAttribute("moreIconTitle"))
			gp.setMoreText(xml.getAttribute("moreIconTitle"));//设置“更多”文本
		if(xml.hasAttribute("itemBg"))
			gp.blankBackground = AmoUtils.parseDrawable(xml.getAttribute("itemBg"), false);
		//设置项目间距
		if(xml.hasAttribute("itemMargin"))
			gp.margins = AmoUtils.parseIntArray(xml.getAttribute("itemMargin"));
		//设置子项图标大小
		try {
			// Icon size defaults to 22 by 22 scaled. A parsed size of 0 or less is skipped,
			// leaving whatever the panel already holds rather than the default, and a parse error
			// skips both assignments, even a value parsed before the error.
			int iconWidth = (int)(22 * scale), iconHeight = (int)(22 * scale);
			if(xml.hasAttribute("iconWidth"))
				iconWidth = (int)(Integer.parseInt(xml.getAttribute("iconWidth")) * scale);
			if(xml.hasAttribute("iconHeight"))
				iconHeight = (int)(Integer.parseInt(xml.getAttribute("iconHeight")) * scale);
			if(iconWidth > 0)
				gp.iconWidth = iconWidth;
			if(iconHeight > 0)
				gp.iconHeight = iconHeight;
		} catch (Exception e) {
			AmoLog.error("aMo", "IconPanel iconWidth或iconHeight配置有误:" + e.getMessage());
		}
		//设置子项文字大小、颜色
		int color = 0xFF404040, fontSize = 16;
		// itemTitleFontSize is not scaled; one that is not a plain integer keeps 16. A title
		// colour that resolves to 0 is replaced by white.
		if(xml.hasAttribute("itemTitleColor"))
			color = AmoUtils.getColorValue(xml.getAttribute("itemTitleColor"));
		try {
			if(xml.hasAttribute("itemTitleFontSize"))
				fontSize = Integer.parseInt(xml.getAttribute("itemTitleFontSize"));
		} catch (Exception e) {
			AmoLog.error("aMo", "IconPanel itemTitleFontSize配置有误:" + e.getMessage());
		}
		gp.setTextStyle(color != 0 ? color : 0xFFFFFFFF, fontSize);
		//设置徽章数字样式
		try {
			// Badge defaults are 22 by 22 scaled, font size 12 and white numbers; the color
			// variable is reused here to hold the badge font size. A parse error skips
			// setBadgeStyle entirely, so the panel keeps its own badge style.
			int wd = (int)(22 * scale), hg = (int)(22 * scale);
			color = 12;
			if(xml.hasAttribute("badgeWidth"))
				wd = (int)(Integer.parseInt(xml.getAttribute("badgeWidth")) * scale);
			if(xml.hasAttribute("badgeHeight"))
				hg = (int)(Integer.parseInt(xml.getAttribute("badgeHeight")) * scale);
			int badgeColor;
			if(xml.hasAttribute("badgeNumColor"))
				badgeColor = AmoUtils.getColorValue(xml.getAttribute("badgeNumColor"));
			else
				badgeColor = 0xFFFFFFFF;
			if(xml.hasAttribute("badgeNumFontSize"))
				color = Integer.parseInt(xml.getAttribute("badgeNumFontSize"));
			gp.setBadgeStyle(badgeColor != 0 ? badgeColor : 0xFFFFFFFF, color, wd, hg);
		} catch (Exception e) {
			AmoLog.error("aMo", "IconPanel badgeWidth、badgeHeight或badgeNumFontSize配置有误:" + e.getMessage());
		}
		//设置分页点样式
		try {
			// Page dots default to 6 by 6 scaled, with margin 8 and space 10 unscaled.
			// pageIconSize, when present, sets both sides and overrides pageIconWidth and
			// pageIconHeight. Only the exact lower-case value "bottom" selects Gravity.BOTTOM;
			// anything else gives TOP, and a parse error skips setDotStyle.
			int wd = (int)(6 * scale), hg = (int)(6 * scale), margin = 8, space = 10;
			if(xml.hasAttribute("pageIconSize"))
				wd = hg = (int)(Integer.parseInt(xml.getAttribute("pageIconSize")) * scale);
			else
			{
				if(xml.hasAttribute("pageIconWidth"))
					wd = (int)(Integer.parseInt(xml.getAttribute("pageIconWidth")) * scale);
				if(xml.hasAttribute("pageIconHeight"))
					hg = (int)(Integer.parseInt(xml.getAttribute("pageIconHeight")) * scale);
			}
			if(xml.hasAttribute("pageIconMargin"))
				margin = Integer.parseInt(xml.getAttribute("pageIconMargin"));
			if(xml.hasAttribute("pageIconSpace"))
				space = Integer.parseInt(xml.getAttribute("pageIconSpace"));
			gp.setDotStyle(wd, hg, margin, space,
					"bottom".equals(xml.getAttribute("pageIconAlign"))? Gravity.BOTTOM : Gravity.TOP);
		} catch (Exception e) {
			AmoLog.error("aMo", "IconPanel pageIcon相关配置有误:" + e.getMessage());
		}
		//添加“更多”按钮
		gp.addMoreItem();
		// The more item is added before the configured items, and layout stays suspended until the
		// loop has added them all. The dock is shown only when pageIconBg was non-empty, and
		// showMore and editable need the exact lower-case "true".
		gp.setSuspendLayout(true);
		gp.setDockVisible(!"".equals(value));
		gp.setMoreShown("true".equals(xml.getAttribute("showMore")));
		gp.setClickEnabled("true".equals(xml.getAttribute("editable")));//是否可编辑
		//添加子项数据
		Element te;
		// getElementsByTagName searches all descendants, not only direct children, so nested item
		// elements are added too. Each item is parsed in its own try, so a bad badgeNum skips that
		// item alone, logged with its 1-based position, and the others still load.
		NodeList items = xml.getElementsByTagName("item");
		for(int i = 0; i < items.getLength(); i ++)
		{
			try {
				te = (Element)items.item(i);
				AppIconItem item = new AppIconItem(gp);
				// key, title, iconImg, bg, badgeNum and deleteEnable become the item's label,
				// caption, iconName, background, badgeCount and deletable; deleteEnable counts
				// only for the exact lower-case "true".
				if(te.hasAttribute("key"))
					item.label = te.getAttribute("key");
				if(te.hasAttribute("title"))
					item.caption = te.getAttribute("title");
				if(te.hasAttribute("iconImg"))
					item.iconName = te.getAttribute("iconImg");
				if(te.hasAttribute("bg"))
					item.background = AmoUtils.parseDrawable(te.getAttribute("bg"), false);
				if(te.hasAttribute("badgeNum"))
					item.badgeCount = Integer.parseInt(te.getAttribute("badgeNum"));
				if(te.hasAttribute("deleteEnable"))
					item.deletable = "true".equals(te.getAttribute("deleteEnable"));
				gp.addItem(item);
			} catch (Exception e) {
				AmoLog.error("aMo", "IconPanel第" + (i+1) + "个item配置有误:" + AmoLog.formatException(e));
			}
		}
		// Every item error is caught inside the loop, so layout is resumed here after the last
		// item in all cases.
		gp.setSuspendLayout(false);
		//设置事件处理
		String callback = xml.getAttribute("onItemEvent");
		if(callback != null && callback != "")
		{
			EventTarget target = this.activity.findFunction(callback);
			if(target != null)
				gp.callback = target;
			else
				AmoLog.error("aMo", "onItemEvent函数" + callback + "不存在");
		}
	}
	/**
	 * 创建块容器
	 */
	private void addPanelContainer(ScriptObject dataSource, ViewGroup parent, Element xml, int level)
	{
		// The type attribute picks the container: relative, scroll in either orientation, flipper,
		// radiogroup, or, for any other value or none, a LinearLayoutEx. The scroll, flipper and
		// radiogroup branches build, wrap and fill their views themselves and return; relative and
		// the default branch only create the view and fall through to the shared tail at the end.
		String name = xml.getAttribute("type");
		ViewGroup container;
		if("relative".equalsIgnoreCase(name))
		{
			RelativeLayoutEx rpi = new RelativeLayoutEx(activity);
			container = rpi;
			// bgMargin is handed to the container as parsed integers, without scale; the default
			// branch does the same through setEdgeInsets.
			if(xml.hasAttribute("bgMargin"))
				rpi.setMargins(AmoUtils.parseIntArray(xml.getAttribute("bgMargin")));
		}
		else if("scroll".equalsIgnoreCase(name))
		{//滚动模块，可设置为ScrollView使用
			String orientation = xml.getAttribute("orientation");
			// The horizontal scroll view is attached, laid out and wrapped before its inner
			// LinearLayout exists. The inner layout gets no wrapper of its own, so the children
			// rendered into it register under the scroll view's wrapper.
			if("horizontal".equalsIgnoreCase(orientation))
			{
				HorizontalScrollView horScroll = new HorizontalScrollView(activity);
				parent.addView(horScroll);
				applyLayoutAttrs(horScroll, xml);//应用公共属性
				SubFormBridge wrapper = (SubFormBridge)bindWrapper(dataSource, horScroll, xml);
				// Gives this wrapper its own empty childs array; renderChildren below passes the
				// wrapper as the data source, so each child's bindWrapper appends to it.
				wrapper.put("childs", new JsonArray());
				/*ScrollView水平滚动时，必须放置一个子容器，否则不生效*/
				LinearLayout subContainer = new LinearLayout(activity);
				subContainer.setBackgroundColor(0x00000000);
				horScroll.addView(subContainer);
				// These params exist only because the addView call just before assigned the scroll
				// view's default ones. A wrap-content width is what lets the row extend past the
				// visible width and scroll, while the height fills the scroll view.
				LayoutParams layout = subContainer.getLayoutParams();
				layout.width = LayoutParams.WRAP_CONTENT;
				layout.height = LayoutParams.FILL_PARENT;
				subContainer.setOrientation(LinearLayout.HORIZONTAL);
				// scrollBar="none" hides the horizontal bar and turns off the horizontal fading
				// edge.
				if("none".equalsIgnoreCase(xml.getAttribute("scrollBar")))
				{
					horScroll.setHorizontalScrollBarEnabled(false);
					horScroll.setHorizontalFadingEdgeEnabled(false);
				}
				//设置作用域
				wrapper.dataSource = this.jsScope;
				wrapper.scale = this.scale;
				wrapper.innerLayout = subContainer;
				// Delayed loading needs both conditions: the view is already GONE after
				// applyLayoutAttrs and delayLoad is "true". Its children are then not built;
				// loaded is set false and the XML node is kept in xmlRoot. Otherwise the children
				// are rendered now, one level deeper, into the inner layout.
				if(horScroll.getVisibility() == View.GONE && "true".equalsIgnoreCase(xml.getAttribute("delayLoad")))
				{
					wrapper.loaded = false;
					wrapper.xmlRoot = xml;
				}
				else
					renderChildren(wrapper, subContainer, xml, level + 1);//加载子控件
				return;
			}
			else
			{
				// The vertical case mirrors the horizontal one, using a TouchInterceptScrollView
				// and a vertical inner LinearLayout that fills the width and wraps its height.
				ScrollView viewScroll = new TouchInterceptScrollView(activity);
				parent.addView(viewScroll);
				applyLayoutAttrs(viewScroll, xml);//应用公共属性
				SubFormBridge wrapper = (SubFormBridge)bindWrapper(dataSource, viewScroll, xml);
				wrapper.put("childs", new JsonArray());
				/*ScrollView滚动时，必须放置一个子容器，否则不生效*/
				LinearLayout subContainer = new LinearLayout(activity);
				subContainer.setBackgroundColor(0x00000000);
				viewScroll.addView(subContainer);
				LayoutParams layout = subContainer.getLayoutParams();
				layout.width = LayoutParams.FILL_PARENT;
				layout.height = LayoutParams.WRAP_CONTENT;
				subContainer.setOrientation(LinearLayout.VERTICAL);
				// scrollBar="none" here hides the vertical bar and disables the horizontal fading
				// edge.
				if("none".equalsIgnoreCase(xml.getAttribute("scrollBar")))
				{
					viewScroll.setVerticalScrollBarEnabled(false);
					viewScroll.setHorizontalFadingEdgeEnabled(false);
				}
				//设置作用域
				wrapper.dataSource = this.jsScope;
				wrapper.scale = this.scale;
				wrapper.innerLayout = subContainer;
				if(viewScroll.getVisibility() == View.GONE && "true".equalsIgnoreCase(xml.getAttribute("delayLoad")))
				{
					wrapper.loaded = false;
					wrapper.xmlRoot = xml;
				}
				else
					renderChildren(wrapper, subContainer, xml, level + 1);//加载子控件
				return;
			}
		}
		else if("flipper".equalsIgnoreCase(name))
		{
			// A ViewFlipper holds its children directly, with no inner layout, so innerLayout is
			// not set on this wrapper.
			ViewFlipper subContainer = new ViewFlipper(activity);
			parent.addView(subContainer);
			applyLayoutAttrs(subContainer, xml);//应用公共属性
			SubFormBridge wrapper = (SubFormBridge)bindWrapper(dataSource, subContainer, xml);
			wrapper.put("childs", new JsonArray());
			/*设置作用域*/
			wrapper.dataSource = this.jsScope;
			wrapper.scale = this.scale;
			if(subContainer.getVisibility() == View.GONE && "true".equalsIgnoreCase(xml.getAttribute("delayLoad")))
			{
				wrapper.loaded = false;
				wrapper.xmlRoot = xml;
			}
			else
				renderChildren(wrapper, subContainer, xml, level + 1);//加载子控件
			return;
		}
		else if("radiogroup".equalsIgnoreCase(name))
		{//分组
			// The radio group is wrapped before applyLayoutAttrs runs, and its wrapper receives
			// dataSource only in the delayed case and never receives scale. Children are rendered
			// straight into the group, which is what lets RadioGroup keep its radio buttons
			// mutually exclusive.
			RadioGroup subContainer = new RadioGroup(activity);
			parent.addView(subContainer);
			SubFormBridge wrapper = (SubFormBridge)bindWrapper(dataSource, subContainer, xml);
			wrapper.put("childs", new JsonArray());
			applyLayoutAttrs(subContainer, xml);//应用公共属性
			String orientation = xml.getAttribute("orientation");
			if("horizontal".equalsIgnoreCase(orientation))
				subContainer.setOrientation(LinearLayout.HORIZONTAL);
			else
				subContainer.setOrientation(LinearLayout.VERTICAL);
			// align on a radio group or linear container also sets the container's own gravity for
			// its children, in addition to the position applyLayoutAttrs gives the container
			// inside its parent.
			if(xml.hasAttribute("align"))
			{
				String value = xml.getAttribute("align");//水平对齐
				subContainer.setGravity(AmoUtils.parseGravity(value));
			}
			if(subContainer.getVisibility() == View.GONE && "true".equalsIgnoreCase(xml.getAttribute("delayLoad")))
			{
				/*设置作用域*/
				wrapper.dataSource = this.jsScope;
				wrapper.loaded = false;
				wrapper.xmlRoot = xml;
			}
			else
				renderChildren(wrapper, subContainer, xml, level + 1);//加载子控件
			return;
		}
		else
		{
			// The default container is vertical unless orientation is "horizontal", the reverse of
			// the platform LinearLayout default.
			LinearLayoutEx subContainer = new LinearLayoutEx(activity);
			container = subContainer;
			String orientation = xml.getAttribute("orientation");
			if("horizontal".equalsIgnoreCase(orientation))
				subContainer.setOrientation(LinearLayout.HORIZONTAL);
			else
				subContainer.setOrientation(LinearLayout.VERTICAL);
			if(xml.hasAttribute("align"))
			{
				String value = xml.getAttribute("align");//水平对齐
				subContainer.setGravity(AmoUtils.parseGravity(value));
			}
			if(xml.hasAttribute("bgMargin"))
				subContainer.setEdgeInsets(AmoUtils.parseIntArray(xml.getAttribute("bgMargin")));
		}
		// Shared tail for the relative and linear containers: attach, lay out, wrap with a fresh
		// childs array, copy scope and scale, then either defer the children or render them one
		// level deeper.
		parent.addView(container);
		applyLayoutAttrs(container, xml);//应用公共属性
		SubFormBridge wrapper = (SubFormBridge)bindWrapper(dataSource, container, xml);
		wrapper.put("childs", new JsonArray());
		/*设置作用域*/
		wrapper.dataSource = this.jsScope;
		wrapper.scale = this.scale;
		if(container.getVisibility() == View.GONE && "true".equalsIgnoreCase(xml.getAttribute("delayLoad")))
		{
			wrapper.loaded = false;
			wrapper.xmlRoot = xml;
		}
		else
			renderChildren(wrapper, container, xml, level + 1);//加载子控件
	}
	/**
	 * 建立下拉列表控件
	 */
	private void addCombo(ScriptObject jsScope, ViewGroup container, Element xml)
	{
		// Items come from the value attribute of each item descendant, in document order; an item
		// without value adds an empty entry. Padding is cleared before applyLayoutAttrs, so a
		// padding attribute still takes effect.
		Spinner spinner = new Spinner(this.activity);
		container.addView(spinner);
		spinner.setPadding(0, 0, 0, 0);
		// The jsScope parameter hides the field of the same name, but bindWrapper still registers
		// the name in the field.
		bindWrapper(jsScope, spinner, xml);
		applyLayoutAttrs(spinner, xml);//应用公共属性
		//应用Spinner自有的属性
		if(xml.hasAttribute("prompt"))
			spinner.setPrompt(xml.getAttribute("prompt"));
		// The closed spinner uses the platform simple_spinner_item layout and the open list uses
		// simple_spinner_dropdown_item, set just before the adapter is attached.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.activity, android.R.layout.simple_spinner_item);
		NodeList itemList = xml.getElementsByTagName("item");
		Element item;
		for(int i = 0; i < itemList.getLength(); i ++)
		{
			item = (Element)itemList.item(i);
			adapter.add(item.getAttribute("value"));
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		//设置默认选中项
		if(xml.hasAttribute("select"))
		{
			// select is a zero-based index; a non-number is logged and the spinner keeps its
			// default first entry.
			String value = xml.getAttribute("select");
			try {
				spinner.setSelection(Integer.parseInt(value));
			} catch (Exception e) {
				AmoLog.error("aMo", "select数据格式不正确:" + value);
			}
		}
		// Text color and size are not applied to the spinner directly but stored on a
		// SpinnerStyleListener that becomes its item-selected listener. Defaults are black and 0;
		// a color without the @color: prefix keeps black, while a parsed color is kept even when
		// it is 0. The size is an integer times scale, truncated.
		int color = Color.BLACK, fontSize = 0;
		if(xml.hasAttribute("textColor"))
		{
			String value = xml.getAttribute("textColor");
			if(value.startsWith("@css:"))
				value = AmoUtils.resolveCssStyle(value);
			if(value.startsWith("@color:"))
				color = AmoUtils.parseColor(value.substring(7));
			else
				AmoLog.error("aMo", "textColor数据格式不正确:" + value);
		}
		if(xml.hasAttribute("textSize"))
		{
			String value = xml.getAttribute("textSize").toUpperCase();//字体大小
			try {
				fontSize = (int)(Integer.parseInt(value) * scale);
			} catch (Exception e) {
				AmoLog.error("aMo", "textSize数据格式不正确:" + value);
			}
		}
		SpinnerStyleListener listener = new SpinnerStyleListener(this);
		listener.textColor = color;
		listener.textSize = fontSize;
		// This replaces any item-selected listener on the spinner, so other selection handling has
		// to go through SpinnerStyleListener.
		spinner.setOnItemSelectedListener(listener);
	}
	private void addPage(ScriptObject jsScope, ViewGroup container, Element xml, int level)
	{
		/*建立滑页主体容器*/
		PageLayout page = new PageLayout(this.activity);
		// Panel and div children become pages, the first header and first footer become side
		// views, and pageIndex and onPageEvent are applied only after every page exists.
		container.addView(page);
		applyLayoutAttrs(page, xml);//应用公共属性
		ViewElement wrapper = bindWrapper(jsScope, page, xml);
		/*应用Page模块自身的一些属性*/
		String style = xml.getAttribute("style");//滑动的类型: flat | fold | cube 
		// style selects a scroll mode: fold gives 2, cube gives 0, and flat or anything else gives
		// 1. For any mode except cube, orient then gives a lock mode of 2 for both, 1 for vertical
		// and 0 otherwise; with cube setLockMode is never called.
		int type = 1;
		if("fold".equalsIgnoreCase(style))
			type = 2;
		else if("cube".equalsIgnoreCase(style))
			type = 0;
		page.setScrollMode(type);
		if(type != 0)
		{
			String orient = xml.getAttribute("orient");
			type = 0;
			if("both".equalsIgnoreCase(orient))
				type = 2;
			else if("vertical".equalsIgnoreCase(orient))
				type = 1;
			page.setLockMode(type);
		}
		/*获取子panel容器*/
		boolean hasLeft = false, hasRight = false;
		// Only direct element children are read here, unlike the getElementsByTagName searches
		// elsewhere. Each page is built by addPanelContainer with the page's wrapper as data
		// source, so page wrappers land in that wrapper's childs, which bindWrapper creates on
		// first use.
		NodeList elements = xml.getChildNodes();
		Element e;
		for(int i = 0; i < elements.getLength(); i ++)
		{
			Node node = elements.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			e = (Element)elements.item(i);
			String name = e.getTagName();
			if(name.equalsIgnoreCase("panel") || name.equalsIgnoreCase("div"))
			{
				addPanelContainer(wrapper, page, e, level + 1);
				continue;
			}
			// Only the first header and first footer count; later ones and unknown tags are
			// skipped silently. They are RelativeLayouts wrapped with createWrapper rather than
			// bindWrapper, so they get no view tag, no name, no layout attributes and no entry in
			// the page wrapper's childs, although their own children are bound normally.
			if(!hasLeft && name.equalsIgnoreCase("header"))
			{
				RelativeLayout header = new RelativeLayout(this.activity);
				ViewElement headerWrapper = createWrapper(wrapper, header);
				renderChildren(headerWrapper, header, e, level + 1);//加载子控件
				page.setLeftView(header);
				hasLeft = true;
			}
			else if(!hasRight && name.equalsIgnoreCase("footer"))
			{
				RelativeLayout footer = new RelativeLayout(this.activity);
				ViewElement footerWrapper = createWrapper(wrapper, footer);
				renderChildren(footerWrapper, footer, e, level + 1);//加载子控件
				page.setRightView(footer);
				hasRight = true;
			}
		}
		// pageIndex is applied after all pages are added; a non-integer is logged and the page
		// stays where it was.
		if(xml.hasAttribute("pageIndex"))
		{
			String value = xml.getAttribute("pageIndex");//加载时默认的页面索引
			try {
				page.setCurrentPage(Integer.parseInt(value));
			} catch (Exception e2) {
				AmoLog.error("aMo", "pageIndex数据格式不正确:" + value);
			}
		}
		// onPageEvent is stored only when the function resolves; an unknown name is dropped
		// without a log.
		String onPage = xml.getAttribute("onPageEvent");//onPage事件
		if(onPage != null && onPage != "")
		{//判断指定的函数是否正确
			EventTarget target = this.activity.findFunction(onPage);
			if(target != null)
				page.eventTarget = target;
		}
	}
	/**
	 * 建立列表控件
	 */
	private void addMultiColList(ScriptObject jsScope, ViewGroup container, Element xml)
	{
		// Builds a multi-column pull list. Most of the code validates the configuration and
		// returns on failure, which leaves the list attached and wrapped but without an adapter on
		// the view.
		MultiColPullListView list;
		// cols defaults to 2 and values below 2 are raised to 2 with a log, so 2 is the minimum; a
		// non-number is logged and keeps 2.
		int cols = 2;
		if(xml.hasAttribute("cols"))
		{
			String value = xml.getAttribute("cols").toUpperCase();//列表总列数
			try {
				cols = Integer.parseInt(value);
				if(cols < 2)
				{
					cols = 2;
					AmoLog.error("aMo", "multiColList cols必须大于2");
				}
			} catch (Exception e) {
				AmoLog.error("aMo", "multiColList cols数据格式不正确:" + value);
			}
		}
		// cols is parsed first because the view takes the column count in its constructor.
		list = new MultiColPullListView(this.activity, cols);
		container.addView(list);
		ViewElement wrapper = bindWrapper(jsScope, list, xml);
		wrapper.put("childs", new JsonArray());
		applyLayoutAttrs(list, xml);//应用公共属性
		//应用列表自有的属性
		if(xml.hasAttribute("dividerBg"))
			list.setDivider(AmoUtils.parseDrawable(xml.getAttribute("dividerBg"), false));
		//应用列表自有的属性
		if(xml.hasAttribute("dividerHeight"))
		{
			// dividerHeight is used in raw pixels, without scale.
			String value = xml.getAttribute("dividerHeight");//分隔线高度
			try {
				list.setDividerHeight(Integer.parseInt(value));
			} catch (Exception e) {
				AmoLog.error("aMo", "dividerHeight格式不正确:" + value);
			}
		}
		// The cache color hint is made transparent and the vertical fading edge turned off
		// whatever the XML says.
		list.setCacheColorHint(Color.TRANSPARENT);
		list.setVerticalFadingEdgeEnabled(false);
		//如果未配置大小，则设置为填充
		LayoutParams layout = list.getLayoutParams();
		// Lists fill their parent by default: a missing width or height becomes FILL_PARENT,
		// replacing the WRAP_CONTENT that applyLayoutAttrs set, and inside a LinearLayout a
		// missing weight becomes 1.
		if(!xml.hasAttribute("weight") && (layout instanceof LinearLayout.LayoutParams))
			((LinearLayout.LayoutParams)layout).weight = 1;
		if(!xml.hasAttribute("width"))
			layout.width = LayoutParams.FILL_PARENT;
		if(!xml.hasAttribute("height"))
			layout.height = LayoutParams.FILL_PARENT;
		//读取数据源，并判断数据绑定事件
		String dataBind = xml.getAttribute("onItemDataBound");
		// Validation chain: onItemDataBound must name an existing function, onGetListCustomInfo
		// must too when given, and there must be exactly one itemTemplate descendant. Each failure
		// is logged, and none of them lets the code reach adapter creation.
		if(dataBind.equals(""))
			AmoLog.error("aMo", "multiColList必须配置onItemDataBound事件处理函数");
		else
		{//判断指定的函数是否正确
			EventTarget bindFun = this.activity.findFunction(dataBind);
			if(bindFun == null)
				AmoLog.error("aMo", "multiColList onItemDataBound函数" + dataBind + "不存在");
			else
			{
				EventTarget customFun = null;
				String custom = xml.getAttribute("onGetListCustomInfo");
				if(!custom.equals(""))
				{
					customFun = this.activity.findFunction(custom);
					if(customFun == null)
					{
						AmoLog.error("aMo", "multiColList onGetListCustomInfo函数" + custom + "不存在");
						return;
					}
				}
				NodeList nodes = xml.getElementsByTagName("itemTemplate");
				if(nodes.getLength() == 0)
					AmoLog.error("aMo", "multiColList必须配置itemTemplate");
				else if(nodes.getLength() > 1)
					AmoLog.error("aMo", "multiColList只能配置一个itemTemplate");
				else
				{
					Element itemTemplate;
					Element temp = (Element)nodes.item(0);
					// An itemTemplate with src loads its layout from a component file; without src
					// the itemTemplate element is itself the template. The itemTemplate element
					// temp is handed to the adapter in both cases, together with the resolved
					// template.
					if(temp.hasAttribute("src"))
					{
						itemTemplate = loadComponentXml(temp.getAttribute("src"));
						if(itemTemplate == null)
						{
							AmoLog.error("aMo", "multiColList itemTemplate加载组件模板文件失败!");
							return;
						}
					}
					else
						itemTemplate = (Element)nodes.item(0);
					ScriptObject dataSource = null;
					// dataSource has three forms: "AppData.key" reads key from
					// PluginManager.dataStore, "frm.dataSource" alone uses the activity's data
					// source object itself, and "frm.dataSource.key" reads key from it after
					// dropping the one separator character. Any other form is logged, and with no
					// activity data source the list gets null.
					if(xml.hasAttribute("dataSource"))
					{
						String value = xml.getAttribute("dataSource");
						if(value.startsWith("AppData."))
						{
							// "AppData." is eight characters, so "AppData.users" looks up "users".
							value = value.substring(8);
							dataSource = BridgeValues.toScriptObject(PluginManager.dataStore.get(value)); 
						}
						else if(value.startsWith("frm.dataSource"))
						{
							value = value.substring("frm.dataSource".length());
							if(this.activity.getDataSource() != null)
							{
								if(value.length() == 0)
									dataSource = this.activity.getDataSource();//如果是引用数据源，那么直接使用当前的数据源
								else
									dataSource = BridgeValues.toScriptObject(this.activity.getDataSource().get(
											value.substring(1)));
							}
						}
						else
							AmoLog.error("aMo", "multiColList dataSource只能配置AppData或frm.dataSource的对象属性");
					}
					//初始化列表
					ListTemplateAdapter adapter = new ListTemplateAdapter(activity, wrapper
							, temp, itemTemplate, dataSource, bindFun, customFun, true);
					// The adapter takes the builder's scale and is registered on the wrapper
					// before any header, footer or listener is attached; unlike the plain list and
					// grid adapters it also receives customFun and a true flag.
					adapter.scale = this.scale;
					((ListViewBridge)wrapper).setAdapter(adapter);
					//获取下拉刷新模板
					nodes = xml.getElementsByTagName("refreshHeader");
					// refreshHeader is optional, but when present it must be unique, have a src
					// and load. Any of these failures returns at once, so the header template,
					// list.setAdapter, the item listeners, the hint label and the footer are then
					// never set up.
					if(nodes.getLength() > 0)
					{
						if(nodes.getLength() > 1)
						{
							AmoLog.error("aMo", "multiColList只能配置一个refreshHeader");
							return;
						}
						Element refreshTag = (Element)nodes.item(0);
						if(!refreshTag.hasAttribute("src"))
						{
							AmoLog.error("aMo", "multiColList refreshHeader必须配置src属性");
							return;
						}
						Element refreshHeader = loadComponentXml(refreshTag.getAttribute("src"));
						if(refreshHeader == null)
						{
							AmoLog.error("aMo", "multiColList refreshHeader加载组件模板文件失败!");
							return;
						}
						// initHeader receives both the refreshHeader element and its loaded
						// template; onStateChange gets a ListStateListener only if the function
						// resolves.
						list.initHeader(this.activity, wrapper, refreshTag, refreshHeader);
						String stateChanged = refreshTag.getAttribute("onStateChange");
						if(stateChanged != null && stateChanged != "")
						{//判断指定的函数是否正确
							EventTarget target = this.activity.findFunction(stateChanged);
							if(target != null)
								list.setRefreshListener(new ListStateListener(this, wrapper, this.activity, target));
							else
								AmoLog.error("aMo", "onStateChange函数" + stateChanged + "不存在");
						}
					}
					//获取列表标题栏模板
					String headerTemplate = xml.getAttribute("headerTemplate");
					// headerTemplate and footerTemplate name component files; a load failure is
					// only logged and the list carries on without that part. The header is built
					// before list.setAdapter and the footer after it.
					if(!headerTemplate.equals(""))
					{
						Element headerXml;
						headerXml = loadComponentXml(headerTemplate);
						if(headerXml == null)
						{
							AmoLog.error("aMo", "multiColList headerTemplate加载组件模板文件失败!");
						}
						else
						{
							adapter.headerTemplate = headerXml;
							adapter.buildHeader();
						}
					}
					// The view receives its adapter only here, after the optional refresh and
					// header setup.
					list.setAdapter(adapter);
					//设置列表的消息事件
					String click = xml.getAttribute("onItemClick");
					// Item clicks here use ListPositionListener and ListPositionHandler objects,
					// whereas the plain list and grid send item events to the activity. The
					// handler name is copied onto the wrapper only when the function resolves.
					if(click != null && click != "")
					{//判断指定的函数是否正确
						EventTarget target = this.activity.findFunction(click);
						if(target != null)
						{
							bindEventAttr(wrapper, xml, "onItemClick");
							list.setOnItemClickListener(new ListPositionListener(this, wrapper, this.activity, target));
						}
					}
					String lclick = xml.getAttribute("onItemLongClick");
					if(lclick != null && lclick != "")
					{//判断指定的函数是否正确
						EventTarget target = this.activity.findFunction(lclick);
						if(target != null)
						{
							list.setLongClickable(true);
							bindEventAttr(wrapper, xml, "onItemLongClick");
							list.setOnItemLongClickListener(new ListPositionHandler(this, wrapper, this.activity, target));
						}
					}
					//查找有没有配置hintLabel属性
					nodes = xml.getElementsByTagName("hintLabel");
					// hintLabel needs a RelativeLayout parent so the label can sit over the list;
					// otherwise a toast and a log report it and no label is made. Only the first
					// hintLabel is used. It is shown when there is no data source or it is an
					// empty JsonArray, and hidden otherwise, including any data source that is not
					// a JsonArray.
					if(nodes.getLength() > 0)
					{
						if(!(container instanceof RelativeLayout))
						{
							AmoUtils.showToast(this.activity, "multiColList配置的hintLabel属性不正确", false);
							AmoLog.error("aMo", "multiColList配置了hintLabel属性,Panel type属性必须是relative");
						}else
						{
							Element hintTag = (Element)nodes.item(0);
							TextView labelHint = new TextView(this.activity);
							container.addView(labelHint);
							applyLayoutAttrs(labelHint, hintTag);
							applyTextAttrs(labelHint, hintTag);
							((ListViewBridge)wrapper).emptyView = labelHint;
							// The label was added after the list to the same parent; bringToFront
							// keeps it drawn above the list.
							labelHint.bringToFront();
							if(dataSource == null)
								labelHint.setVisibility(View.VISIBLE);
							else if(dataSource instanceof JsonArray && ((JsonArray)dataSource).size() <= 0)
								labelHint.setVisibility(View.VISIBLE);
							else
								labelHint.setVisibility(View.GONE);
						}
					}
					//获取列表底部模板
					String footerTemplate = xml.getAttribute("footerTemplate");
					if(!footerTemplate.equals(""))
					{
						Element footerXml;
						footerXml = loadComponentXml(footerTemplate);
						if(footerXml == null)
						{
							AmoLog.error("aMo", "multiColList footerTemplate加载组件模板文件失败!");
						}
						else
						{
							adapter.footerTemplate = footerXml;
							adapter.buildFooter();
						}
					}
				}
			}
		}
	}
	private void addPageEx(ScriptObject jsScope, ViewGroup container, Element xml, int level)
	{
		/*建立滑页主体容器*/
		PageLayoutEx page = new PageLayoutEx(this.activity);
		// Works like addPage without style, orient, header or footer: only panel and div children
		// become pages, then pageIndex and onPageEvent are applied.
		container.addView(page);
		applyLayoutAttrs(page, xml);//应用公共属性
		ViewElement wrapper = bindWrapper(jsScope, page, xml);
		/*获取子panel容器*/
		NodeList elements = xml.getChildNodes();
		Element e;
		for(int i = 0; i < elements.getLength(); i ++)
		{
			Node node = elements.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			e = (Element)elements.item(i);
			String name = e.getTagName();
			if(name.equalsIgnoreCase("panel") || name.equalsIgnoreCase("div"))
				addPanelContainer(wrapper, page, e, level + 1);
		}
		if(xml.hasAttribute("pageIndex"))
		{
			String value = xml.getAttribute("pageIndex");//加载时默认的页面索引
			try {
				page.setCurrentPage(Integer.parseInt(value));
			} catch (Exception e2) {
				AmoLog.error("aMo", "pageIndex数据格式不正确:" + value);
			}
		}
		String onPage = xml.getAttribute("onPageEvent");//onPage事件
		if(onPage != null && onPage != "")
		{//判断指定的函数是否正确
			EventTarget target = this.activity.findFunction(onPage);
			if(target != null)
				page.eventTarget = target;
		}
	}
	private void addGrid(ScriptObject jsScope, ViewGroup container, Element xml)
	{
		// Grid spacing starts at 0 both ways. space, when present, sets both gaps and spaceH and
		// spaceV are then ignored; otherwise each can be set on its own. All spacing values are
		// raw pixels, without scale.
		GridView grid = new GridView(this.activity);
		container.addView(grid);
		ViewElement wrapper = bindWrapper(jsScope, grid, xml);
		wrapper.put("childs", new JsonArray());
		applyLayoutAttrs(grid, xml);//应用公共属性
		//应用Grid自有的属性
		grid.setHorizontalSpacing(0);
		grid.setVerticalSpacing(0);
		if(xml.hasAttribute("space"))
		{
			String value = xml.getAttribute("space");//单元格间距，包括垂直和水平间距
			try {
				int v = Integer.parseInt(value);
				grid.setHorizontalSpacing(v);
				grid.setVerticalSpacing(v);
			} catch (Exception e) {
				AmoLog.error("aMo", "space格式不正确:" + value);
			}
		}
		else
		{
			if(xml.hasAttribute("spaceH"))
			{
				String value = xml.getAttribute("spaceH");//单元格间距，水平间距
				try {
					grid.setHorizontalSpacing(Integer.parseInt(value));
				} catch (Exception e) {
					AmoLog.error("aMo", "spaceH格式不正确:" + value);
				}
			}
			if(xml.hasAttribute("spaceV"))
			{
				String value = xml.getAttribute("spaceV");//单元格间距，垂直间距
				try {
					grid.setVerticalSpacing(Integer.parseInt(value));
				} catch (Exception e) {
					AmoLog.error("aMo", "spaceV格式不正确:" + value);
				}
			}
		}
		// cols defaults to 4; a non-number is logged and the platform's column setting is left as
		// it was.
		if(xml.hasAttribute("cols"))
		{
			String value = xml.getAttribute("cols");//列数
			try {
				grid.setNumColumns(Integer.parseInt(value));
			} catch (Exception e) {
				AmoLog.error("aMo", "cols格式不正确:" + value);
			}
		}
		else
			grid.setNumColumns(4);
		grid.setCacheColorHint(0);
		grid.setVerticalFadingEdgeEnabled(false);
		//如果未配置大小，则设置为填充
		LayoutParams layout = grid.getLayoutParams();
		// Grids fill their parent when width, height or weight is missing, following the same
		// rules as the multi-column list.
		if(!xml.hasAttribute("weight") && (layout instanceof LinearLayout.LayoutParams))
			((LinearLayout.LayoutParams)layout).weight = 1;
		if(!xml.hasAttribute("width"))
			layout.width = LayoutParams.FILL_PARENT;
		if(!xml.hasAttribute("height"))
			layout.height = LayoutParams.FILL_PARENT;
		//读取数据源，并判断数据绑定事件
		String dataBind = xml.getAttribute("onItemDataBound");
		// Validation and dataSource rules match the multi-column list, but there is no
		// onGetListCustomInfo, refresh header, header or footer template here.
		if(dataBind.equals(""))
			AmoLog.error("aMo", "grid必须配置onItemDataBound事件处理函数");
		else
		{//判断指定的函数是否正确
			EventTarget bindFun = this.activity.findFunction(dataBind);
			if(bindFun == null)
				AmoLog.error("aMo", "grid onItemDataBound函数" + dataBind + "不存在");
			else
			{
				NodeList nodes = xml.getElementsByTagName("itemTemplate");
				if(nodes.getLength() == 0)
					AmoLog.error("aMo", "grid必须配置itemTemplate");
				else if(nodes.getLength() > 1)
					AmoLog.error("aMo", "grid只能配置一个itemTemplate");
				else
				{
					Element itemTemplate;
					Element temp = (Element)nodes.item(0);
					if(temp.hasAttribute("src"))
					{
						itemTemplate = loadComponentXml(temp.getAttribute("src"));
						if(itemTemplate == null)
						{
							AmoLog.error("aMo", "grid itemTemplate加载组件模板文件失败!");
							return;
						}
					}
					else
						itemTemplate = (Element)nodes.item(0);
					ScriptObject dataSource = null;
					if(xml.hasAttribute("dataSource"))
					{
						String value = xml.getAttribute("dataSource");
						if(value.startsWith("AppData."))
						{
							value = value.substring(8);
							dataSource = BridgeValues.toScriptObject(PluginManager.dataStore.get(value)); 
						}
						else if(value.startsWith("frm.dataSource"))
						{
							value = value.substring("frm.dataSource".length());
							if(this.activity.getDataSource() != null)
							{
								if(value.length() == 0)
									dataSource = this.activity.getDataSource();//如果是引用数据源，那么直接使用当前的数据源
								else
									dataSource = BridgeValues.toScriptObject(this.activity.getDataSource().get(
											value.substring(1)));
							}
						}
						else
							AmoLog.error("aMo", "list dataSource只能配置AppData或frm.dataSource的对象属性");
					}
					//初始化列表
					ListTemplateAdapter adapter = new ListTemplateAdapter(activity, wrapper, temp, itemTemplate, dataSource, bindFun);
					adapter.scale = this.scale;
					((GridViewBridge)wrapper).setAdapter(adapter);
					// The activity is the item click and long-click listener; the wrapper keeps
					// the handler name under __event__onItemClick or __event__onItemLongClick, set
					// only when the function exists.
					grid.setAdapter(adapter);
					//设置列表的消息事件
					String click = xml.getAttribute("onItemClick");
					if(click != null && click != "")
					{//判断指定的函数是否正确
						EventTarget target = this.activity.findFunction(click);
						if(target != null)
						{
							bindEventAttr(wrapper, xml, "onItemClick");
							grid.setOnItemClickListener(this.activity);
						}
					}
					//设置列表的长按消息事件
					String longClick = xml.getAttribute("onItemLongClick");
					if(longClick != null && longClick != "")
					{//判断指定的函数是否正确
						EventTarget target = this.activity.findFunction(longClick);
						if(target != null)
						{
							grid.setLongClickable(true);
							bindEventAttr(wrapper, xml, "onItemLongClick");
							grid.setOnItemLongClickListener(this.activity);
						}
					}
					//查找有没有配置hintLabel属性
					nodes = xml.getElementsByTagName("hintLabel");
					if(nodes.getLength() > 0)
					{
						// The hint label follows the same RelativeLayout requirement and
						// visibility rules as in the multi-column list.
						if(!(container instanceof RelativeLayout))
						{
							AmoUtils.showToast(this.activity, "grid配置的hintLabel属性不正确", false);
							AmoLog.error("aMo", "grid配置了hintLabel属性,Panel type属性必须是relative");
						}else
						{
							Element labelTag = (Element)nodes.item(0);
							TextView labelHint = new TextView(this.activity);
							container.addView(labelHint);
							applyLayoutAttrs(labelHint, labelTag);
							applyTextAttrs(labelHint, labelTag);
							((GridViewBridge)wrapper).emptyView = labelHint;
							labelHint.bringToFront();
							if(dataSource == null)
								labelHint.setVisibility(View.VISIBLE);
							else if(dataSource instanceof JsonArray && ((JsonArray)dataSource).size() <= 0)
								labelHint.setVisibility(View.VISIBLE);
							else
								labelHint.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}
	private void addSlidingMenu(ScriptObject jsScope, ViewGroup container, Element xml, int level)
	{
		/*建立侧边栏主体容器*/
		SlidingMenu slidingMenu = new SlidingMenu(this.activity);
		// A sliding menu needs two panel children: the first becomes the menu and the second the
		// content. Each is built inside a new RelativeLayout holder whose wrapper comes from
		// createWrapper, and addPanelContainer then builds the panel in that holder with the
		// holder's wrapper as data source.
		container.addView(slidingMenu);
		applyLayoutAttrs(slidingMenu, xml);//应用公共属性
		ViewElement wrapper = bindWrapper(jsScope, slidingMenu, xml);
		/*获取子panel容器*/
		boolean hasMenu = false, hasMain = false;
		NodeList elements = xml.getChildNodes();
		Element e;
		for(int i = 0; i < elements.getLength(); i ++)
		{
			Node node = elements.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			e = (Element)elements.item(i);
			String name = e.getTagName();
			// The continue after the first panel sends the second panel to the content branch;
			// further panels and other tags are ignored.
			if(!hasMenu && name.equalsIgnoreCase("panel"))
			{
				RelativeLayout menuPanel = new RelativeLayout(this.activity);
				ViewElement panelWrapper = createWrapper(wrapper, menuPanel);
				// The holder is handed to the sliding menu before the panel is built inside it.
				slidingMenu.setMenuView(menuPanel);
				addPanelContainer(panelWrapper, menuPanel, e, level + 1);
				hasMenu = true;
				continue;
			}
			if(!hasMain && name.equalsIgnoreCase("panel"))
			{
				RelativeLayout mainPanel = new RelativeLayout(this.activity);
				ViewElement panelWrapper = createWrapper(wrapper, mainPanel);
				slidingMenu.setContentView(mainPanel);
				addPanelContainer(panelWrapper, mainPanel, e, level + 1);
				hasMain = true;
			}
		}
		// With fewer than two panels the menu view is removed from its parent after logging, but
		// its wrapper stays registered in jsScope and in the parent's childs.
		if(!hasMenu || !hasMain)
		{
			AmoLog.error("aMo", "SlidingMenu必须配置两个子panel");
			container.removeView(slidingMenu);
		}
	}
	/**
	 * 初始化布局源代码
	 */
	public final void renderLayout(ScriptObject dataSource, ViewGroup root, Element xml)
	{
		// Entry point: the given data source becomes the naming scope for the whole tree, and
		// rendering starts at level 0. A later call replaces jsScope.
		jsScope = dataSource;
		renderChildren(dataSource, root, xml, 0);
	}
	/**
	 * 加载子节点布局
	 */
	public final void renderChildren(ScriptObject dataSource, ViewGroup root, Element xml, int level)
	{
		// Builds an indent of one space per nesting level, used only as a prefix for debug log
		// lines; level 3 gives three spaces.
		String prefix = "";
		for(int i = 0; i < level; i ++)
			prefix += " ";
		Element e;
		NodeList elements = xml.getChildNodes();
		// Walks direct children in document order, skipping text, comments and other non-element
		// nodes. Tag names are matched case-insensitively, and views are added to root in the
		// order they appear. Unknown tags are logged and skipped, and script tags are ignored
		// here.
		for(int i = 0; i < elements.getLength(); i ++)
		{
			Node node = elements.item(i);
			if(node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			e = (Element)elements.item(i);
			String name = e.getTagName();
			/************************加载布局容器****************************/
			if(name.equalsIgnoreCase("panel") || name.equalsIgnoreCase("div"))
			{
				AmoLog.debug("aMo", prefix + "加载div...");
				addPanelContainer(dataSource, root, e, level);
				continue;
			}
			if(name.equalsIgnoreCase("page"))
			{
				AmoLog.debug("aMo", prefix + "加载page...");
				addPage(dataSource, root, e, level);
				continue;
			}
			if(name.equalsIgnoreCase("pageex"))
			{
				AmoLog.debug("aMo", prefix + "加载pageEx...");
				addPageEx(dataSource, root, e, level);
				continue;
			}
			if(name.equalsIgnoreCase("SlidingMenu"))
			{
				AmoLog.debug("aMo", prefix + "加载SlidingMenu...");
				addSlidingMenu(dataSource, root, e, level);
				continue;
			}
			// A component tag inlines a component file inside a RelativeLayout holder. The holder
			// is wrapped with the tag's name and events, but its layout attributes come from the
			// component file's root. Its children are built by a fresh LayoutBuilder whose jsScope
			// is the holder's wrapper, so names inside the component register on that wrapper and
			// cannot clash with page names. The level is not increased.
			if(name.equalsIgnoreCase("component"))
			{
				AmoLog.debug("aMo", prefix + "加载component...");
				// A missing or empty src is logged and the tag skipped before any view is created.
				if(!e.hasAttribute("src") || e.getAttribute("src").equals(""))
				{
					AmoLog.error("aMo", "component必须配置模块对应名称src属性");
					continue;
				}
				else
				{
					Element comp = loadComponentXml(e.getAttribute("src"));
					if(comp == null)
					{
						AmoLog.error("aMo", "component加载配置文件失败!");
						continue;
					}
					RelativeLayout ordComponent = new RelativeLayout(this.activity);
					// visible="false" on the tag hides the holder before it is attached;
					// applyLayoutAttrs later applies the component root's visible attribute as
					// well.
					if("false".equalsIgnoreCase(e.getAttribute("visible")))
						ordComponent.setVisibility(View.GONE);
					root.addView(ordComponent);
					//应用公共属性
					ViewElement vewWrapper = bindWrapper(dataSource, ordComponent, e);
					// A fresh childs array on the holder's wrapper collects the wrappers of the
					// component's own children.
					vewWrapper.put("childs", new JsonArray());
					applyLayoutAttrs(ordComponent, comp);
					//加载子控件
					LayoutBuilder subLoader = new LayoutBuilder(activity);
					// The child builder inherits scale and pendingLoad, and its jsScope must be
					// set before renderChildren because bindWrapper reads it for every named
					// child.
					subLoader.scale = this.scale;
					subLoader.pendingLoad = this.pendingLoad;
					subLoader.jsScope = vewWrapper;
					subLoader.renderChildren(vewWrapper, ordComponent, comp, level);
				}
				continue;
			}
			/*******************加载子控件***********************/
			if(name.equalsIgnoreCase("button"))
			{
				AmoLog.debug("aMo", prefix + "加载button...");
				// Buttons lose their default padding unless a padding attribute is given. onClick
				// is wired only when the named function exists, and then the activity is the click
				// listener; bindWrapper has already stored the name under __event__onClick.
				Button button = new Button(this.activity);
				root.addView(button);
				bindWrapper(dataSource, button, e);
				applyLayoutAttrs(button, e);//应用公共属性
				applyTextAttrs(button, e);
				if(!e.hasAttribute("padding"))
					button.setPadding(0, 0, 0, 0);
				//应用按钮自有的属性
				String click = e.getAttribute("onClick");
				if(click != null && click != "")
				{//判断指定的函数是否正确
					EventTarget handler = this.activity.findFunction(click);
					if(handler != null)
						button.setOnClickListener(this.activity);
				}
			}
			else if(name.equalsIgnoreCase("checkbox"))
			{
				AmoLog.debug("aMo", prefix + "加载checkbox...");
				// Checkbox, radio button and toggle button share the text and btnImg handling, and
				// checked="true" is the only value that sets the initial state.
				CheckBox checkbox = new CheckBox(this.activity);
				root.addView(checkbox);
				bindWrapper(dataSource, checkbox, e);
				applyLayoutAttrs(checkbox, e);//应用公共属性
				applyTextAttrs(checkbox, e);
				applyCompoundButtonAttrs(checkbox, e);
				//应用按钮自有的属性
				if("true".equalsIgnoreCase(e.getAttribute("checked")))
					checkbox.setChecked(true);
				String onClick = e.getAttribute("onClick");
				if(onClick != null && onClick != "")
				{//判断指定的函数是否正确
					EventTarget handler = this.activity.findFunction(onClick);
					if(handler != null)
						checkbox.setOnClickListener(this.activity);
				}
			}
			else if(name.equalsIgnoreCase("radiobutton"))
			{
				AmoLog.debug("aMo", prefix + "加载radiobutton...");
				RadioButton radiobutton = new RadioButton(this.activity);
				root.addView(radiobutton);
				bindWrapper(dataSource, radiobutton, e);
				applyLayoutAttrs(radiobutton, e);//应用公共属性
				applyTextAttrs(radiobutton, e);
				applyCompoundButtonAttrs(radiobutton, e);
				
				//应用按钮自有的属性
				if("true".equalsIgnoreCase(e.getAttribute("checked")))
					radiobutton.setChecked(true);
				String onClick = e.getAttribute("onClick");
				if(onClick != null && onClick != "")
				{//判断指定的函数是否正确
					EventTarget handler = this.activity.findFunction(onClick);
					if(handler != null)
						radiobutton.setOnClickListener(this.activity);
				}
			}
			else if(name.equalsIgnoreCase("ToggleButton"))
			{
				AmoLog.debug("aMo", prefix + "加载ToggleButton...");
				// Unlike the checkbox and radio button, the toggle button gets no onClick wiring
				// here; textOn and textOff set the labels for the two states.
				ToggleButton togglebutton = new ToggleButton(this.activity);
				root.addView(togglebutton);
				bindWrapper(dataSource, togglebutton, e);
				applyLayoutAttrs(togglebutton, e);//应用公共属性
				applyTextAttrs(togglebutton, e);
				applyCompoundButtonAttrs(togglebutton, e);
				
				//应用按钮自有的属性
				if("true".equalsIgnoreCase(e.getAttribute("checked")))
					togglebutton.setChecked(true);
				if(e.hasAttribute("textOn"))
					togglebutton.setTextOn(e.getAttribute("textOn"));
				if(e.hasAttribute("textOff"))
					togglebutton.setTextOff(e.getAttribute("textOff"));
			}
			else if(name.equalsIgnoreCase("combo"))
			{
				AmoLog.debug("aMo", prefix + "加载combo...");
				addCombo(dataSource, root, e);
			}
			else if(name.equalsIgnoreCase("textbox"))
			{
				AmoLog.debug("aMo", prefix + "加载textbox...");
				// Text boxes are LinedEditText views. Without textAlign the gravity is set to TOP,
				// and without inputType plain text is used.
				LinedEditText edit = new LinedEditText(this.activity);
				root.addView(edit);
				ViewElement wrapper = bindWrapper(dataSource, edit, e);
				applyLayoutAttrs(edit, e);//应用公共属性
				applyTextAttrs(edit, e);
				//应用输入框自有的属性
				if("true".equalsIgnoreCase(e.getAttribute("singleLine")))edit.setSingleLine(true);
				// This has to follow applyTextAttrs, which sets gravity only when textAlign is
				// given.
				if(!e.hasAttribute("textAlign"))
					edit.setGravity(Gravity.TOP);
				if(e.hasAttribute("inputType"))
					applyInputType(edit, e.getAttribute("inputType"));
				else
					edit.setInputType(InputType.TYPE_CLASS_TEXT);
				// setInputType above turns on single-line mode for any type without the multi-line
				// flag. The singleLine="false", maxLines and lines settings therefore have to run
				// after it, or they would be undone.
				// singleLine="false" switches the box to lined mode showing 20 lines, unless lines
				// or maxLines below change it.
				if("false".equalsIgnoreCase(e.getAttribute("singleLine"))){
					edit.setSingleLine(false);
					edit.setLines(20);//默认显示20行
					edit.showLines = true;//默认显示为line模式
				}
				// maxLines and lines take effect only above 1, where they switch to multi-line,
				// set the count and turn on lined mode; maxLines clears single-line mode even for
				// 1 or a bad value, while lines does not. lines runs last and setLines fixes both
				// minimum and maximum, so lines="5" with maxLines="10" gives exactly 5 lines.
				if(e.hasAttribute("maxLines"))
				{//必须把singleLine设为false
					edit.setSingleLine(false);
					String value = e.getAttribute("maxLines");
					try {
						int v = Integer.parseInt(value);
						if(v > 1)
						{
							edit.setSingleLine(false);
							edit.setMaxLines(v);
							edit.showLines = true;
						}
					} catch (Exception e2) {
						AmoLog.error("aMo", "maxLines格式不正确:" + value);
					}
				}
				if(e.hasAttribute("lines"))
				{//必须把singleLine设为false
					String value = e.getAttribute("lines");
					try {
						int v = Integer.parseInt(value);
						if(v > 1)
						{
							edit.setSingleLine(false);
							edit.setLines(v);
							edit.showLines = true;
						}
					} catch (Exception e2) {
						AmoLog.error("aMo", "lines格式不正确:" + value);
					}
				}
				String onClick = e.getAttribute("onClick");
				if(onClick != null && onClick != "")
				{//判断指定的函数是否正确
					EventTarget handler = this.activity.findFunction(onClick);
					if(handler != null)
						edit.setOnClickListener(this.activity);
				}
				// onTextChange adds an EditTextWatcher only when the function exists and copies
				// the name onto the wrapper as __event__onTextChange; adding a watcher keeps any
				// others attached.
				String onChange = e.getAttribute("onTextChange");
				if(onChange != null && onChange != "")
				{//判断指定的函数是否正确
					EditTextWatcher watcher;
					EventTarget handler = this.activity.findFunction(onChange);
					if(handler != null)
					{
						bindEventAttr(wrapper, e, "onTextChange");
						watcher = new EditTextWatcher(edit, this.activity);
						edit.addTextChangedListener(watcher);
					}
				}
				// The box is made focusable and clickable at the end, which undoes
				// focusable="false" from applyLayoutAttrs.
				edit.setFocusable(true);
				edit.setClickable(true);
				// lineHeight and lineColor apply only when lined mode was turned on above. The
				// parsed lineHeight is kept in lineWidth, and a positive value n adds n + 1 pixels
				// of spacing with multiplier 1, e.g. lineHeight="30" adds 31; it is not scaled.
				// lineColor is read inside this block, so it is ignored without lineHeight.
				if(edit.showLines && e.hasAttribute("lineHeight"))
				{//线条间距
					String value = e.getAttribute("lineHeight");//行高
					try {
						edit.lineWidth = Integer.parseInt(value);
						if(edit.lineWidth > 0)
							edit.setLineSpacing(edit.lineWidth + 1, 1.0f);
					} catch (Exception e2) {
						AmoLog.error("aMo", "lineHeight格式不正确:" + value);
					}
					if(e.hasAttribute("lineColor"))
					{//线条颜色，默认采用系统颜色
						value = e.getAttribute("lineColor");
						if(value.startsWith("@css:"))
							value = AmoUtils.resolveCssStyle(value);
						if(value.startsWith("@color:"))
							edit.lineColor = AmoUtils.parseColor(value.substring(7));
						else
							AmoLog.error("aMo", "lineColor数据格式不正确:" + value);
					}
				}
			}
			else if(name.equalsIgnoreCase("image"))
			{
				AmoLog.debug("aMo", prefix + "加载image...");
				// Both image and imageButton load src through activity.loadImage, passing the
				// view, before scaleType and touchable are applied.
				ImageView img = new ImageView(this.activity);
				root.addView(img);
				bindWrapper(dataSource, img, e);
				applyLayoutAttrs(img, e);//应用公共属性
				//解析图片
				if(e.hasAttribute("src"))
				{
					img.setImageDrawable(this.activity.loadImage(img, e.getAttribute("src")));
				}
				applyImageAttrs(img, e);
				//应用图片自有的属性
				String onClick = e.getAttribute("onClick");
				if(onClick != null && onClick != "")
				{//判断指定的函数是否正确
					EventTarget handler = this.activity.findFunction(onClick);
					if(handler != null)
						img.setOnClickListener(this.activity);
				}
			}
			else if(name.equalsIgnoreCase("imageButton"))
			{
				AmoLog.debug("aMo", prefix + "加载ImageButton...");
				ImageButton imgBtn = new ImageButton(this.activity);
				root.addView(imgBtn);
				bindWrapper(dataSource, imgBtn, e);
				applyLayoutAttrs(imgBtn, e);//应用公共属性
				//解析按钮的图片
				if(e.hasAttribute("src"))
				{
					imgBtn.setImageDrawable(this.activity.loadImage(imgBtn, e.getAttribute("src")));
				}
				applyImageAttrs(imgBtn, e);
				//应用按钮自有的属性
				String onClick = e.getAttribute("onClick");
				if(onClick != null && onClick != "")
				{//判断指定的函数是否正确
					EventTarget handler = this.activity.findFunction(onClick);
					if(handler != null)
						imgBtn.setOnClickListener(this.activity);
				}
			}
			else if(name.equalsIgnoreCase("canvas"))
			{
				AmoLog.debug("aMo", prefix + "加载pallete...");
				// The canvas always uses MATRIX scale type with an identity matrix. foreColor
				// follows the @color: rules and skips 0, strokeWidth is an unscaled integer, and
				// drawEnable and scaleable switch on only for "true".
				ScribbleImageView img = new ScribbleImageView(this.activity);
				root.addView(img);
				bindWrapper(dataSource, img, e);
				applyLayoutAttrs(img, e);//应用公共属性
				img.setScaleType(ScaleType.MATRIX);
				img.setImageMatrix(new Matrix());
				if(e.hasAttribute("foreColor"))
				{//画笔的颜色
					String value = e.getAttribute("foreColor");
					if(value.startsWith("@css:"))
						value = AmoUtils.resolveCssStyle(value);
					if(value.startsWith("@color:"))
					{
						int color = AmoUtils.parseColor(value.substring(7));
						if(color != 0)
							img.setStrokeColor(color);
					}
					else
						AmoLog.error("aMo", "foreColor数据格式不正确:" + value);
				}
				if(e.hasAttribute("strokeWidth"))
				{//画笔线条的宽度
					String value = e.getAttribute("strokeWidth");//画笔大小
					try {
						img.setStrokeWidth(Integer.parseInt(value));
					} catch (Exception e2) {
						AmoLog.error("aMo", "strokeWidth格式不正确:" + value);
					}
				}
				if("true".equalsIgnoreCase(e.getAttribute("drawEnable")))
					img.setScribbleMode(true);
				if("true".equalsIgnoreCase(e.getAttribute("scaleable")))
					img.setFitMode(true);
			}
			else if(name.equalsIgnoreCase("iconPanel"))
			{
				AmoLog.debug("aMo", prefix + "加载IconPanel...");
				addIconPanel(dataSource, root, e);
			}
			else if(name.equalsIgnoreCase("gallery"))
			{
				AmoLog.debug("aMo", prefix + "加载gallery...");
				// The gallery gets a GalleryAdapter with a non-negative item count, where an
				// invalid or negative itemCount gives 0, and the adapter is also stored on the
				// wrapper.
				GalleryFlow gallery = new GalleryFlow(this.activity);
				root.addView(gallery);
				GalleryViewBridge wrapper = (GalleryViewBridge)bindWrapper(dataSource, gallery, e);
				applyLayoutAttrs(gallery, e);//应用公共属性
				int itemCount = 0;
				if(e.hasAttribute("itemCount"))
				{
					String value = e.getAttribute("itemCount");
					try {
						itemCount = Integer.parseInt(value);
					} catch (Exception e2) {
						AmoLog.error("aMo", "itemCount数据格式不正确:" + value);
						itemCount = 0;
					}
					if(itemCount < 0)
						itemCount = 0;
				}
				GalleryAdapter adapter = new GalleryAdapter(activity); 
				adapter.setItemCount(itemCount);
				gallery.setAdapter(adapter);
				gallery.setPadding(0, 0, 0, 0);
				wrapper.adapter = adapter;
				if(e.hasAttribute("itemBg"))
				{
					String value = e.getAttribute("itemBg");
					adapter.itemBackground = AmoUtils.parseDrawable(value, false);
				}
				// itemWidth and itemHeight follow the width rules of applyLayoutAttrs except that
				// empty and auto are not accepted: both fail integer parsing, are logged and fall
				// back to WRAP_CONTENT. Numbers are scaled, e.g. itemWidth="120" at scale 0.5
				// gives 60.
				String width = e.getAttribute("itemWidth");
				if("fillparent".equalsIgnoreCase(width)
						|| "100%".equalsIgnoreCase(width))
					adapter.thumbWidth = LayoutParams.FILL_PARENT;
				else
				{
					try {
						adapter.thumbWidth = Integer.parseInt(width);
						adapter.thumbWidth = (int) (adapter.thumbWidth * scale);
					} catch (Exception e2) {
						AmoLog.error("aMo", "itemWidth数据格式不正确:" + width);
						adapter.thumbWidth = LayoutParams.WRAP_CONTENT;
					}
				}
				String height = e.getAttribute("itemHeight");
				if("fillparent".equalsIgnoreCase(height)
						|| "100%".equalsIgnoreCase(height))
					adapter.thumbHeight = LayoutParams.FILL_PARENT;
				else
				{
					try {
						adapter.thumbHeight = Integer.parseInt(height);
						adapter.thumbHeight = (int) (adapter.thumbHeight * scale);
					} catch (Exception e2) {
						AmoLog.error("aMo", "itemHeight数据格式不正确:" + height);
						adapter.thumbHeight = LayoutParams.WRAP_CONTENT;
					}
				}
				gallery.setVerticalFadingEdgeEnabled(false);
				gallery.setHorizontalFadingEdgeEnabled(false);
				// style sets matching modes on adapter and gallery: flat 2, flatEx 3, 3dreflect 1,
				// anything else 0. The flat styles turn transforms off with spacing 5 or 1; the 3D
				// ones turn them on with spacing -20, so neighbouring items overlap.
				String style = e.getAttribute("style");
				//加入样式
				if("flat".equalsIgnoreCase(style))
				{//平铺
					gallery.transformEnabled = false;
					adapter.displayMode = 2;
					gallery.interactionMode = 2;
					gallery.setSpacing(5);
				}
				else if("flatEx".equalsIgnoreCase(style))
				{//平铺-有遮罩
					gallery.transformEnabled = false;
					adapter.displayMode = 3;
					gallery.interactionMode = 3;
					gallery.setSpacing(1);
				}
				else if("3dreflect".equalsIgnoreCase(style))
				{//3D-带镜像
					gallery.transformEnabled = true;
					adapter.displayMode = 1;
					gallery.interactionMode = 1;
					gallery.setSpacing(-20);
				}
				else
				{//默认为3D
					gallery.transformEnabled = true;
					adapter.displayMode = 0;
					gallery.interactionMode = 0;
					gallery.setSpacing(-20);
					gallery.setSpacing(-20);
				}
				//添加选项改变事件处理
				String onSelected = e.getAttribute("onSelectionChange");
				// The adapter itself becomes the selection and click listener and receives the
				// handler only when the function exists; an unknown name is logged.
				if(onSelected != null && onSelected != "")
				{//判断指定的函数是否正确
					EventTarget handler = this.activity.findFunction(onSelected);
					if(handler != null)
					{
						gallery.setOnItemSelectedListener(adapter);
						adapter.selectHandler = handler;
					}
					else
						AmoLog.error("aMo", "onSelectionChange函数" + onSelected + "不存在");
				}
				//添加选项点击事件处理
				String onItemClick = e.getAttribute("onItemClick");
				if(onItemClick != null && onItemClick != "")
				{//判断指定的函数是否正确
					EventTarget handler = this.activity.findFunction(onItemClick);
					if(handler != null)
					{
						gallery.setOnItemClickListener(adapter);
						adapter.clickHandler = handler;
					}
					else
						AmoLog.error("aMo", "onItemClick函数" + onItemClick + "不存在");
				}
			}
			else if(name.equalsIgnoreCase("label"))
			{
				AmoLog.debug("aMo", prefix + "加载label...");
				// Labels are TextViewEx views and take only the common layout and text attributes.
				TextViewEx labelEx = new TextViewEx(this.activity);
				root.addView(labelEx);
				bindWrapper(dataSource, labelEx, e);
				applyLayoutAttrs(labelEx, e);//应用公共属性
				applyTextAttrs(labelEx, e);
			}
			else if(name.equalsIgnoreCase("progressBar"))
			{
				AmoLog.debug("aMo", prefix + "加载progressBar...");
				// The style attribute must be "horizontal" to switch the bar to a determinate
				// horizontal bar; any other value keeps the default spinning indicator.
				ProgressBar progress = new ProgressBar(this.activity);
				root.addView(progress);
				bindWrapper(dataSource, progress, e);
				applyLayoutAttrs(progress, e);//应用公共属性
				if("horizontal".equalsIgnoreCase(e.getAttribute("style")))
				{//通过反射关闭仅不确定模式，再设置水平进度条样式
					ReflectUtil.setField(progress, "mOnlyIndeterminate", new Boolean(false));
					progress.setIndeterminate(false);
					progress.setProgressDrawable(this.activity.getResources().getDrawable(
							android.R.drawable.progress_horizontal));
					progress.setIndeterminateDrawable(this.activity.getResources().getDrawable(
							android.R.drawable.progress_indeterminate_horizontal));
				}
				// max is set before value, so a value above the default maximum of 100 is not
				// clamped to it.
				if(e.hasAttribute("max"))
				{
					String value = e.getAttribute("max");//最大值
					try {
						progress.setMax(Integer.parseInt(value));
					} catch (Exception e2) {
						AmoLog.error("aMo", "max数据格式不正确:" + value);
					}
				}
				if(e.hasAttribute("value"))
				{
					String value = e.getAttribute("value");//当前进度
					try {
						progress.setProgress(Integer.parseInt(value));
					} catch (Exception e2) {
						AmoLog.error("aMo", "value数据格式不正确:" + value);
					}
				}
			}
			else if(name.equalsIgnoreCase("webview"))
			{
				AmoLog.debug("aMo", prefix + "加载webview...");
				// The web view requests focus as soon as it is attached. Zoom is on unless
				// zoomable="false", and JavaScript is on only for javaScript="true".
				WebView web = new WebView(this.activity);
				root.addView(web);
				WebViewBridge wrapper = (WebViewBridge)bindWrapper(dataSource, web, e);
				applyLayoutAttrs(web, e);//应用公共属性
				web.requestFocus();
				if(!"false".equalsIgnoreCase(e.getAttribute("zoomable")))
				{
					web.getSettings().setSupportZoom(true);
					web.getSettings().setBuiltInZoomControls(true);
				}
				if("true".equalsIgnoreCase(e.getAttribute("javaScript")))
					web.getSettings().setJavaScriptEnabled(true);
				// With a resolvable onProgress function the view gets a WebProgressClient and a
				// WebPageClient sharing that handler; otherwise it gets a UrlOverrideClient.
				// Clients are set before loadUrl, so the first page load already goes through
				// them.
				boolean bindEvent = false;
				String onProgress = e.getAttribute("onProgress");
				if(onProgress != null && onProgress != "")
				{//判断指定的函数是否正确
					EventTarget handler = this.activity.findFunction(onProgress);
					if(handler != null)
					{
						web.setWebChromeClient(new WebProgressClient(this, wrapper, this.activity, handler));
						web.setWebViewClient(new WebPageClient(this, wrapper, this.activity, handler));
						bindEvent = true;
					}
				}
				if(!bindEvent)
					web.setWebViewClient(new UrlOverrideClient(this));
				if(e.hasAttribute("url"))
					web.loadUrl(e.getAttribute("url"));//初始访问的地址
			}
			else if(name.equalsIgnoreCase("map") || name.equalsIgnoreCase("mapbar"))
			{
				AmoLog.debug("aMo", prefix + "加载mapview...");
				// The map tag embeds a separate MapViewActivity: its window's decor view fills a
				// transparent RelativeLayout holder, started through the activity's
				// LocalActivityManager under the fixed id "mapActivity". The holder itself is
				// never wrapped.
				RelativeLayout pageView = new RelativeLayout(this.activity);
				pageView.setBackgroundColor(Color.TRANSPARENT);
				root.addView(pageView);
				applyLayoutAttrs(pageView, e);//应用公共属性
				//启动MapViewActivity
				Intent intent = new Intent();
				intent.setClass(activity, MapViewActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window w = activity.getLocalActivityManager().startActivity("mapActivity", intent);
				pageView.addView(w.getDecorView(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				//获取MapView并绑定Map模块
				com.mapbar.android.maps.MapView mapView = MapViewActivity.currentMapView;
				// The MapView is read from the static field and the field cleared, so a later map
				// tag cannot receive the same view. If it was null, the map gets no wrapper and no
				// name.
				MapViewActivity.currentMapView = null;
				if(mapView != null)
					bindWrapper(dataSource, mapView, e);
			}
			else if(name.equalsIgnoreCase("baidumap"))
			{
				AmoLog.debug("aMo", prefix + "加载mapview...");
				// initBaiduMap must succeed first; otherwise the tag is logged and skipped without
				// creating a view. The map starts with built-in zoom controls, zoom 12 and clicks
				// enabled.
				if(!BaiduMapBridge.initBaiduMap(activity))
				{
					AmoLog.error("aMo", "本版本不支持百度地图");
					continue;
				}
				com.baidu.mapapi.map.MapView mapView = new com.baidu.mapapi.map.MapView(this.activity);
				mapView.setBuiltInZoomControls(true);
				mapView.getController().setZoom(12.0f);
				mapView.getController().enableClick(true);
				mapView.setBackgroundColor(Color.TRANSPARENT);
				root.addView(mapView);
				applyLayoutAttrs(mapView, e);//应用公共属性
				ViewElement wrapper = bindWrapper(dataSource, mapView, e);
				/*通知主Activity生命周期事件，使能正常释放*/
				activity.lifecycleListeners.add(new MapViewLifecycle(this, mapView));
				String onMapTouch = e.getAttribute("onMapTouch");
				if(onMapTouch != null && onMapTouch != "")
				{//判断指定的函数是否正确
					EventTarget handler = this.activity.findFunction(onMapTouch);
					if(handler != null)
					{
						mapView.regMapTouchListner(new MapTouchListener(this, wrapper, this.activity, handler));
					}
					else
						AmoLog.error("aMo", "onMapTouch函数" + onMapTouch + "不存在");
				}
			}
			else if(name.equalsIgnoreCase("mediaPlayer"))
			{
				AmoLog.debug("aMo", prefix + "加载mediaPlayer...");
				// Each video view gets its own MediaController. One MediaPlayerListener, made only
				// when onProgress resolves, handles completion, error and prepared events.
				VideoView player = new VideoView(this.activity);
				root.addView(player);
				VideoBridge wrapper = (VideoBridge)bindWrapper(dataSource, player, e);
				applyLayoutAttrs(player, e);//应用公共属性
				MediaController controller = new MediaController(this.activity);
				player.setMediaController(controller);
				//绑定Buffer事件、结束事件、错误事件，准备事件
				String onProgress = e.getAttribute("onProgress");
				if(onProgress != null && onProgress != "")
				{//判断指定的函数是否正确
					EventTarget handler = this.activity.findFunction(onProgress);
					if(handler != null)
					{
						MediaPlayerListener listener = new MediaPlayerListener(this, wrapper, this.activity, handler);
						player.setOnCompletionListener(listener);
						player.setOnErrorListener(listener);
						player.setOnPreparedListener(listener);
					}
				}
				// src forms: "@img:name" resolves under PluginManager.rootPath + "plugin/images/",
				// so "@img:intro.mp4" becomes rootPath + "plugin/images/intro.mp4"; "@file:path"
				// drops the six-character prefix; any other value is used unchanged. Playback
				// starts immediately, and errors are shown in a toast and logged.
				if(e.hasAttribute("src"))
				{
					try {
						String value = e.getAttribute("src");
						if(!value.equals(""))
						{
							if(value.startsWith("@img:"))
								value = PluginManager.rootPath + "plugin/images/"
									+ value.substring(5);
							else if(value.startsWith("@file:"))
								value = value.substring(6);
							player.setVideoPath(value);
							player.start();
						}
					} catch (Exception e2) {
						AmoUtils.showToast(this.activity, e2.getMessage(), false);
						AmoLog.error("aMo", "MediaPlayer Err:" + e2.getMessage());
					}
				}
			}
			else if(name.equalsIgnoreCase("list"))
			{
				AmoLog.debug("aMo", prefix + "加载List...");
				// The list tag does inline what addMultiColList does, with a PullListView, the
				// activity as item listener and extra selectColor, cornerRadius, fullHeight and
				// fastScrollEnabled options. Failures use continue instead of return, so they skip
				// only the rest of this tag and the loop goes on with the next sibling.
				PullListView list = new PullListView(this.activity);
				root.addView(list);
				ViewElement wrapper = bindWrapper(dataSource, list, e);
				wrapper.put("childs", new JsonArray());
				applyLayoutAttrs(list, e);//应用公共属性
				//应用列表自有的属性
				if(e.hasAttribute("dividerBg"))
					list.setDivider(AmoUtils.parseDrawable(e.getAttribute("dividerBg"), false));
				//应用列表自有的属性
				if(e.hasAttribute("dividerHeight"))
				{
					String value = e.getAttribute("dividerHeight");//分隔线高度
					try {
						list.setDividerHeight(Integer.parseInt(value));
					} catch (Exception e2) {
						AmoLog.error("aMo", "dividerHeight格式不正确:" + value);
					}
				}
				list.setCacheColorHint(0);
				list.setVerticalFadingEdgeEnabled(false);
				// The instanceof test and casts go through Object so they compile whatever the
				// declared relation between the two types; fullHeight changes the list only for an
				// explicit true or false.
				if(((Object)list instanceof FullHeightListView))
				{
					String value = e.getAttribute("fullHeight");
					if("false".equalsIgnoreCase(value))
						((FullHeightListView)(Object)list).setFullHeight(false);
					else if("true".equalsIgnoreCase(value))
						((FullHeightListView)(Object)list).setFullHeight(true);
				}
				//如果未配置大小，则设置为填充
				LayoutParams layout = list.getLayoutParams();
				if(!e.hasAttribute("weight") && (layout instanceof LinearLayout.LayoutParams))
					((LinearLayout.LayoutParams)layout).weight = 1;
				if(!e.hasAttribute("width"))
					layout.width = LayoutParams.FILL_PARENT;
				if(!e.hasAttribute("height"))
					layout.height = LayoutParams.FILL_PARENT;
				//读取数据源，并判断数据绑定事件
				String dataBind = e.getAttribute("onItemDataBound");
				if(dataBind.equals(""))
					AmoLog.error("aMo", "list必须配置onItemDataBound事件处理函数");
				else
				{//判断指定的函数是否正确
					EventTarget bindFun = this.activity.findFunction(dataBind);
					if(bindFun == null)
						AmoLog.error("aMo", "list onItemDataBound函数" + dataBind + "不存在");
					else
					{
						NodeList nodes = e.getElementsByTagName("itemTemplate");
						if(nodes.getLength() == 0)
							AmoLog.error("aMo", "list必须配置itemTemplate");
						else if(nodes.getLength() > 1)
							AmoLog.error("aMo", "list只能配置一个itemTemplate");
						else
						{
							//设置条目选中色
							int color = 0;
							// selectColor follows the @css: and @color: rules, and cornerRadius is
							// an integer times scale, truncated, with a bad value logged and
							// treated as 0. setCornerStyle runs when either is non-zero.
							if(e.hasAttribute("selectColor"))
							{
								String selectColor = e.getAttribute("selectColor");//选中颜色
								if(selectColor.startsWith("@css:"))
									selectColor = AmoUtils.resolveCssStyle(selectColor);
								if(selectColor.startsWith("@color:"))
									color = AmoUtils.parseColor(selectColor.substring(7));
								else
									AmoLog.error("aMo", "selectColor数据格式不正确:" + selectColor);
							}
							int cornerRadius = 0;
							if(e.hasAttribute("cornerRadius"))
							{
								String cr = e.getAttribute("cornerRadius").toUpperCase();//圆角半径大小
								try {
									cornerRadius = (int)(Integer.parseInt(cr) * scale);
								} catch (Exception e2) {
									AmoLog.error("aMo", "cornerRadius数据格式不正确:" + cr);
									cornerRadius = 0;
								}
							}
							//条目选中色／圆角边框，默认采用系统颜色
							if(color != 0 || cornerRadius != 0)
								list.setCornerStyle(cornerRadius, color);
							//设置列表背景色
							if(cornerRadius > 0)
							{
								int bgColor = 0;
								if(e.hasAttribute("bg"))
								{
									String bg = e.getAttribute("bg");
									if(bg.startsWith("@css:"))
										bg = AmoUtils.resolveCssStyle(bg);
									if(bg.startsWith("@color:"))
										bgColor = AmoUtils.parseColor(bg.substring(7));
								}
								else
									AmoLog.error("aMo", "圆角List必须设置背景颜色属性bg");
								if(bgColor == 0)
									AmoLog.error("aMo", "圆角List bg必须设置为颜色");
								else
								{
									GradientDrawable drawable = new GradientDrawable();
									drawable.setColor(bgColor);
									drawable.setCornerRadius(cornerRadius);
									list.setBackgroundDrawable(drawable);
								}
							}
							Element itemTemplate;
							Element temp = (Element)nodes.item(0);
							// A failed template load skips to the next sibling, leaving this list
							// attached and wrapped without an adapter.
							if(temp.hasAttribute("src"))
							{
								itemTemplate = loadComponentXml(temp.getAttribute("src"));
								if(itemTemplate == null)
								{
									AmoLog.error("aMo", "list itemTemplate加载组件模板文件失败!");
									continue;
								}
							}
							else
								itemTemplate = (Element)nodes.item(0);
							ScriptObject listSource = null;
							if(e.hasAttribute("dataSource"))
							{
								String value = e.getAttribute("dataSource");
								if(value.startsWith("AppData."))
								{
									value = value.substring(8);
									listSource = BridgeValues.toScriptObject(PluginManager.dataStore.get(value)); 
								}
								else if(value.startsWith("frm.dataSource"))
								{
									value = value.substring("frm.dataSource".length());
									if(this.activity.getDataSource() != null)
									{
										if(value.length() == 0)
											listSource = this.activity.getDataSource();//如果是引用数据源，那么直接使用当前的数据源
										else
											listSource = BridgeValues.toScriptObject(this.activity.getDataSource().get(
													value.substring(1)));
									}
								}
								else
									AmoLog.error("aMo", "list dataSource只能配置AppData或frm.dataSource的对象属性");
							}
							//初始化列表
							ListTemplateAdapter adapter = new ListTemplateAdapter(activity, wrapper
									, temp, itemTemplate, listSource, bindFun);
							adapter.scale = this.scale;
							((ListViewBridge)wrapper).setAdapter(adapter);
							//获取下拉刷新模板
							nodes = e.getElementsByTagName("refreshHeader");
							// A refresh header that is duplicated, lacks src or fails to load
							// skips the rest of this tag, including list.setAdapter, the item
							// listeners, the hint label, the footer and fastScrollEnabled.
							if(nodes.getLength() > 0)
							{
								if(nodes.getLength() > 1)
								{
									AmoLog.error("aMo", "list只能配置一个refreshHeader");
									continue;
								}
								Element refreshTag = (Element)nodes.item(0);
								if(!refreshTag.hasAttribute("src"))
								{
									AmoLog.error("aMo", "list refreshHeader必须配置src属性");
									continue;
								}
								Element refreshHeader = loadComponentXml(refreshTag.getAttribute("src"));
								if(refreshHeader == null)
								{
									AmoLog.error("aMo", "list refreshHeader加载组件模板文件失败!");
									continue;
								}
								list.initHeader(this.activity, wrapper, refreshTag, refreshHeader);
								String stateChanged = refreshTag.getAttribute("onStateChange");
								if(stateChanged != null && stateChanged != "")
								{//判断指定的函数是否正确
									EventTarget target = this.activity.findFunction(stateChanged);
									if(target != null)
										list.setRefreshListener(new ViewStateEventListener(this, wrapper, this.activity, target));
									else
										AmoLog.error("aMo", "onStateChange函数" + stateChanged + "不存在");
								}
							}
							//获取列表标题栏模板
							String headerTemplate = e.getAttribute("headerTemplate");
							if(!headerTemplate.equals(""))
							{
								Element headerXml;
								headerXml = loadComponentXml(headerTemplate);
								if(headerXml == null)
									AmoLog.error("aMo", "list headerTemplate加载组件模板文件失败!");
								else
								{
									adapter.headerTemplate = headerXml;
									adapter.buildHeader();
								}
							}
							list.setAdapter(adapter);
							//设置列表的消息事件
							String click = e.getAttribute("onItemClick");
							if(click != null && click != "")
							{//判断指定的函数是否正确
								EventTarget handler = this.activity.findFunction(click);
								if(handler != null)
								{
									bindEventAttr(wrapper, e, "onItemClick");
									list.setOnItemClickListener(this.activity);
								}
							}
							//设置列表的消息事件
							String lclick = e.getAttribute("onItemLongClick");
							if(lclick != null && lclick != "")
							{//判断指定的函数是否正确
								EventTarget handler = this.activity.findFunction(lclick);
								if(handler != null)
								{
									list.setLongClickable(true);
									bindEventAttr(wrapper, e, "onItemLongClick");
									list.setOnItemLongClickListener(this.activity);
								}
							}
							//查找有没有配置hintLabel属性
							nodes = e.getElementsByTagName("hintLabel");
							// The RelativeLayout check is on root, the list's own parent, as with
							// the other hint labels.
							if(nodes.getLength() > 0)
							{
								if(!(root instanceof RelativeLayout))
								{
									AmoUtils.showToast(this.activity, "list配置的hintLabel属性不正确", false);
									AmoLog.error("aMo", "list配置了hintLabel属性,Panel type属性必须是relative");
								}else
								{
									Element labelTag = (Element)nodes.item(0);
									TextView labelHint = new TextView(this.activity);
									root.addView(labelHint);
									applyLayoutAttrs(labelHint, labelTag);
									applyTextAttrs(labelHint, labelTag);
									((ListViewBridge)wrapper).emptyView = labelHint;
									labelHint.bringToFront();
									if(listSource == null)
										labelHint.setVisibility(View.VISIBLE);
									else if(listSource instanceof JsonArray && ((JsonArray)listSource).size() <= 0)
										labelHint.setVisibility(View.VISIBLE);
									else
										labelHint.setVisibility(View.GONE);
								}
							}
							//获取列表底部模板
							String footerTemplate = e.getAttribute("footerTemplate");
							if(!footerTemplate.equals(""))
							{
								Element footerXml;
								footerXml = loadComponentXml(footerTemplate);
								if(footerXml == null)
									AmoLog.error("aMo", "list footerTemplate加载组件模板文件失败!");
								else
								{
									adapter.footerTemplate = footerXml;
									adapter.buildFooter();
								}
							}
							// fastScrollEnabled is applied last and only for "true".
							if("true".equalsIgnoreCase(e.getAttribute("fastScrollEnabled")))
								list.setFastScrollEnabled(true);
						}
					}
				}
			}
			else if(name.equalsIgnoreCase("multicollist"))
			{
				// multicollist and grid are handed to helpers whose early returns end only that
				// helper, so the loop continues with the next sibling.
				AmoLog.debug("aMo", prefix + "加载List...");
				addMultiColList(dataSource, root, e);
			}
			else if(name.equalsIgnoreCase("grid"))
			{
				AmoLog.debug("aMo", prefix + "加载Grid...");
				addGrid(dataSource, root, e);
			}
			else if(name.equalsIgnoreCase("script"))
			{
				/*script标签不做处理*/
			}else
				AmoLog.error("aMo", prefix + "未知控件类型:" + name);
		}
	}
}
