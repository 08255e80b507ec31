/*
 * Runs a background loop that takes pending download tasks from the tblTaskList table one at a
 * time, fetches each over HTTP or HTTPS, and writes progress, status and result back to that row.
 * When a notice name is set, it also broadcasts the outcome. run() polls, selects a row, copies
 * its columns into fields of the shared DownloadService, marks the row in progress and then calls
 * download(). download() prepares the connection, sends any body or Range header, and then either
 * streams into a ".downloading" file that is renamed when complete or buffers a json body in
 * memory. The update helpers match the row by taskId plus recordTime, so run() must set both
 * before download() starts.
 */
package com.pelvitix;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.pelvitix.script.ByteContent;
import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.util.ByteArrayBuffer;

import network.NetworkSwitcher;

/**
 * Holds no per-task state of its own; every task value is read from and written to fields of
 * service, which run() overwrites for each task it picks.
 */
final class DownloadThread extends Thread {

	/**
	 * Shared service whose database, connection and current-task fields this thread reads and
	 * overwrites; the running flag it checks is static on DownloadService.
	 */
	final DownloadService service;

	/**
	 * 更新下载进度
	 * 
	 * @param FileSize
	 *            文件总大小
	 * @param DownSize
	 *            当前已下载大小
	 * @return 数据库更新行数
	 */
	private int updateProgress(int FileSize,int DownSize){
		int updateCount=0;
		// The row key pairs fdiId with fdtRecTm reformatted by strftime to the same millisecond
		// text as recordTime, so a row with the same id but another record time is not touched.
		String[] whereArgs = { service.taskId + "", service.recordTime };
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date curDate = new Date();
		String str = formatter.format(curDate);
		ContentValues values = new ContentValues();
		values.put("fdiContentSize", FileSize);
		values.put("fdiDownedSize", DownSize);
		values.put("fdtLastDownTm", str);
		// String literals are interned, so every block in the app that locks on this same literal
		// shares one monitor.
		synchronized ("DownloadService.DB_LOCK") {
			updateCount = service.database.update("tblTaskList", values,
					"fdiId = ? and strftime('%Y-%m-%d %H:%M:%f',fdtRecTm) = ?", whereArgs);
		}
		// Zero means no row matched; download() takes zero or less as the task having been removed
		// and stops.
		return updateCount;
	}
	/**
	 * 更新任务状态
	 * 
	 * @param DownStatus
	 *            0未开始1下载中2下载失败3下载成功
	 * @param ErrMsg
	 *            出错信息
	 * @return 数据库更新行数
	 */
	private int updateStatus(int DownStatus,String ErrMsg){
		// In this thread, status 2 marks a failure and 3 marks a success; run() sets 1 itself
		// through raw SQL.
		int updateCount=0;
		String[] whereArgs = { service.taskId + "", service.recordTime };
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date curDate = new Date();
		String str = formatter.format(curDate);
		ContentValues values = new ContentValues();
		values.put("fdiStatus", DownStatus);
		values.put("fdcErrMsg", ErrMsg);
		values.put("fdtLastDownTm", str);
		synchronized ("DownloadService.DB_LOCK") {
			updateCount = service.database.update("tblTaskList", values,
					"fdiId = ? and strftime('%Y-%m-%d %H:%M:%f',fdtRecTm) = ?", whereArgs);
		}
		// Callers broadcast through sendResult only when this count is positive, so a vanished row
		// suppresses the notice.
		return updateCount;
	}
	/**
	 * 更新下载响应资源
	 * 
	 * @param respResult
	 *            下载文件路径或响应body
	 * @return 数据库更新行数
	 */
	private int updateResponse(String respResult){
		int updateCount=0;
		String[] whereArgs = { service.taskId + "", service.recordTime };
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		Date curDate = new Date();
		String str = formatter.format(curDate);
		ContentValues values = new ContentValues();
		// Holds the saved file path for file tasks or the whole body text for json tasks; a later
		// run reads it back as fdcRespResult to resume into the same file.
		values.put("fdcRespResult", respResult);
		values.put("fdtLastDownTm", str);
		synchronized ("DownloadService.DB_LOCK") {
			updateCount = service.database.update("tblTaskList", values,
					"fdiId = ? and strftime('%Y-%m-%d %H:%M:%f',fdtRecTm) = ?", whereArgs);
		}
		return updateCount;
	}

