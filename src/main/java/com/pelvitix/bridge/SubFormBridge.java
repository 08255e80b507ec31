/*
 * Hosts a sub-window inside a container view for script, in one of two ways. loadSubForm starts an
 * activity through the parent ActivityCreator's LocalActivityManager and puts that activity's
 * decor view into the container. addViewsWithXml and delayLoad instead render XML children with
 * LayoutBuilder, using this bridge's scale and dataSource. loaded and xmlRoot allow deferred
 * rendering: delayLoad renders xmlRoot only while loaded is false, then sets loaded. This happens
 * when the view becomes visible or on an explicit load call. Scroll and layout calls act on the
 * wrapped view, and other indices go to ViewElement.
 */
package com.pelvitix.bridge;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pelvitix.ActivityCreator;
import com.pelvitix.LayoutBuilder;
import com.pelvitix.PluginManager;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SubFormBridge 类 - 子窗口组件桥接类
 */
public final class SubFormBridge extends ViewElement {
    // Preconfigured property and method table for UI element creation from JavaScript
    static final ScriptObject methodTable = new ScriptObject(SubFormBridge.PROTOTYPE);
    
    // scale 代表生成rui中生成视图的缩放尺寸  
    public float scale = 1.0f;

    // loaded 是否加载
    public boolean loaded = true;
    
    // xmlRoot XML根节点 
    public Element xmlRoot = null;
    
    // dataSource 数据源,
    public ScriptObject dataSource = null;
    
    // 内部布局对象,
    public LinearLayout innerLayout = null;
    
	/**
	 * 构造函数
	 */
	public SubFormBridge(ScriptObject owner, ViewGroup container){
		super(SubFormBridge.methodTable, owner, container);
	}
	
	/**
	 * 为methodTable添加方法
	 */
	public static void declareMethods(){
	    // methodTable starts empty, so these names and ViewElement's properties exist only after
	    // this has run.
	    ScriptObject methods = SubFormBridge.methodTable;
	    
	    // 声明并注册控件的属性
        ViewElement.declareProperties(methods);
        
	    // 声明并注册特有方法
	    methods.defineMethod("loadSubForm", new EventTarget(1000, 3))
	           .defineMethod("getScrollX", new EventTarget(1001, 0))
	           .defineMethod("getScrollY", new EventTarget(1002, 0))
	           .defineMethod("scrollTo", new EventTarget(1003, 2))
	           .defineMethod("isLoaded", new EventTarget(1004, -1))
	           .defineMethod("load", new EventTarget(1006, 0))
	           .defineMethod("updateLayout", new EventTarget(1007, 0))
	           .defineMethod("addViewsWithXml", new EventTarget(1008, 1));
	    
    }
	
	/**
	 * Parses xml into a DOM document and renders its children into the container, returning true
	 * on success. It returns false when the SDK-10 views lookup fails or when anything throws.
	 * Exceptions are logged, never rethrown.
	 */
	private boolean addViewsFromXml(String xml){
		try{
		    // 使用XML方式加载布局文件
            ByteArrayInputStream in = new ByteArrayInputStream(xml.getBytes());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // 禁止DOCTYPE声明, 防止外部实体注入(解析器不支持时忽略)
            try{
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }catch(ParserConfigurationException ignored){ }
            Document doc = factory.newDocumentBuilder().parse(in);
            Element root = doc.getDocumentElement();
            in.close();
            
            // On SDK 10 and below, rendering starts from the first views element under the root
            // rather than the root itself, and having no such element returns false.
            if(PluginManager.sdkVersion <= 10){
                NodeList form = root.getElementsByTagName("views");
                if(form.getLength() == 0){
                    AmoLog.error("aMo", "XML不存在根节点views");
                    return false;
                }
                root = (Element)form.item(0);
            }
            
            // 构建布局对象
            LayoutBuilder creator = new LayoutBuilder((ActivityCreator)this.view.getContext());
            // The scale and script scope come from this bridge's fields. Children go into
            // innerLayout when it is set and the view is a ScrollView or HorizontalScrollView,
            // since those take a single child; otherwise they go into the view itself.
            creator.scale = this.scale;
            creator.jsScope = this.dataSource;

            // 判断是否是内部布局对象
            if(innerLayout != null && (this.view instanceof HorizontalScrollView || this.view instanceof ScrollView))
                creator.renderChildren(this, innerLayout, root, 0);
            else 
                creator.renderChildren(this, (ViewGroup)this.view, root, 0);
            
            // 刷新布局
            this.view.getParent().requestLayout();
            
            // 设置加载的标志
            this.loaded = true;
            // Setting loaded here also makes any later delayLoad call return at once.
            return true;
        }catch(Exception e) {
            AmoLog.error("aMo", "addViewsWithXml出错:" + AmoLog.formatException(e));
        }
        
        return false;
    }
	
