package com.pelvitix.bridge;

import android.webkit.WebView;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;

public final class WebViewBridge extends ViewElement
{	
	/**
	 * Shared by every instance; registerMethods registers the script methods on it once for the
	 * whole class.
	 */
	static final ScriptObject methodTable=new ScriptObject(PROTOTYPE);
	
	public WebViewBridge(ScriptObject owner, WebView wv) {
		super(methodTable, owner, wv);
	}
    
	public static void registerMethods()
	{
		declareProperties(methodTable);
		
		// The first number of each target is the key that dispatch switches on, so a new
		// method needs both an entry here and a matching case.
		methodTable.defineMethod("loadUrl", new EventTarget(1002, 1));
    	methodTable.defineMethod("loadData", new EventTarget(1010, 4));
    	methodTable.defineMethod("canGoBack", new EventTarget(1003, 0));
    	methodTable.defineMethod("canGoForward", new EventTarget(1005, 0));
    	methodTable.defineMethod("goBack", new EventTarget(1004, 0));
    	methodTable.defineMethod("goForward", new EventTarget(1006, 0));
    	methodTable.defineMethod("stopLoading", new EventTarget(1007, 0));
    	methodTable.defineMethod("zoomIn", new EventTarget(1008, 0));
    	methodTable.defineMethod("zoomOut", new EventTarget(1009, 0));
	}
	
	@Override
	public final void dispatch(int key, JsonArray p, int offset, int c)
	{
		switch(key)
    	{    	
    		// Arguments are read from offset + 2 onward; a result is written back at offset.
    		case 1002: //loadUrl
    			((WebView)view).loadUrl(p.getString(offset + 2));
    			break;
    		case 1010: //loadData
    		{    			
    			// A null MIME type falls back to text/plain and a null base URL is passed through
    			// as null; the content is always read as UTF-8.
    			String data = p.getString(offset + 2);
    			String mimeType = "text/plain";
    			if(p.getAt(offset + 3) != null)
    				mimeType = p.getString(offset + 3);
    			if(p.getAt(offset + 4) != null)
    				((WebView)view).loadDataWithBaseURL(p.getString(offset + 4), data, mimeType, "UTF-8", null);
    			else
    				((WebView)view).loadDataWithBaseURL(null, data, mimeType, "UTF-8", null);
    			break;
    		}
    		case 1003: //canGoBack
    			p.set(offset, ((WebView)view).canGoBack());
    			break;
    		case 1004: //goBack
    			((WebView)view).goBack();
    			break;
    		case 1005: //canGoForward
    			p.set(offset, ((WebView)view).canGoForward());
    			break;
    		case 1006: //goForward
    			((WebView)view).goForward();
    			break;
    		case 1007: //stopLoading
    			((WebView)view).stopLoading();
    			break;
    		case 1008: //zoomIn
    			((WebView)view).zoomIn();
    			break;
    		case 1009: //zoomOut
    			((WebView)view).zoomOut();
    			break;
	    	default:
	    		super.dispatch(key, p, offset, c);
	    		break;
    	}
	}
}