	/**
	 * 添加HTTP请求报文头
	 * 
	 * @param connection HTTP连接
	 * @param reqParam 请求参数
	 */
	private void applyRequestHeaders(HttpURLConnection connection, ScriptObject reqParam) {
		// Defaults are added first. Caller entries for the same standard headers go through
		// setRequestProperty, which replaces the default rather than adding a second value.
		connection.addRequestProperty("Accept","image/gif, image/jpeg, image/png, application/json,  application/xml, */*");
		connection.addRequestProperty("Accept-Language","zh-cn");
		connection.addRequestProperty("User-Agent","Mozilla/4.0 (compatible; MSIE 6.0;)");
		// Asking for gzip pairs with download(), which wraps the body in GZIPInputStream when the
		// response reports gzip encoding.
		connection.addRequestProperty("Accept-Encoding","gzip");
		
		// requestProperty
		Object requestProperty = reqParam.get("requestProperty");
		if (requestProperty instanceof ScriptObject) {
			ScriptObject reqProp = BridgeValues.toScriptObject(requestProperty);
			Enumeration<?> enumObj = reqProp.keys();
			while (enumObj.hasMoreElements()) {
				String objName = (String) enumObj.nextElement();
				String objValue = reqProp.getString(objName);
				// Hyphenated and unhyphenated spellings, in any case, map onto the standard header
				// name; any other key is added under its own name.
				if (objName.equalsIgnoreCase("ContentType") || objName.equalsIgnoreCase("Content-Type")) {
					connection.setRequestProperty("Content-Type", objValue);
				} else if (objName.equalsIgnoreCase("Accept")) {
					connection.setRequestProperty("Accept", objValue);
				} else if (objName.equalsIgnoreCase("UserAgent") || objName.equalsIgnoreCase("User-Agent")) {
					connection.setRequestProperty("User-Agent", objValue);
				} else if (objName.equalsIgnoreCase("AcceptLanguage") || objName.equalsIgnoreCase("Accept-Language")) {
					connection.setRequestProperty("Accept-Language", objValue);
				} else if (objName.equalsIgnoreCase("Accept-Encoding")){
					connection.setRequestProperty("Accept-Encoding", objValue);
				} else {
					connection.addRequestProperty(objName, objValue);
				}
			}
		}
		// cookie
		if (reqParam.get("COOKIES") != null) {
			// The parsed cookies are kept on the service, replacing whatever the previous task
			// left there.
			service.cookies = BridgeValues.toScriptObject(reqParam.get("COOKIES"));
			if (service.cookies != null) {
				String cookieStr = "";
				Enumeration<?> enumObj = service.cookies.keys();
				while (enumObj.hasMoreElements()) {
					String objName = (String) enumObj.nextElement();
					String objValue = service.cookies.getString(objName);
					// cookieStr starts as the literal "" and each concatenation makes a new
					// String, so this test is true after the first pair; pairs join as a=1;b=2.
					if (cookieStr != "") {
						cookieStr += ";";
					}
					cookieStr += objName + "=" + objValue;
				}
		    	if (cookieStr != "") {
		    		connection.setRequestProperty("Cookie", cookieStr);
		    	}
			}
		}
	}

