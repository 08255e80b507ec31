/*
 * Polls a server for push notices in the background. onStart creates a Timer whose
 * PushNoticeTimerTask first fires after 3 seconds and then every 60 seconds. It also starts the
 * 30-second ActiveCheckHandler loop, which records when the app was last in front. On each tick
 * the task either posts plugin loading to PluginLoadHandler or calls tryPushRequest. That method
 * applies the interval, network and time-window rules before sendPnsRequest posts JSON to
 * PNS.aspx. A JSON object reply is cached in PluginManager.pushDataCache, and PushDataHandler is
 * sent only its key. lastActiveTime and lastRequestTime are shared by the timer thread and the
 * handlers.
 */
package com.pelvitix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.util.ByteArrayBuffer;

import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;
import network.NetworkSwitcher;

public class PushNoticeService extends Service {
    /**
     * Static, so one flag covers every instance in the process; onStart tests and sets it under a
     * lock and onDestroy clears it.
     */
    public static boolean running = false;

	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Epoch milliseconds of the last time the app was seen in front, or the service was created or
	 * started; tryPushRequest uses it to lengthen the interval after 5 idle minutes.
	 */
	long lastActiveTime  = 0;
	
	/**
	 * Created during construction, so its messages run on the Looper of the thread that builds the
	 * service.
	 */
	Handler activeCheckHandler = new ActiveCheckHandler(this);
	
	@Override
	public IBinder onBind(Intent intent) {
		
		Log.e("aMo", "PushNoticeService onBind");
		// Returning null means no client receives a binder; the service runs only through start
		// requests.
		return null;
		
	}
	
	/**
	 * 创建Service的时候调用
	 */
	@Override 
	public void onCreate() {
		super.onCreate();
		
		Log.d("aMo","PushNoticeService onCreate Pid:" + android.os.Process.myPid() + 
				" Tid:" + android.os.Process.myTid());
		
		// Counting creation as activity keeps the idle rule in tryPushRequest from applying during
		// the first 5 minutes.
		lastActiveTime = new Date().getTime();
		// If loading fails here, the timer task keeps requesting the plugin on each tick while
		// pluginReady stays false.
		if (!PluginManager.pluginReady) {
			if (!PluginManager.loadDefaultPlugin(this)) {
				AmoLog.error("aMo", "PushNoticeService loadDefaultPulgin失败");	
			}
		}
	}
	
	/**
	 * Wraps s in double quotes after backslash-escaping each inner quote, e.g. a"b becomes "a\"b";
	 * no other character is escaped and a null argument throws NullPointerException.
	 */
	private static String quoteJson(String s) {
		return "\"" + s.replace("\"",  "\\\"") + "\"";
	}
	
	String lastNotice = "";
	String extraInfo = "";
	long lastRequestTime = 0;
	
	/**
	 * Reads the screen state fresh on each call; both activity checks call it before asking which
	 * task is in front.
	 */
	final boolean isScreenOn() {
    	PowerManager pmGr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
    	return pmGr.isScreenOn();
    }

