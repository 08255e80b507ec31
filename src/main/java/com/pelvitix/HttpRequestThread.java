/*
 * Runs one HTTP GET or POST on its own thread, driven by a script parameter object that both
 * configures the request and receives its progress and results. execute reads the url, method and
 * timeouts from params and starts the thread; run opens the connection, choosing a proxy or
 * gateway route by network state, then applies headers and cookies, sends any body, reads the
 * response and reports each stage to the listener. The shared cookies object supplies the Cookie
 * header and is updated from Set-Cookie. While a run is active its hash code is listed in
 * PluginManager.activeRequests, and cancel clears running, which the upload and download loops
 * check.
 */
package com.pelvitix;

import android.content.Context;

import com.pelvitix.script.BridgeValues;
import com.pelvitix.script.ByteContent;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.util.ByteArrayBuffer;

import network.NetworkSwitcher;

public final class HttpRequestThread extends Thread
{
	/**
	 * Both the trust manager and the hostname verifier are given this thread at construction; run
	 * installs them only when the connection is HTTPS.
	 */
	private X509TrustManager trustManager;
	private HostnameVerifier hostnameVerifier;
	
	Context context;
	ResultCallback listener;
	
	/**
	 * Byte counts that releaseTask adds to the PluginManager totals; downloadLength is also
	 * checked before a reset is retried.
	 */
	int uploadLength = 0;
	int downloadLength = 0;
	
	/**
	 * Set by execute and cleared by cancel; the read and write loops stop as soon as it is false,
	 * and the cancelled paths report status -100.
	 */
	public boolean running = false;
	
	ScriptObject params;
	
	String url;
	/**
	 * Only execute changes this, setting "Post" when the params method equals "post" ignoring
	 * case; every other value leaves a GET.
	 */
	String method = "Get";
	
	ScriptObject cookies = null;
	
	/**
	 * Milliseconds; execute replaces both timeouts with any values given in params and raises
	 * anything below 5000 to 5000, so a readTimeout of 2000 becomes 5000.
	 */
	int connectTimeout = 90000;
	int readTimeout = 90000;
	HttpURLConnection connection = null;
	
	/**
	 * Taken from the response header; HttpURLConnection gives -1 when the length is unknown, which
	 * the gzip check and the 10 MB limit rely on.
	 */
	int contentLength = 0;
	
	int reserved = 0;
	/**
	 * Limits the connection-reset retry in run to one per thread.
	 */
	boolean retried = false;
	
	/**
	 * The same params object is read for the request and written with status, lengths, headers and
	 * body; a null c turns off all cookie reading and writing.
	 */
	public HttpRequestThread(ResultCallback l, ScriptObject p, ScriptObject c, Context ctx)
	{
		this.trustManager = new CertLoggingTrustManager(this);
        this.hostnameVerifier = new LoggingHostnameVerifier(this);
        
		listener = l;
		params = p;
		cookies = c;
		
		context = ctx;
	}
	
	/**
	 * Stores the Set-Cookie values in the cookie object and copies the
	 * response headers into so as "responseProp".
	 */
	private void parseResponseHeaders(ScriptObject so, HttpURLConnection conn)
	{
		// remember cookies
		if (cookies != null)
		{
			// Only the text between the first '=' and the first ';' is kept as the value, so
			// "sid=abc; Path=/" stores sid as "abc" and drops the attributes.
			List<String> cookieList = conn.getHeaderFields().get("Set-Cookie");
			if (cookieList != null)
			{
				for (int i = 0; i < cookieList.size(); i++)
				{
					String str = cookieList.get(i);
					int ep = str.indexOf("=");
					int sp = str.indexOf(";");

					// Skips entries with no '=' or with '=' as the first character.
					if (ep > 0)
					{
						String k = str.substring(0, ep).trim();
						if (k.equals(""))
						{
							continue;
						}

						String v = sp < 0
								? str.substring(ep + 1)
								: str.substring(ep + 1, sp);
						
						cookies.put(k, v);
					}
				}
			}
		}
		
		// expose the headers to the caller
		ScriptObject prop = new ScriptObject(ScriptObject.PROTOTYPE);
		// The null key, which HttpURLConnection uses for the status line, is skipped; a header
		// with one value is stored as a string, otherwise as a JsonArray without null entries.
		Map headerMap = conn.getHeaderFields();
		
		Set<String> entries = headerMap.keySet();
		for (String key : entries)
		{
			if (key != null)
			{
				List v = (List) headerMap.get(key);
				if (v.size() == 1)
				{
					prop.put(key, v.get(0));
				}
				else
				{
					JsonArray ja = new JsonArray();
					for (String s : ((List<String>) v))
					{
						if (s != null)
						{
							ja.set(ja.size(), s);
						}
					}
					prop.put(key, ja);
				}
			}
		}
		
		so.put("responseProp", prop);
	}