	/**
	 * 文件下载处理
	 * 
	 * @param proxy 代理对象
	 * @param sExt 请求URL
	 * @param reqParam 请求参数
	 */
	private void download(Proxy proxy,String sExt,ScriptObject reqParam) {
		String savePath = "";
		int    downSize = 0;
		int    contentSize = 0;
		String contentType = "";
		// Timeouts are in milliseconds, with defaults of 30 s to connect and 90 s to read;
		// reqParam can override either, but both are raised to at least 5000.
		int    timeOut= 30000;
		int    readTimeout = 90000;
		// resume is set for every non-json task and means the body is written to a file instead of
		// being buffered.
		boolean resume = false;
		RandomAccessFile outfile = null;
		InputStream inStream = null;

		try {
			// 获取请求方式
			String method = reqParam.getString("method");
			URL url = new URL(sExt);
			if (proxy != null) {
				service.connection = (HttpURLConnection) url.openConnection(proxy);
			} else {
				service.connection = (HttpURLConnection) url.openConnection();
			}

			// https SSL证书库设置
			if (service.connection instanceof HttpsURLConnection) {
				SSLContext sslContext = null;
				try {
					sslContext = SSLContext.getInstance("TLS");
					sslContext.init(null, new X509TrustManager[] { service.trustManager }, new SecureRandom());
				} catch (GeneralSecurityException e) {}
				
				if (sslContext != null) {
					// These set process-wide defaults for HttpsURLConnection, not just for this
					// request. If SSLContext setup throws, the exception is swallowed and only the
					// hostname verifier changes.
					HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
				}
				HttpsURLConnection.setDefaultHostnameVerifier(service.hostnameVerifier);
			}

			// 下载任务连接timeout,readtimeout设置
			Object objTmp = reqParam.get("connectTimeout");
			if (objTmp != null) {
				// The number is truncated to int, and the clamp below then applies; a value of
				// 1000 ends up as 5000.
				timeOut = (int) BridgeValues.asNumber(objTmp);
			}
			objTmp = reqParam.get("readTimeout");
			if (objTmp != null) {
				readTimeout = (int) BridgeValues.asNumber(objTmp);
			}
			if (timeOut < 5000) {
				timeOut = 5000;
			}
			if (readTimeout < 5000) {
				readTimeout = 5000;
			}
			
			// HTTP requestProperty 报文头处理
			service.connection.setConnectTimeout(timeOut);
			service.connection.setReadTimeout(readTimeout);
			applyRequestHeaders(service.connection, reqParam);

			// 断点续传文件判断
			if (service.taskClass.equalsIgnoreCase("json")) {
				// json数据下载无需断点续传处理
			} else {
				// 非json数据写入文件
				resume = true;
				// Resume only applies when respResult names a file, not a folder. respResult comes from
				// fdcRespResult, the path saved by an earlier run. A 4096-byte .downloading file
				// leads to "Range: bytes=4096-" on GET.
				if (!service.respResult.equals("") && !service.respResult.endsWith("/")) {
					// 若已指定保存文件路径,触发断点续传
					savePath = service.respResult;
					// downSize becomes the offset used for seeking in the partial file and for
					// indexing the XOR key below.
					File dwFile = new File(savePath + ".downloading");
					if (dwFile.exists()) {
						// 若存在未下载完的文件头信息
						downSize = (int) dwFile.length();
					}
				}
			}

			// 下载验证, POST | GET  
			if (method.equalsIgnoreCase("Post")) {
				// POST 处理逻辑
				// POST defaults Content-Type after applyRequestHeaders ran, so a caller-supplied
				// Content-Type is kept.
				if (service.connection.getRequestProperty("Content-Type") == null) {
					service.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				// setDoOutput must precede getOutputStream. A POST never sends Range, so a resumed
				// POST continues only if the server still answers 206 or with Content-Range.
				service.connection.setDoOutput(true);
				service.connection.setRequestMethod("POST");

				// 发送数据
				Object postData = reqParam.get("postData");
				if (postData instanceof ByteContent) {
					// 如果是byte数组,适用于特殊用法,发送原始字节数组
					byte[] outPutData = ((ByteContent) postData).getBytes();
					OutputStream os = service.connection.getOutputStream();
					// Bytes go out one at a time, so a cleared running flag stops the upload
					// between any two bytes. The method then returns without touching the row,
					// which stays at status 1.
					for (int j = 0; j < outPutData.length; j++) {
						if (!DownloadService.running) {
							break;
						}
						os.write(outPutData[j]);
					}
					if (!DownloadService.running) {
						service.connection.disconnect();
						service.connection = null;
						return;
					}
				} else {
					// 正常数据发送通信
					String outUrl = null;
					if(postData instanceof ScriptObject){
						// A ScriptObject is sent as a query string; any other value goes through
						// BridgeValues.asString.
						outUrl = ((ScriptObject)postData).toQueryString();
					}else{
						outUrl = BridgeValues.asString(postData);
					}
					
					// Each '+' becomes %2B so form decoding does not read it as a space; a body of
					// a=1+2 is sent as a=1%2B2.
					outUrl = outUrl.replace("+", "%2B");
					byte[] outPutData = outUrl.getBytes("utf-8");
					OutputStream os = service.connection.getOutputStream();
					for (int j = 0; j < outPutData.length; j++) {
						if (!DownloadService.running) {
							break;
						}
						os.write(outPutData[j]);
					}
					if (!DownloadService.running) {
						service.connection.disconnect();
						service.connection = null;
						return;
					}
				}
			} else if (resume && downSize > 0) {
				// GET断点续传处理,设置RANGE
				service.connection.setRequestProperty("Range","bytes=" + downSize + "-");
			}

			// 开始发起请求通信
			int statuscode = service.connection.getResponseCode();
			if (statuscode == HttpURLConnection.HTTP_OK || statuscode == HttpURLConnection.HTTP_PARTIAL) {
				// getContentLength is -1 when the length is unknown; for a 206 it is only the
				// length of the remaining part.
				contentSize = service.connection.getContentLength();
				contentType = service.connection.getContentType();
				if (contentType == null) {
					contentType = "";
				}
			} else {
				// 通信状态码非200和206时，不处理保存，关闭后返回错误
				service.connection.disconnect();
				service.connection = null;

				String statuMsg = "statusCode:" + statuscode;
				if (updateStatus(2, statuMsg) > 0) {
					sendResult(false, statuMsg, null);
				}
				return;
			}
			
			if (resume) {
				// 查找附件文件名
				String disposition = "";
				// Only the first Content-Disposition value that contains both "attachment;" and
				// "filename=" is kept.
				List<String> values = service.connection.getHeaderFields().get("Content-Disposition");
				if (values != null) {
					for (int i = 0; i < values.size(); i++) {
						String value = values.get(i);
						if (value.indexOf("attachment;") >= 0 && value.indexOf("filename=") >= 0) {
							disposition = value;
							break;
						}
					}
				}
				List<String> ranges = service.connection.getHeaderFields().get("Content-Range");
				// Resuming needs a savePath from an earlier run plus either a 206 or a
				// Content-Range header; otherwise the download restarts from zero.
				boolean hasRange = ranges != null && ranges.size() > 0;
				
				// 重新对文件断点处理
				if (!savePath.equals("") && (statuscode == HttpURLConnection.HTTP_PARTIAL || hasRange)) {
					// contentSize包含了断点信息  
					contentSize += downSize;
					// With 4096 bytes on disk and a 206 of length 6000, contentSize becomes 10096
					// and writing starts at offset 4096; "rwd" writes content to storage on each
					// write.
					outfile = new RandomAccessFile(savePath + ".downloading", "rwd");
					outfile.seek(downSize);
				} else {
					// 服务器不支持续传
					downSize = 0;

					// 分转硬盘路径
					String sFileName = AmoUtils.md5String(sExt);
					String folder = "download/";
					
					// The root is the app folder on external storage when it is mounted, otherwise
					// localRootPath; imgCache tasks go under cache/ and all others under
					// download/.
					savePath = PluginManager.localRootPath;
					if (AmoUtils.isExternalStorageMounted()) {
						savePath = AmoUtils.getSdcardPath() + PluginManager.appDirName + "/";
					}
					
					// 图片缓存保存到cache目录
					if (service.taskClass.equalsIgnoreCase("imgCache")) {
						folder = "cache/";
					} else {
						int index = disposition.indexOf("filename=");
						String headerFileName = "";
						if (index >= 0) {
							// baseFileName drops any directory part, so ../x.bin or dir/x.bin is
							// saved as x.bin in the chosen folder; "." or ".." yields empty and
							// falls back to the hash name.
							headerFileName = baseFileName(disposition.substring("filename=".length() + index));
						}
						if (!headerFileName.equals("")) {
							sFileName = headerFileName;
						} else {
							sFileName += AmoUtils.getMimeExtension(contentType);
						}
					}
					savePath += folder + sFileName;
					
					// A respResult ending in '/' is a folder that receives the derived name; any
					// other non-empty value is used as the full path.
					if (!service.respResult.equals("")) {
						if (service.respResult.endsWith("/")) {
							savePath = service.respResult + sFileName;
						} else {
							// 使用指定的写入文件名
							savePath = service.respResult;
						}
					}
					
					// 如果已经存在，则删除
					File dlFile = new File(savePath + ".downloading");
					// A leftover partial file is removed so the fresh download starts at offset
					// zero.
					if (dlFile.exists()) {
						dlFile.delete();
					}
					
					// 中断下载断点续传文件
					AmoUtils.ensureDirectory(savePath);
					// The path is recorded immediately, so a later run can find this .downloading
					// file and resume from its length if this run stops partway.
					outfile = new RandomAccessFile(savePath + ".downloading", "rwd");
					
					// 更新数据库--触发中断续传
					updateResponse(savePath);
				}
			}

			// A json task fails unless its content type contains application/json; json tasks
			// never open outfile, so the close below is only a guard.
			if (service.taskClass.equalsIgnoreCase("json") && contentType.indexOf("application/json") < 0) {
				//发生服务器访问错误
				service.connection.disconnect();
				service.connection = null;
				String errMsg = "response contentType err:" + contentType;
				if (updateStatus(2,errMsg) > 0) {
					sendResult(false,errMsg,null);
				}
				if (outfile != null) {
					try{
						outfile.close();
					}catch(Exception ex){
						
					}
				}
				return;
			}
			
			// 获取服务器响应流
			inStream = service.connection.getInputStream();
			// 如果使用gzip压缩方式
			if ("gzip".equals(service.connection.getContentEncoding())) {
				// With gzip encoding, downSize counts decompressed bytes, while contentSize comes
				// from Content-Length.
				inStream = new GZIPInputStream(service.connection.getInputStream());
			}
			
			// byteBuffer collects the body only for json tasks; file tasks write each chunk
			// straight to outfile.
			ByteArrayBuffer byteBuffer = new ByteArrayBuffer(0);
			byte[] data = new byte[10240];
			int len=0;
			// Each read takes up to 10240 bytes; the loop ends early when running is cleared, and
			// a failing read throws into the catch blocks.
			while (DownloadService.running && (len= inStream.read(data, 0, data.length)) != -1) {
				// For files whose name starts with "AMO01" (any case), each byte is XORed with
				// xorKey at its absolute file offset i + downSize. Only the first
				// xorKey.length bytes of the file change. With a 16-byte key, bytes 0 to 15 of
				// the first chunk change and later chunks are written as received.
				if (PluginManager.getFileName(savePath).toUpperCase().startsWith("AMO01")) {
					for (int i = 0; i + downSize < PluginManager.xorKey.length && i < len; i++) {
						data[i] ^= PluginManager.xorKey[i + downSize];
					}
				}
				// downSize counts from the start of the file, including any resumed prefix, and is
				// stored after every chunk.
				downSize += len;
				if (resume) {
					// 使用断点续传，直接写入文件
					outfile.write(data, 0, len);
				} else {
					// 其它类型先缓存
					byteBuffer.append(data, 0, len);
				}
				// Zero rows updated is taken as a deleted task, so the partial file is removed and
				// neither a status nor a broadcast follows.
				if (updateProgress(contentSize,downSize) <= 0){
					// 下载任务可能被删除
					String strTemp = "下载任务可能已删除：" + sExt;
					Log.i("aMo",strTemp);
					if (outfile != null) {
						try{
							outfile.close();
							File dlFile = new File(savePath + ".downloading");
							if (dlFile.exists()) {
								dlFile.delete();
							}
						}catch(Exception ex){
							
						}
						outfile = null;
					}
					return;
				} 
			}
			
			// 任务已取消
			if (!DownloadService.running) {
				// Cancellation closes the file but keeps the .downloading data, and the row stays
				// at status 1.
				if (outfile != null) {
					try{
						outfile.close();
					}catch(Exception ex){
						
					}
				}
				return;
			}
			
			// 断点续传关闭文件句柄
			if (resume && outfile != null) {
				outfile.close();
				outfile = null;
			}

			// 保存数据byte数组
			byte[] response = null;
			
			// 关闭网络连接
			service.connection.disconnect();
			service.connection = null;
			
			// File tasks replace any existing file at savePath with the finished download, record
			// the path, and report success with that path as respResult.
			if (!service.taskClass.equalsIgnoreCase("json")) {
				// 若非json数据，改名并保存到数据库
				File dlFile = new File(savePath);
				if (dlFile.exists()) {
					dlFile.delete();
				}
				File dlNewFile = new File(savePath + ".downloading");
				dlNewFile.renameTo(dlFile);

				// 记录保存路径
				updateResponse(savePath);
				
				if (updateStatus(3,"") > 0) {
					sendResult(true,"",savePath);
				}
			} else {
				// json内容类型，直接保存返回body
				response = byteBuffer.toByteArray();
				String strResp = "";
				try {
					strResp = new String(response, 0, response.length, "utf-8");

					updateResponse(strResp);
					AmoUtils.parseJson(strResp);
				} catch (Exception ex) {
					AmoLog.error("aMo", "DownloadService application/json 内容解析出错:" + ex.getMessage());
					if (updateStatus(2,"application/json parse err") > 0) {
						sendResult(false,"application/json parse err"  + contentType,null);
					}
					return;
				}
				if (updateStatus(3,"") > 0) {
					sendResult(true,"",null);
				}
			}
		} catch (SocketTimeoutException e) {
			//发生超时
			if (!DownloadService.running) {
				service.connection.disconnect();
				service.connection = null;
			} else {
				if (updateStatus(2,"timeout") > 0) {
					sendResult(false,"timeout",null);
				}
				String strTemp = sExt + "请求超时";
				AmoLog.error("aMo", strTemp);
			}
			if (outfile != null) {
				try{
					outfile.close();
				}catch(Exception ex){
					
				}
			}
		} catch (Exception e) {
			// Other errors are recorded only while running; after a stop, the exception is ignored
			// and the finally block closes the file.
			if (DownloadService.running) {
				AmoLog.error("aMo", sExt + "请求异常:" + AmoLog.formatException(e));
				if (service.connection != null) {
					service.connection.disconnect();
				}
				service.connection = null;
				if (updateStatus(2,e.toString()) > 0) {
					sendResult(false,e.toString(),null);
				}
				if (outfile != null) {
					try{
						outfile.close();
					}catch(Exception ex){
						
					}
				}
			}
		} finally {
			// Runs on every exit path; where an earlier close did not null outfile, this is a
			// second close, and its exception is swallowed.
			if (outfile != null) {
				try{
					outfile.close();
				}catch(Exception ex){
					
				}
			}
		}
	}

	/**
	 * 取文件名中最后一段名称,去除目录部分
	 * 
	 * @param name 文件名
	 * @return 不含目录的文件名
	 */
	private static String baseFileName(String name) {
		// Cuts at whichever of '/' or '\' comes last, so a/b\c.txt gives c.txt; with neither
		// present the index is -1 and the whole name is kept.
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.trim().equals(".") || base.trim().equals("..")) {
			return "";
		}
		return base;
	}

