/*
 * Exposes a database cursor to scripts as an object whose methods are routed by number. dispatch
 * reads arguments from pBase+2 upward and writes each result into pStack at pBase. Field reads
 * through getField return the current row's column as text, so scripts must first position the
 * cursor with moveFirst, moveNext or moveTo. Failures in getValue and toArray are caught, logged
 * and kept in lastError rather than thrown.
 */
package com.pelvitix.bridge;

import android.content.Context;
import android.database.Cursor;

import com.pelvitix.script.ByteContent;
import com.pelvitix.script.DateValue;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.DatabaseHelper;

/**
 * 游标封装类
 * 
 */
public final class CursorWrapper extends ScriptObject {
	/**
	 * The first EventTarget number must match a case label in dispatch, or the call falls through
	 * to super.dispatch; the numbers need not be sequential, as moveFirst uses 309 and close uses
	 * 320.
	 */
	static final ScriptObject FUNCTIONS = 
		new ScriptObject(PROTOTYPE)
		.defineMethod("getLastErrMsg", new EventTarget(300,0))		//获取最后出错误信息
		.defineMethod("getRowCount", new EventTarget(301,0))		//获取数据记录行数
		.defineMethod("getColCount", new EventTarget(302,0))		//获取数据列数
		.defineMethod("getPosition", new EventTarget(303,0))		//获取当前记录位置
		.defineMethod("moveTo", new EventTarget(304,1))			//移动至指定位置
		.defineMethod("moveNext", new EventTarget(305,0))			//移动到下一条记录
		.defineMethod("moveFirst", new EventTarget(309,0))			//移动到头一条记录
		.defineMethod("getColumns", new EventTarget(306,0))		//获取字段名
		.defineMethod("getValue", new EventTarget(307,2))			//获取指定字段值
		.defineMethod("toArray", new EventTarget(308,0))			//把整个数据集转为数组
		.defineMethod("close", new EventTarget(320,0));			
	
	Context context;
	Cursor cursor;
	DatabaseHelper helper = null;
	/**
	 * Set only on failure and never cleared, so after a later success it still reports the earlier
	 * error.
	 */
	String lastError = "";
	
	public CursorWrapper(Context context, Cursor cursor) {
		super(FUNCTIONS);
		this.context = context;
		this.cursor = cursor;
	}
	
	@Override
	public final Object getField(String name){
		Object rs = super.getField(name);		
		// The cursor is consulted only when the inherited lookup yields null; an unknown column
		// then gives null.
		if(rs == null){
			int i = cursor.getColumnIndex(name);
			if(i < 0){
				rs = null;
			}else{
				rs = cursor.getString(i);
			}
		}
		return rs;
	}
	
	@Override
	public final void dispatch(int pFunctionIndex,JsonArray pStack,int pBase,int pParaCount){
		switch (pFunctionIndex){
			case 300: //getLastErrMsg 获取最后出错误信息
			{
				pStack.set(pBase,lastError);
				break;
			}			
			case 301: //getRowCount 获取数据记录行数
			{
				pStack.set(pBase, cursor.getCount());
				break;
			}
			case 302: //getColCount 获取数据列数
			{
				pStack.set(pBase, cursor.getColumnCount());
				break;
			}	
			case 303: //getPosition 获取当前记录位置
			{
				pStack.set(pBase, cursor.getPosition());
				break;
			}
			case 304: //moveTo(idx) 移动至指定位置
			{
				// The boolean result is false when the position is out of range, e.g. moveTo(5) on
				// a 3-row cursor.
				pStack.set(pBase, cursor.moveToPosition(pStack.getInt(pBase+2)));
				break;
			}
			case 305: //moveNext 移动到下一条记录
			{
				pStack.set(pBase, cursor.moveToNext());
				break;
			}
			case 309: //moveFirst 移动到头一条记录
			{
				pStack.set(pBase, cursor.moveToFirst());
				break;
			}
			case 306: //getColumns 获取字段名
			{
				String[] names = cursor.getColumnNames();
				if (names == null){
					pStack.set(pBase,null);
				}else{
					JsonArray ar = new JsonArray();
					for (int i=0;i<names.length;i++)
						ar.set(i, names[i]);
					pStack.set(pBase,ar);
				}
				break;
			}
			case 307: //getValue(index,type) 获取指定字段值
			{
				try{
					// The first argument may be a column name or a numeric column index.
					Object id = pStack.getAt(pBase+2);
					int idx;
 					if (id instanceof String){
						idx = cursor.getColumnIndex((String)id);
						if (idx < 0){
							pStack.set(pBase, null);
							lastError = "列" + id + "不存在";
							// This break leaves the switch, so the null result stands and no value
							// is read.
							break;
						}
					}else{
						idx = pStack.getInt(pBase+2);
					}
 					
 					//格式:bytes,int,long,float,short,double,date
 					Object rst = null;
					String type = pStack.getString(pBase+3).toLowerCase();
					// Matches any type that starts with "bytes"; a null blob leaves the result
					// null.
					if(type.indexOf("bytes")==0){
						byte[] bt = cursor.getBlob(idx);
						if (bt != null){
							rst = new ByteContent(bt);		
						}
					}else if(type.equals("int")){
						rst = cursor.getInt(idx);
					}else if(type.equals("long")){
						rst = cursor.getLong(idx);
					}else if(type.equals("float")){
						rst = cursor.getFloat(idx);
					}else if(type.equals("short")){
						rst = cursor.getShort(idx);
					}else if(type.equals("double")){
						rst = cursor.getDouble(idx);
	                }else if(type.equals("date")){
	                	DateValue dv = new DateValue(DateValue.DEFAULT);
	                	// The column is read as text and parsed as a long, so non-numeric text
	                	// throws and the catch below returns null with the message in lastError.
	                	dv.setTime(Long.parseLong(cursor.getString(idx)));
	                	rst = dv;
	                }else{
	                	// Any unrecognised type reads the column as a string.
	                	rst = cursor.getString(idx);
	                }
					pStack.set(pBase, rst);
				}catch(Exception err){
					lastError = err.getMessage();
					AmoLog.error("aMo", "获取字段数据失败" + AmoLog.formatException(err));
					pStack.set(pBase, null);
				}	
				break;
			}
			case 308: //转为数组
			{
				try{
					Boolean done = false;
					JsonArray ar = null;
					ScriptObject obj = null;
					String[] names = cursor.getColumnNames();
					// A cursor with no columns yields null rather than an empty array.
					if (names != null && names.length != 0){
						ar = new JsonArray();
						done = cursor.moveToFirst();
						int idx = 0;
						// 最多转换200条记录
						while (done && idx<200){
							obj = new ScriptObject(PROTOTYPE);
							{
								for (int i=0;i<names.length;i++){									
										// Every column is read with getString, so numbers come
										// back as text.
										obj.put(names[i], cursor.getString(i));
								}
							}
							ar.set(idx,obj);
							done = cursor.moveToNext();
							idx ++;
						}
					}
					pStack.set(pBase,ar);
				}catch(Exception ex){
					lastError = ex.getMessage();
					AmoLog.error("aMo", "数据集转换成Array出错:" + AmoLog.formatException(ex));
					pStack.set(pBase, null);
				}
				break;
			}
			case 320: //close 关闭数据集
			{				
				cursor.close();
				break;
			}
			default:
				// Function numbers not handled here go to the inherited dispatch.
				super.dispatch(pFunctionIndex,pStack,pBase,pParaCount);
				break;
		}
	}
}