	/**
	 * 加载数据
	 */
	public final void delayLoad(){
		// Returns without rendering once loaded is true, or when the context is not the
		// ActivityCreator that LayoutBuilder's constructor takes.
		if(loaded || !(view.getContext() instanceof ActivityCreator)) return;
		
		Log.e("aMo", "delayLoad...");
		
		// 构建布局对象
        LayoutBuilder creator = new LayoutBuilder((ActivityCreator)this.view.getContext());
        // This uses the same placement rule as addViewsFromXml, but renders the stored xmlRoot
        // with no views lookup and no exception handling.
        creator.scale = this.scale;
        creator.jsScope = this.dataSource;

        // 判断是否是内部布局对象
        if(innerLayout != null && (this.view instanceof HorizontalScrollView || this.view instanceof ScrollView))
            creator.renderChildren(this, innerLayout, xmlRoot, 0);
        else 
            creator.renderChildren(this, (ViewGroup)this.view, xmlRoot, 0);
		
        // 刷新布局
        this.view.getParent().requestLayout();
        
        // 设置已加载的标志
        this.loaded = true;
	}
	
	@Override
    public final void dispatch(int index, JsonArray stack, int tp, int argc) {
	    switch(index){
            // true shows the view and triggers the deferred render; false uses GONE, so the hidden
            // sub-form takes no layout space.
            case 101: // visible属性
                Boolean visible = stack.getBoolean(tp);
                this.view.setVisibility(visible?View.VISIBLE:View.GONE);
                
                // 延迟加载
                if(visible)
                    delayLoad();
                return;
            
            case 1000: //加载子窗口 var result = SubFormBridge.loadSubForm(id, formName, dataSource);
                // guid names the embedded activity, formName chooses how it is built and
                // dataSource travels in the intent extras.
                String guid = stack.getString(tp + 2);
                String formName = stack.getString(tp + 3);  // java类名或xml名称
                ScriptObject dataSource =  stack.getObject(tp + 4); // 数据源
                
                // 判断上下文的容器
                if(!(this.view.getContext() instanceof ActivityCreator)){
                    AmoUtils.showToast(this.view.getContext(), "加载子窗口出错", false);
                    AmoLog.error("aMo", "子窗口容器不正确");
                    return;
                }
                
                // 获取父的ActivityCreator
                ActivityCreator parent = (ActivityCreator)(this.view.getContext());
                
                // 验证窗口名不能为空
                if(formName == null || formName.trim().equals("")){
                    AmoUtils.showToast(parent, "加载子窗口出错", false);
                    AmoLog.error("aMo", "openForm窗口名不能为空");
                    return;
                }
                
                // 判断窗口类型
                formName = formName.trim();
                // A plugin name becomes a module path: "@plugin:Crm.Order" drops its 8-character
                // prefix, becomes "crm/order" and is loaded from "modules/crm/order.xml".
                if(formName.startsWith("@plugin:")){
                    String pluginName = formName.substring(8).toLowerCase().replace(".", "/");
                    String formPath = "modules/" + pluginName + ".xml";
                    Element module = PluginManager.loadPluginXml(formPath);
                    if(module == null){
                        AmoUtils.showToast(parent, "加载子窗口出错", false);
                        AmoLog.error("aMo", "插件内不存在模块:" + pluginName);
                        return;
                    }
                   
                    
                    // 判断节点是否存在
                    if(PluginManager.sdkVersion <= 10){
                        NodeList form = module.getElementsByTagName("form");
                        if(form.getLength() == 0){
                            AmoUtils.showToast(parent, "加载子窗口出错", false);
                            AmoLog.error("aMo", pluginName + "插件模块没有配置form");
                            return;
                        }
                    }
                    
                    // 构建窗口
                    Intent intent = new Intent();
                    // Every plugin form runs in ActivityCreator and is told which module to use
                    // through frmName.
                    intent.setClass(parent, ActivityCreator.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    
                    Bundle data = new Bundle();
                    data.putCharSequence("frmName", pluginName);
                    data.putSerializable("dataSource", dataSource);
                    // The container is emptied before the start, so afterwards it holds only the
                    // new activity's decor view.
                    intent.putExtras(data);
                    
                    // 清空已存在的view
                    ((ViewGroup)this.view).removeAllViews();
                    
                    // 启动窗口
                    Window window = parent.getLocalActivityManager().startActivity("subActivity_"+guid, intent);
                    // The activity is keyed as "subActivity_" plus the guid, and its decor view is
                    // added with -1 for both width and height, which is MATCH_PARENT.
                    View child = window.getDecorView();
                    ((ViewGroup)this.view).addView(child, -1, -1);
                }else if(formName.startsWith("@inner:")){
                    Intent intent = new Intent();
                    // Text after the 7-character "@inner:" prefix is used as a class name inside
                    // the parent's package and is also passed as frmName.
                    intent.setClassName(parent, formName.substring(7));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    
                    Bundle data = new Bundle();
                    data.putCharSequence("frmName", formName.substring(7));
                    data.putSerializable("dataSource", dataSource);
                    intent.putExtras(data);
                    
                    // 清空已存在的view
                    ((ViewGroup)this.view).removeAllViews();
                    
                    // 启动窗口
                    Window window = parent.getLocalActivityManager().startActivity("subActivity_" + guid, intent);
                    View child = window.getDecorView();
                    ((ViewGroup)this.view).addView(child, -1, -1);
                }else{
                    // Any other prefix only shows a toast and logs the error; the existing content
                    // of the container is left as it was.
                    AmoUtils.showToast(parent, "加载子窗口出错", false);
                    AmoLog.error("aMo", "窗口类名不正确:" + formName);
                    return;                    
                }
                
                return;
            
            case 1001: //获取滚动的对象的X坐标 var result = SubFormBridge.getScrollX(id);
                // Returns the wrapped view's current scroll offset in pixels.
                stack.set(tp, this.view.getScrollX());
                return;
                
            case 1002: //获取滚动的对象的Y坐标
                stack.set(tp, this.view.getScrollY());
                return;
           
            case 1003: //scrollTo
                int x = stack.getInt(tp + 2);
                int y = stack.getInt(tp + 3);
                // Views other than the two scroll view types ignore scrollTo.
                if(this.view instanceof ScrollView)  ((ScrollView)this.view).scrollTo(x, y);
                else if(this.view instanceof HorizontalScrollView)  ((HorizontalScrollView)this.view).scrollTo(x, y);
                return;
                
            case 1004: //判断是否已加载
                // This reports the flag only and does not trigger a load.
                stack.set(tp, this.loaded);
                return;
                
            case 1005: //不做任何处理
                return;
                
            case 1006: //手动加载
                this.delayLoad();
                return;
          
            case 1007: //根据新增的子控件重新计算布局
                // Lays out the view itself, whereas the XML paths request layout on the parent.
                this.view.requestLayout();
                return;
                
            case 1008: // 根据XML字符串动态加载视图对象
                // The script receives addViewsFromXml's true or false.
                stack.set(tp, addViewsFromXml(stack.getString(tp + 2)));
                return;
            
            default:
                break;
	    }
	    
	    // Every other index, including the shared view properties, is handled by ViewElement.
	    super.dispatch(index, stack, tp, argc);
    }
	
}