	/**
	 * 组织Json数据并发送广播
	 * 
	 * @param result 下载结果
	 * @param errMsg 错误信息
	 * @param RespResult 响应结果
	 */
	private void sendResult(boolean result,String errMsg,Object RespResult){
		// A success is always broadcast when a notice name is set. A failure is broadcast only when
		// remainingCount <= 1. remainingCount was read before fdiDownedCnt was incremented, so this
		// means the last allowed attempt.
		if (!service.noticeName.equals("")
				&& (result
				|| (!result && service.remainingCount <= 1))) {
			// The payload has success, errMsg, taskKey and grpName, plus respResult only when one
			// is passed, which in this thread is the saved path for file tasks.
			ScriptObject jsonOut = new ScriptObject(ScriptObject.PROTOTYPE);
			jsonOut.put("success", result);
			jsonOut.put("errMsg", errMsg);
			jsonOut.put("taskKey", service.taskKey);
			jsonOut.put("grpName", service.groupName);
			if (RespResult != null) {
				jsonOut.put("respResult", RespResult);
			}
			// The action is the package name, then ".cmd.", then noticeName; a notice named done
			// in package p gives p.cmd.done.
			String action = service.getPackageName() + ".cmd." + service.noticeName;
			Intent it = new Intent();
			it.setAction(action);
			it.putExtra("data", jsonOut);
			service.sendBroadcast(it);
		}
	}
	
