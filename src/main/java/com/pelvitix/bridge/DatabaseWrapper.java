/*
 * Gives scripts one named database through a DatabaseHelper that the constructor creates and every
 * call then uses. execSQL reports true or false, and query returns a CursorWrapper that the script
 * then walks and closes itself. On an exception, either call keeps the message in lastError, logs
 * it and shows a toast. The script sees only false or null, so it must call getLastErrMsg to learn
 * the reason.
 */
package com.pelvitix.bridge;

import android.content.Context;
import android.database.Cursor;

import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import com.pelvitix.util.DatabaseHelper;

/**
 * 数据库接口
 * 
 */
public final class DatabaseWrapper extends ScriptObject {
	static final ScriptObject FUNCTIONS = 
		new ScriptObject(PROTOTYPE)
		.defineMethod("getLastErrMsg", new EventTarget(300,0))		//获取最后出错误信息
		.defineMethod("close", new EventTarget(302,0))				//关闭数据库
		.defineMethod("execSQL", new EventTarget(303,1))			//执行SQL语句
		.defineMethod("query", new EventTarget(304,1));			//查询
	
	Context context;
	DatabaseHelper helper = null;
	String lastError = "";
	
	public DatabaseWrapper(Context pContext, String pDbName) {
		super(FUNCTIONS);
		context = pContext;
		helper = new DatabaseHelper(context, pDbName);
	}
	
	@Override
	public final void dispatch(int pFunctionIndex,JsonArray pStack,int pBase,int pParaCount){
		switch (pFunctionIndex){
			case 300: //getLastErrMsg 获取最后出错误信息
			{
				pStack.set(pBase,lastError);
				break;
			}
			case 302: //close 关闭数据库
			{
				helper.close();
				break;
			}
			case 303: //execSQL(sql)
			{
				String sql = pStack.getString(pBase+2);
				try{
					helper.execute(sql);
					pStack.set(pBase,true);
				}catch(Exception err){
					lastError = err.getMessage();
					AmoLog.error("aMo", "execSQL Err:" + sql + "\r\n" + AmoLog.formatException(err));
					pStack.set(pBase,false);
					AmoUtils.showToast(context, "数据库execSQL出错",false);
				}
				break;
			}
			case 304: //query(sql)
			{
				try{
					// The cursor is not closed here; the CursorWrapper takes it over and releases
					// it through its own close.
					Cursor c = helper.query(pStack.getString(pBase + 2));
					if (c == null){
						pStack.set(pBase, null);
					}else{
						pStack.set(pBase, new CursorWrapper(context,c));
					}
				}catch(Exception err){
					lastError = err.getMessage();
					AmoLog.error("aMo", "数据库query\r\n" + AmoLog.formatException(err));
					pStack.set(pBase, null);
					AmoUtils.showToast(context, "数据库查询出错",false);
				}					
				break;
			}			
			default:
				super.dispatch(pFunctionIndex,pStack,pBase,pParaCount);
				break;
		}
	}
}