	/**发送Push通知请求*/
	private void sendPnsRequest() {
		
		HttpURLConnection conn = null;
		try {
			
			// Stamped before any network work, so a failed or abandoned attempt still counts and
			// the next try waits a full interval.
			lastRequestTime = (new Date()).getTime();
			String urlStr = PluginManager.serviceUrl + "PNS.aspx";
			
			URL url = new URL(urlStr);
			
			//向服务器发送post请求
	        String strJson = "{";
	    	// The body is built by hand from the stored credentials, pnsData, device and package
	    	// details from AmoUtils.getPhoneInfo, and buildingTicks as an unquoted number.
	    	strJson += "\"action\":" + quoteJson("pns");
	    	strJson += ",\r\n\"uAcc\":" + quoteJson(AmoUtils.getPreference(this, "UserAccount"));
	    	strJson += ",\r\n\"uPwd\":" + quoteJson(AmoUtils.getPreference(this, "UserPwd"));
	    	strJson += ",\r\n\"pnsData\":" + quoteJson(AmoUtils.getPreference(this, "pnsData"));
	    	//设备和插件信息
	    	strJson += ",\r\n" + " \"IMEI\":" + quoteJson((String)AmoUtils.getPhoneInfo(this, "IMEI"));
	    	strJson += ",\r\n" + " \"IMSI\":" + quoteJson((String)AmoUtils.getPhoneInfo(this, "IMSI"));
	    	strJson += ",\r\n" + " \"pkName\":" + quoteJson((String)AmoUtils.getPhoneInfo(this, "PackageName"));
	    	strJson += ",\r\n" + " \"pkVer\":" + quoteJson((String)AmoUtils.getPhoneInfo(this, "PackageVer"));
	    	strJson += ",\r\n" + " \"fwVer\":" + quoteJson((String)AmoUtils.getPhoneInfo(this, "fwVer"));
	    	strJson += ",\r\n" + " \"plBtm\":" + PluginManager.buildingTicks;
	    	strJson += "\r\n}";
	    	
	    	// The body is sent as form-urlencoded, where a literal plus decodes to a space, so
	    	// each + becomes %2B after the JSON is assembled.
	    	strJson = strJson.replace("+", "%2B");//加号编码为%2B
	    	
	    	//取得网络字节数组
	        byte[] data = strJson.getBytes("utf-8");
	        
	        
            NetworkSwitcher.setSocketInterface(null);
            Proxy proxy = null;
            
            // With ophoneEnabled, Wi-Fi connects directly. Otherwise the default APN must connect
            // first, or the request is dropped. An APN name containing "wap" routes through a
            // fixed HTTP proxy on port 80.
            if (PluginManager.ophoneEnabled) {
                
                if (AmoUtils.isWifiConnected(this)) {
                	
                	NetworkSwitcher.setSocketInterface(null);
                	
                } else {
                	
                	
                   	if(!PluginManager.connectApn(this, PluginManager.defaultApn)){
                   		// Returning here still runs the finally block, where conn is still null.
                   		return;
                   	}
                	
                	if(PluginManager.defaultApn.contains("wap")){
                		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.172", 80));  
                	}
                }
                
                if (proxy != null){
                	conn = (HttpURLConnection)url.openConnection(proxy);
                } else {
                	conn = (HttpURLConnection)url.openConnection();
                }
                
            } else {
              	if (AmoUtils.isCmwap(this)) {
               		int first = urlStr.indexOf('/', 8);
               		StringBuffer buf = new StringBuffer("http://10.0.0.172:80");
               		buf.append(urlStr.substring(first));
               		url = new URL(buf.toString());
               		
               		conn = (HttpURLConnection)url.openConnection();
               		conn.setRequestProperty("X-Online-Host", urlStr.substring(7,first));
               	} else {
               		conn = (HttpURLConnection)url.openConnection();
             	}
            }
	        
            // For HTTPS
            if (conn instanceof HttpsURLConnection) {
                SSLContext sslContext = null;
                        
                try {
                        
                	sslContext = SSLContext.getInstance("TLS"); 
                        
                    try {
                        // If init throws, the context stays uninitialized, and getSocketFactory
                        // below throws IllegalStateException, which ends the request through the
                        // outer catch.
                        sslContext.init(null, new X509TrustManager[] { trustManager }, new SecureRandom());	                            
                    } catch (GeneralSecurityException e) {}
                    
                } catch (GeneralSecurityException e) {}
                        
                if (sslContext != null)
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                        
                HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            }
	        	        
	        conn.addRequestProperty("User-Agent", "Mozilla/5.0");
	        //连接超时30秒, 读取超时60秒
	        conn.setConnectTimeout(30000);
	        conn.setReadTimeout(60000);
	        
	        //以POST方式提交
	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  	        
	        // Output must be enabled before getOutputStream; the POST goes out once the body is
	        // written and the response code is requested.
	        conn.setDoOutput(true);
	        conn.setRequestMethod("POST");
	        OutputStream outputStream = conn.getOutputStream();	          
	        //向对象里面写数据	        
	        outputStream.write(data, 0, data.length);
	         	       
	        // Blocks until the server answers; a 30-second connect or 60-second read timeout
	        // throws into the catch below.
	        int statusCode = conn.getResponseCode();	        
	        Log.i("aMo", "PushNotice Http返回:" + statusCode);
	        // A 204 reply means nothing to deliver and does nothing.
	        if (statusCode == HttpURLConnection.HTTP_NO_CONTENT) {   
	
			 } else if(statusCode == HttpURLConnection.HTTP_OK) {
											
				 InputStream is = conn.getInputStream();	 
				 String contentEncode = conn.getContentEncoding();
				 if ("gzip".equals(contentEncode)) {
		        	 is = new GZIPInputStream(conn.getInputStream());
		         }
				
				// The body is read in 20 KB chunks into a buffer that starts empty. It is then
				// decoded as UTF-8 in one piece, so multi-byte characters split across chunks stay
				// intact.
				ByteArrayBuffer baf = new ByteArrayBuffer(0);
				
				byte[] asbyte = new byte[20480];
				
				int count = 0;				
				
				while ((count = is.read(asbyte, 0, asbyte.length)) != -1 ) {
					baf.append(asbyte, 0, count);
				}
			
				byte[] resultBytes = baf.toByteArray();
				String jsonstr=new String(resultBytes,0,resultBytes.length,"utf-8");
				  
				Object obj = AmoUtils.parseJson(jsonstr);
								    
				// Any parse result that is not a ScriptObject is logged and dropped without
				// caching.
				if (!(obj instanceof ScriptObject)) {
					
					AmoLog.error("aMo", "PushNotice返回不是Json数据");
					return;	
				}  
				
				 ScriptObject jsonOb = (ScriptObject)obj;
				
				 Message msg = dataHandler.obtainMessage();
				
				 // The key is the object's hashCode as decimal text, e.g. 12345 gives "12345"; a
				 // later reply with an equal hash replaces the cached entry.
				 String key = "" + jsonOb.hashCode();
				 
				 // The map itself is the lock; this write comes from the timer thread, so other
				 // code touching pushDataCache needs the same monitor.
				 synchronized (PluginManager.pushDataCache) {
					 PluginManager.pushDataCache.put(key, jsonOb);				
				 }
				
				 Bundle b = new Bundle();
				 b.putString("svcDataKey", key);    	                    	             
	             msg.setData(b);
	          		             
				 // Only the key crosses threads; PushDataHandler handles the reply on its own
				 // Looper, not on the timer thread.
				 dataHandler.sendMessage(msg); 
	       }
			
	       else {
				AmoLog.error("aMo", "PNS Err:" + statusCode);
		   }
			
		}catch(Exception e){	
			
			
			AmoLog.error("aMo", "PushNotice 请求异常:" + e.getMessage());
		} finally {
			// Every poll, answered or not, releases its connection and streams.
			if (conn != null)
				conn.disconnect();
		}

	}
	