	/**
	 * 任务线程Constructor
	 * 
	 * @param service 下载服务实体
	 */
	DownloadThread(DownloadService service) {
		super();
		this.service = service;
	}
	
	@Override
	public final void run() {
		Cursor cursor = null;
		// running is static, so clearing it stops this loop at its next check; download() also
		// tests it between chunks and bytes.
		DownloadService.running = true;
		while (DownloadService.running) {
			try {
				// The loop polls every 500 ms and skips the round while there is no network or
				// while HTTP requests are under way.
				Thread.sleep(500);
				if (!AmoUtils.isWifiConnected(service) && !AmoUtils.isMobileDataOn(service)) { //没有可用的网络
					continue;
				}
				if (PluginManager.activeRequests.size() > 0) {
					// 有HTTP请求时暂不下载
					continue;
				}
				
				String url;
				String sReqInfoJson;
				// 从数据库中找到优先级最高要下载的任务
				synchronized ("DownloadService.DB_LOCK") {
					// Picks one row with attempts left that is either new (status 0) or failed
					// (status 2) more than fdiInterval seconds ago. Rows are ordered by highest
					// fdiPriority, then lowest fdiId, so ids 7 and 3 at equal priority pick 3.
					cursor = service.database.query( "select fdiId,"
							+ "fdcUrl,fdcTaskCls,fdcHttpReqInfo,fdiDownedSize,(fdiRepeatCnt-fdiDownedCnt) as fdiRemainCnt,"
							+ "fdcNoticeName,fdiPriority,fdcTaskKey,fdcGrpName,fdcRespResult,strftime('%Y-%m-%d %H:%M:%f',fdtRecTm)"
							+ " from tblTaskList "
							+ "where fdiDownedCnt<fdiRepeatCnt and ( fdiStatus = 0 or (fdiStatus = 2 and strftime('%s','now','localtime')-strftime('%s',fdtLastDownTm) > fdiInterval)) "
							+ "order by fdiPriority desc,fdiId LIMIT 1 OFFSET 0");
					// No eligible row, so the cursor is closed and the loop sleeps again.
					if (!cursor.moveToFirst()) {
						if (!cursor.isClosed()) {
							cursor.close();
						}
						continue;
					}
					// recordTime holds fdtRecTm formatted to milliseconds.
					service.taskId = cursor.getInt(0);
					// A NULL in any of these text columns makes trim throw; the generic catch then
					// pauses five seconds, and the row is not updated.
					url = cursor.getString(1).trim();
					service.taskClass = cursor.getString(2).toLowerCase().trim();
					sReqInfoJson = cursor.getString(3);
					// This is repeat count minus attempts made, read before this attempt is
					// counted; 3 repeats with 2 done gives 1, so a failure now is broadcast.
					service.remainingCount = cursor.getInt(5);
					service.noticeName = cursor.getString(6).trim();
					service.priority = cursor.getInt(7);
					service.taskKey = cursor.getString(8).trim();
					service.groupName = cursor.getString(9).trim();
					service.respResult = cursor.getString(10).trim();
					service.recordTime = cursor.getString(11);

					cursor.close();
					
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					Date curDate = new Date();
					String strDate = formatter.format(curDate);

					// 更新数据库状态1为下载中，执行一次次数fdiDownedCnt+1
					String strSql = "update tblTaskList set fdiStatus=1,fdiDownedCnt=fdiDownedCnt+1,fdcErrMsg='',fdtLastDownTm='"
							+ strDate
							+ "' where fdiId ="
							+ service.taskId;
					// Marking status 1 and bumping fdiDownedCnt before downloading keeps the query
					// from picking this row again and counts the attempt even if download() fails.
					service.database.execute(strSql);
				}

				// 解析请求参数
				ScriptObject reqParam = null;
				// An empty or non-object fdcHttpReqInfo becomes an empty parameter object, so
				// download() uses default headers and timeouts.
				if (sReqInfoJson.trim().equals("")) {
					reqParam = new ScriptObject(ScriptObject.PROTOTYPE);
				} else {
					Object reqObj = AmoUtils.parseJson(sReqInfoJson);
					if (reqObj instanceof ScriptObject) {
						reqParam = (ScriptObject) reqObj;
					} else {
						reqParam = new ScriptObject(ScriptObject.PROTOTYPE);
					}
				}
				
				reqParam.put("url", url);
				// getfile tasks always use GET, replacing any given method; other tasks fall back
				// to GET only when no method is given.
				if (service.taskClass.equals("getfile") || reqParam.get("method") == null ) {
					reqParam.put("method", "get");
				}
				
				// 根据网络环境选择代理
				Proxy proxy = null;
				boolean isOnPhone = false;
				// The single-pass do-while lets break skip download() after a failed APN switch.
				do {
					// With ophoneEnabled, Wi-Fi clears the socket interface and uses no proxy.
					// Otherwise the named APN is connected, and a name containing "wap" routes
					// through an HTTP proxy at the fixed address on port 80.
					if (PluginManager.ophoneEnabled) {
						isOnPhone = true;
						if (AmoUtils.isWifiConnected(service)) {
							NetworkSwitcher.instance.setSocketInterface(null);
						} else {
							if (!PluginManager.connectApn(service, PluginManager.apnName)) {
								// 记录切换网络错误
								if (updateStatus(2,"ophone connect apn fail") > 0) {
									sendResult(false,"ophone connect apn fail",null);
								}
								break;
							}
							if(PluginManager.apnName.contains("wap")){
								proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress("10.0.0.172",80));
							}else{
								proxy = null;
							}
						}
					}
					if(!isOnPhone){
						proxy = AmoUtils.getProxy(service);
					}
					download(proxy,url,reqParam);
				} while (false);
			} catch (InterruptedException e) {
				// An interrupt during a sleep ends the thread and clears running.
				DownloadService.running = false;
				return;
			} catch (Exception ex) {
				// 错误处理时
				AmoLog.error("aMo", "DownloadService thread:" + AmoLog.formatException(ex));
				try {
					// After an unexpected error, the loop waits up to five seconds in one-second
					// steps and stops waiting early when running is cleared.
					for(int i=0; DownloadService.running && i<5; i++) {
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					DownloadService.running = false;
					return;
				}
			}
		}
		// running is left false however the loop ended.
		DownloadService.running = false;
	}	
}
