/*
 * Wraps a paging view for script. declareMethods fills the shared methodTable with ViewElement's
 * properties plus pageIndex and pageOrient. dispatch then serves those indices against the view,
 * treating it as a PageLayoutEx when it is one and otherwise casting it to PageLayout.
 */
package com.pelvitix.bridge;

import android.view.View;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.ui.PageLayout;
import com.pelvitix.ui.PageLayoutEx;

/**
 * PageBridge 类 - 分页组件桥接类
 */
public final class PageBridge extends ViewElement {
    // Preconfigured property and method table for UI element creation from JavaScript
    static final ScriptObject methodTable = new ScriptObject(PageBridge.PROTOTYPE);
    
	/**
	 * 构造函数
	 */
	public PageBridge(ScriptObject owner, View view){
		super(PageBridge.methodTable, owner, view);
	}
	
	/**
	 * 为methodTable添加方法
	 */
	public static void declareMethods(){
	    // methodTable is created empty, so the page names exist only after this has run.
	    ScriptObject methods = PageBridge.methodTable;
	    
	    // 声明并注册控件的属性
        ViewElement.declareProperties(methods);
	    
	    // 声明并注册特有方法
        methods.defineMethod("pageIndex", new EventTarget(1000, -1))
               .defineMethod("pageOrient", new EventTarget(1002, -1));
    }
	
	@Override
    public final void dispatch(int index, JsonArray stack, int tp, int argc) {
	    switch(index){
        case 1000: //获取当前第几页
            // The page number is returned as a double, and a view of neither type fails the
            // PageLayout cast with a ClassCastException.
            if(view instanceof PageLayoutEx)
                stack.set(tp, (double) ((PageLayoutEx)view).getCurrentPage());
            else
                stack.set(tp, (double) ((PageLayout)view).getCurrentPage());
            return;
            
        case 1001: //设置当前第几页
            // The setter form reads the new page from stack[tp] itself, not from tp + 2.
            if(view instanceof PageLayoutEx)
                ((PageLayoutEx)view).setCurrentPage(stack.getInt(tp));
            else
                ((PageLayout)view).setCurrentPage(stack.getInt(tp));
            return;
                    
        case 1002: //取方向
            // For a PageLayoutEx the orientation is always reported as an empty string.
            if(view instanceof PageLayoutEx)
                stack.set(tp, "");
            else
                stack.set(tp, ((PageLayout)view).getOrientation());
            return;
           
        case 1003: //设置方向
            // The value is accepted and ignored, and no superclass handling follows.
            return;
            
        default:
            break; 
	    }
	    
	    super.dispatch(index, stack, tp, argc);
	}
}