	/**
	 * Queues what=100 on activeCheckHandler 30 seconds ahead; ActiveCheckHandler calls this again
	 * on each run, so one call starts a self-repeating loop and a second call would run a parallel
	 * one.
	 */
	final void scheduleActiveCheck() {
		
		Message msg = activeCheckHandler.obtainMessage();
		msg.what = 100;
		activeCheckHandler.sendMessageDelayed(msg, 30000);
	}
	
	Handler pluginHandler = new PluginLoadHandler(this);
	
	/**
	 * Hands plugin loading from the timer thread to PluginLoadHandler; the timer task sends one
	 * message per tick while the plugin is not ready.
	 */
	final void requestPlugin() {		
		
		Message msg = pluginHandler.obtainMessage();
		
    	pluginHandler.sendMessage(msg);
    	
	}

	/**
	 * Called by the timer task once the plugin is ready; it decides whether to poll now and, if
	 * so, calls sendPnsRequest on the timer thread.
	 */
	final void tryPushRequest() {
	
		Date now = new Date();
		
		long ticksNow = now.getTime();
		
		//pushInterval<=0、已禁用推送或无网络时不推送
		if (PluginManager.pushInterval <= 0 || 
			!AmoUtils.getPreference(this, "PushNotice.Disable").equals("") ||
			( !AmoUtils.isWifiConnected(this) && !AmoUtils.isMobileDataOn(this) ))
		{
			// An empty PushNotice.Disable preference means enabled. Any other value, a
			// pushInterval of zero or less, or neither Wi-Fi nor mobile data skips this tick.
			return;
		}
    	
    	// pushInterval is in minutes, since it is multiplied by 60000 below.
    	int interval = PluginManager.pushInterval;
    	if (!AmoUtils.isWifiConnected(this)) {
    		
    		//非Wi-Fi时最少2分钟
    		interval = Math.max(interval, 2);
    	}
    	
    	// After more than 5 minutes away from the app, the floor rises to 3 minutes with the
    	// screen on and Wi-Fi, else 5. Example: pushInterval 1 on mobile data with 10 idle minutes
    	// becomes 2, then 5.
    	if((ticksNow - lastActiveTime) > 5 * 60 * 1000) { 
    		
    		if (isScreenOn() && AmoUtils.isWifiConnected(this)) {
    			interval = Math.max(interval, 3);		
    		} else {
    			interval = Math.max(interval, 5);
    		}
    	}
    	 
		// The extra second lets a tick arriving just short of the interval still send. Example:
		// interval 2 and the last request 119.5 s ago gives 119500 + 1000 >= 120000, so the
		// request goes now.
		if((ticksNow - lastRequestTime + 1000) >= interval * 60 * 1000) {	    	
	    			             
	            //时间控制
	            if (AmoUtils.getPreference(this, "PushNotice.BeginTm").equals("")) AmoUtils.putPreference(this, "PushNotice.BeginTm", "07:00");
	            // Missing window bounds default to 07:00 and 22:00 and are written back, so later
	            // ticks read stored values.
	            if (AmoUtils.getPreference(this, "PushNotice.EndTm").equals("")) AmoUtils.putPreference(this, "PushNotice.EndTm", "22:00");
	            
	            try {
	             
	             //首先取得日期
	            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd "); 
	             // dat keeps the trailing space from its pattern, so dat + bTm forms the
	             // yyyy-MM-dd HH:mm text parsed below.
	             String dat = dateFormat.format(now);
	             
	             String bTm = AmoUtils.getPreference(this, "PushNotice.BeginTm"); //设置为空或00:00时代表从00:00开始
	             Date db = null;
	             if (!bTm.equals("") && !bTm.equals("00:00")) {
	            	 dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
	            	 db = dateFormat.parse(dat + bTm);
	             
	            	 // Before the start time the tick ends with lastRequestTime unchanged, so the
	            	 // next tick checks again.
	            	 if (now.getTime() < db.getTime()) {
	            		 return;
	            	 }
	             }

	            	 
	             String eTm = AmoUtils.getPreference(this, "PushNotice.EndTm"); //设置为空或00:00时代表一直到23:59:59
	             Date de = null;
	             if (!eTm.equals("") && !eTm.equals("00:00")) {		 
	            	 dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
	            	 de = dateFormat.parse(dat + eTm);
	            	 // The end is exact to the minute: with 22:00, a tick at 22:00:30 is already
	            	 // past it and ends without a request.
	            	 if (now.getTime() > de.getTime()) {
	            		 return;
	            	 }
	             }
	             
	         } catch (Exception e) {
	        	 // A malformed time only logs, and the request still goes ahead.
	        	 Log.e("aMo","PushNotice 时间设置有误:" + e.getMessage());
	         }
	    		
	    	Log.d("aMo", "PushNotice Req..............");
	    	
	        sendPnsRequest();

		}
	}
	
	
	