	private void applyRequestHeaders(HttpURLConnection http)
	{
		// These defaults are added first; matching keys from requestProperty replace them through
		// setRequestProperty, while unknown keys are added alongside.
		http.addRequestProperty("Accept", "image/gif, image/jpeg, image/png, application/json,  application/xml, */*");
		http.addRequestProperty("Accept-Language", "zh-cn");
		http.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0;)");
		
		boolean acceptEncoding = false;
		
		Object prop = params.get("requestProperty");
		if (prop instanceof ScriptObject)
		{
			ScriptObject properties = BridgeValues.toScriptObject(prop);
			for (Enumeration e = properties.keys(); e.hasMoreElements();)
			{
				String key = (String) e.nextElement();
				String value = properties.getString(key).trim();
				if (key.equalsIgnoreCase("ContentType") || key.equalsIgnoreCase("Content-Type"))
				{
					http.setRequestProperty("Content-Type", value);
				}
				else if (key.equalsIgnoreCase("Accept"))
				{
					http.setRequestProperty("Accept", value);
				}
				else if (key.equalsIgnoreCase("UserAgent") || key.equalsIgnoreCase("User-Agent"))
				{
					http.setRequestProperty("User-Agent", value);
				}
				else if (key.equalsIgnoreCase("AcceptLanguage") || key.equalsIgnoreCase("Accept-Language"))
				{
					http.setRequestProperty("Accept-Language", value);
				}
				else if (key.equalsIgnoreCase("Accept-Encoding"))
				{
					// Giving the key at all suppresses the gzip default below; an empty value
					// leaves the header unset here.
					acceptEncoding = true;
					if (!value.equals(""))
					{
						http.setRequestProperty("Accept-Encoding", value);
					}
				}
				else
				{					
					http.addRequestProperty(key, value);
				}
			}
		}
		if (!acceptEncoding)
		{
			http.addRequestProperty("Accept-Encoding", "gzip");
		}
		if (cookies != null)
		{
			String cookie = "";
			// Cookies are joined with ";" and no space in enumeration order, so {a:1, b:2} yields
			// "a=1;b=2".
			for (Enumeration e = cookies.keys(); e.hasMoreElements();)
			{
				String k = (String) e.nextElement();
				String v = cookies.getString(k);

				if (cookie != "")
				{
					cookie += ";";
				}
				cookie += k + "=" + v;
			}
			if (cookie != "")
			{
				http.setRequestProperty("Cookie", cookie);
			}
		}
	}
	
	/**
	 * Cancellation is reported as status -100 with an empty message.
	 */
	private void notifyCancelled()
	{
		listener.onResult(-100, "", params, url);
	}
	
	byte[] responseBytes;
	
	/**
	 * Synchronizes on the shared list so that concurrent requests update the list and the global
	 * byte totals consistently.
	 */
	private void releaseTask()
	{
		synchronized (PluginManager.activeRequests)
		{
			PluginManager.activeRequests.remove("" + hashCode());
			PluginManager.httpBytesReceived += downloadLength;
			PluginManager.httpBytesSent += uploadLength;
		}
	}
	
	/**
	 * Disconnecting makes a blocked read or write fail, and with running already false the run
	 * thread reaches a path that reports -100.
	 */
	public final void cancel()
	{
		releaseTask();
		
		this.running = false;
		if (this.connection != null)
		{
			this.connection.disconnect();
		}
		this.connection = null;
		
		try
		{
			this.interrupt();
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Nothing starts when params is null or has no url, so no callback is made in that case.
	 */
	public final void execute()
	{
		System.gc();
		
		if (this.params != null)
		{
			Object o = this.params.get("url");
			if (o != null)
			{
				// The script url goes through PluginManager.resolveUrl before use.
				this.url = PluginManager.resolveUrl(BridgeValues.asString(o));
				String s = this.params.getString("method");
				if (s.equalsIgnoreCase("post"))
				{
					this.method = "Post";
				}
				o = this.params.get("connectTimeout");
				if (o != null)
				{
					this.connectTimeout = (int) BridgeValues.asNumber(o);
				}
				o = this.params.get("readTimeout");
				if (o != null)
				{
					this.readTimeout = (int) BridgeValues.asNumber(o);
				}
				if (this.connectTimeout < 5000)
				{
					this.connectTimeout = 5000;
				}
				if (this.readTimeout < 5000)
				{
					this.readTimeout = 5000;
				}
				this.running = true;
				this.start();
			}
		}
	}

	// callback status: -100 cancelled, -1 error, 0 downloading, 1 uploading, 2 finished
	@Override
	public final void run()
	{
		try
		{
			// With neither wifi nor mobile data, status -1 is reported before the request is
			// registered, so nothing needs releasing.
			if (!AmoUtils.isWifiConnected(this.context) && !AmoUtils.isMobileDataOn(this.context))
			{
				listener.onResult(-1, "请先开启网络", params, url);
				return;
			}
			
			// The key is the hash code as a string, the same key releaseTask removes.
			synchronized (PluginManager.activeRequests)
			{
				PluginManager.activeRequests.add("" + hashCode());
			}
			
			URL u = new URL(url);
			// On mobile data the default APN must connect first; an APN name containing "wap"
			// routes through an HTTP proxy, while on wifi the socket interface is cleared.
			if (PluginManager.ophoneEnabled)
			{
				HttpURLConnection http = null;
				Proxy proxy = null;
				if (!AmoUtils.isWifiConnected(this.context))
				{
					if (!PluginManager.connectApn(this.context, PluginManager.defaultApn))
					{
						releaseTask();
						listener.onResult(-1, "Ophone APN连接失败", params, url);
						return;
					}
					
					if (PluginManager.defaultApn.contains("wap"))
					{
						proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("10.0.0.172", 80));
					}
				}
				else
				{
					NetworkSwitcher.instance.setSocketInterface(null);
				}
				if (proxy != null)
				{
					http = (HttpURLConnection) u.openConnection(proxy);
				}
				else
				{
					http = (HttpURLConnection) u.openConnection();
				}
				connection = http;
			}
			else
			{
				if (AmoUtils.isCmwap(this.context))
				{
					// route through the WAP gateway and pass the real host in X-Online-Host
					int st = url.indexOf('/', 8);
					if (st < 0)
					{
						st = url.length();
					}
					StringBuffer sb = new StringBuffer("http://10.0.0.172:80");
					sb.append(url.substring(st));
					HttpURLConnection http = (HttpURLConnection) new URL(sb.toString()).openConnection();
					http.setRequestProperty("X-Online-Host", this.url.substring(7, st));
					connection = http;
				}
				else
				{
					connection = (HttpURLConnection) u.openConnection();
				}
			}
			
			// These calls replace the HttpsURLConnection defaults for the whole process; if TLS
			// setup throws, the old socket factory stays but the verifier is still replaced.
			if (connection instanceof HttpsURLConnection)
			{
				SSLContext sslcontext = null;
				try
				{
					sslcontext = SSLContext.getInstance("TLS");
					sslcontext.init(null,
							new X509TrustManager[] { this.trustManager }, new SecureRandom());
				}
				catch (GeneralSecurityException e2)
				{}
				
				if (sslcontext != null)
				{
					HttpsURLConnection.setDefaultSSLSocketFactory(sslcontext.getSocketFactory());
				}
				
				HttpsURLConnection.setDefaultHostnameVerifier(this.hostnameVerifier);
			}
			
			connection.setConnectTimeout(this.connectTimeout);
			connection.setReadTimeout(this.readTimeout);
			
			this.applyRequestHeaders(connection);
			
			if (this.method.equalsIgnoreCase("Post"))
			{
				// A form-urlencoded content type is used unless requestProperty supplied one.
				if (connection.getRequestProperty("Content-Type") == null)
				{
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				}
				
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				
				Object postData = params.get("postData");
				
				// Binary bodies use chunked streaming and are written one byte at a time; progress
				// is reported every 5120 bytes, so a 12000-byte body reports at 5120 and 10240
				// before the final count.
				if (postData instanceof ByteContent)
				{
					byte[] bytes = ((ByteContent) postData).getBytes();
					this.params.put("contentLength", bytes.length);

					final int len = bytes.length;
					connection.setChunkedStreamingMode(0);
					params.put("uploadLength", 0.0);
					listener.onResult(1, "", params, url);
					connection.connect();
					
					OutputStream stream = connection.getOutputStream();
					int uploaded = 0;
					for (int i = 0; i < len; i++)
					{
						if (!running)
						{
							break;
						}
						stream.write(bytes[i]);
						uploaded++;
						if (uploaded % 5120 == 0)
						{
							params.put("uploadLength", uploaded);
							listener.onResult(1, "", params, url);
						}
					}
					
					stream.flush();
					stream.close();
					if (!running)
					{
						releaseTask();
						notifyCancelled();
						return;
					}
					
					this.params.put("uploadLength", uploaded);
					this.uploadLength = uploaded;
				}
				else
				{
					// A ScriptObject body becomes a query string, anything else a string; '+' is
					// escaped as %2B before UTF-8 encoding, and the exact length is fixed in
					// advance.
					String s = "";
					if (postData instanceof ScriptObject)
					{
						s = ((ScriptObject) postData).toQueryString();
					}
					else
					{
						s = BridgeValues.asString(postData);
					}
					
					s = s.replace("+", "%2B");
					byte[] bytes = s.getBytes("utf-8");
					
					this.params.put("contentLength", bytes.length);
					this.params.put("uploadLength", 0.0);
					
					listener.onResult(1, "", params, url);
					
					connection.setFixedLengthStreamingMode(bytes.length);
					
					connection.connect();
					
					OutputStream stream = connection.getOutputStream();
					
                    stream.write(bytes);
                    stream.flush();
                    stream.close();
					if (!running)
					{
						releaseTask();
						notifyCancelled();
						return;
					}
					
					this.params.put("uploadLength", 0.0);
					this.uploadLength = 0;
				}
			}
			
			// For a GET these calls send the request; the length and type are read before the
			// status code is known.
			this.contentLength = connection.getContentLength();
			this.params.put("contentLength", this.contentLength);
			
			this.params.put("contentType", connection.getContentType());
			
			this.params.put("downloadLength", 0.0);
			
			int sc = connection.getResponseCode();
			
			InputStream is = null;
			
			this.responseBytes = null;
			this.params.put("statusCode", Integer.valueOf(sc));
			
			this.parseResponseHeaders(this.params, connection);
			
			// Any status other than 200, redirects included, is reported as -1; the error body is
			// still read, gunzipped if needed, into responseBytes, and read failures are ignored.
			if (sc != HttpURLConnection.HTTP_OK)
			{
				try
				{
					is = connection.getErrorStream();
					String encoding = connection.getContentEncoding();
					if ("gzip".equals(encoding))
					{
						is = new GZIPInputStream(connection.getErrorStream());
					}

					ByteArrayBuffer buffer = new ByteArrayBuffer(0);

					byte[] bytes = new byte[5120];
					while (running)
					{
						int r = is.read(bytes, 0, bytes.length);
						if (r != -1)
						{
							buffer.append(bytes, 0, r);
						}
						else
						{
							break;
						}
					}
					this.responseBytes = buffer.toByteArray();
					this.params.put("responseBytes", new ByteContent(this.responseBytes));
				}
				catch (Exception e)
				{}
				releaseTask();
				listener.onResult(-1, "服务器返回错误:" + sc, params, url);
				return;
			}

			// A gzip response without a positive length is refused unless params sets
			// noCheckContentLength.
			if (this.contentLength <= 0 && "gzip".equals(connection.getContentEncoding()) &&
				!this.params.getBoolean("noCheckContentLength"))
			{
				releaseTask();
				listener.onResult(-1, this.url + "Http头contentLength不存在", params, url);
				connection.disconnect();
				return;
			}
			
			// refuse responses larger than 10 MB
			if (this.contentLength > 10485760)
			{
				releaseTask();
				listener.onResult(-1, this.url + "数据太大，手机不能支持", params, url);
				connection.disconnect();
				return;
			}
			
			// Status 0 tells the listener the download is starting, with downloadLength at 0.
			listener.onResult(0, "", params, url);
			
			is = connection.getInputStream();
			
			String encoding = connection.getContentEncoding();
			if ("gzip".equals(encoding))
			{
				is = new GZIPInputStream(connection.getInputStream());
			}
			ByteArrayBuffer buffer = new ByteArrayBuffer(0);
			
			byte[] bytes = new byte[5120];
			int downloaded = 0;
			while (this.running)
			{
				// downloaded counts decoded bytes, so with gzip it can exceed contentLength; each
				// chunk triggers a status 0 callback.
				int r = is.read(bytes, 0, bytes.length);
				if (r != -1)
				{
					downloaded += r;
					this.params.put("downloadLength", downloaded);
					buffer.append(bytes, 0, r);
					
					listener.onResult(0, "", params, url);
				}
				else
				{
					break;
				}
			}
			if (!this.running)
			{
				releaseTask();
				notifyCancelled();
				return;
			}
			
			this.params.put("downloadLength", downloaded);
			
			// Prefers the header length, the compressed size for gzip, and falls back to the
			// decoded count when the header was missing.
			this.downloadLength = this.contentLength > 0 ? this.contentLength : downloaded;
			
			this.responseBytes = buffer.toByteArray();
			this.params.put("responseBytes", new ByteContent(this.responseBytes));
			
			listener.onResult(2, "", params, url);
			
			connection.disconnect();
			
			releaseTask();
		}
		catch (SocketTimeoutException e)
		{
			// A timeout after cancel reports -100; otherwise -1 is reported and the connection
			// reference is dropped.
			releaseTask();
			if (!running)
			{
				notifyCancelled();
			}
			else
			{
				listener.onResult(-1, "网络请求超时", params, url);
				AmoLog.error("aMo", this.url + "请求超时");
				this.connection = null;
			}
		}
		catch (Exception e)
		{
			// a reset before any data arrived is retried once
			boolean r = false;
			String s = e.getMessage();
			// The message must contain the reset text past its first character, and downloadLength
			// is still 0 because it is only set after a full download.
			if (!this.retried && s != null && s.indexOf("Connection reset by peer") > 0 && this.downloadLength == 0)
			{
				r = true;
			}
			if (r)
			{
				this.downloadLength = 0;
				this.uploadLength = 0;
			}
			
			releaseTask();
			if (r)
			{
				AmoLog.error("aMo", this.url + "请求异常,将重新连接:" + e.getMessage());
				this.retried = true;
				running = true;
				// The retry calls run recursively on this same thread, so it registers again and
				// repeats every step from the network check.
				run();
			}
			else
			{
				if (!running)
				{
					notifyCancelled();
				}
				else
				{
					listener.onResult(-1, "网络访问失败，请检查网络设置", params, url);
					AmoLog.error("aMo", this.url + "请求异常:" + AmoLog.formatException(e));
					this.connection = null;
				}
			}
		}
	}
}