	Handler dataHandler = new PushDataHandler(this);
	
	/**表示Service被终止，释放资源*/
	@Override 
	public void onDestroy() {
		// Clearing the static flag lets the next onStart build a new Timer and check loop.
		running = false;
		timer.cancel();
		super.onDestroy();
		Log.e("aMo", "Svc onDestroy");
	}
	
	@Override 
	public boolean onUnbind(Intent intent) {
		Log.e("aMo", "PushNoticeService onUnbind");
		return super.onUnbind(intent);
	}
	

	@Override 
	public void onRebind(Intent intent) {
		Log.e("aMo", "PushNoticeService onRebind");
	}

	

	@Override
	public void onStart(Intent intent, int startId) {
		
		lastActiveTime  = (new Date()).getTime();
		
		Log.e("aMo", "PushNoticeService onStart");
		
		// A string literal is one interned object across the process, so concurrent onStart calls
		// test and set running one at a time.
		synchronized ("SERVICE_LOCK") {
	    
	    	try {
	    		// Only the first start, or the first after onDestroy, builds the timer and check
	    		// loop; repeat starts only refresh lastActiveTime.
	    		if (!running) {        
	    		
	    			timer = new Timer();
	    			timerTask = new PushNoticeTimerTask(this);
	    			//3秒后首次执行, 之后每60秒执行一次
	    			timer.schedule(timerTask, 3000, 60 * 1000);//60sec
	    			  		
	    			scheduleActiveCheck();		
	    		}
	    		
	    		running = true;
	    		
	    	} catch (Exception e) {
	    		
	    		AmoLog.error("aMo", "PushNotice onStart异常:" + e.getMessage());
	    	}
		}    	
	}		
		
	/**
	 * Given to the SSLContext built for each HTTPS request in sendPnsRequest.
	 */
	private X509TrustManager trustManager = new ServiceTrustManager(this);

	/**
	 * Installed as the process-wide default hostname verifier whenever a request uses HTTPS.
	 */
	private HostnameVerifier hostnameVerifier = new ServiceHostnameVerifier(this);
}
