/*
 * Runs a TCP client that trades length-prefixed JSON frames. startConnection starts a worker
 * thread running run, which connects and then reads frames in a loop. Each frame has an 8-byte
 * header (0xA0, version 0, a 4-byte big-endian body length) and a UTF-8 JSON object as body.
 * Outcomes reach script only as events: postEvent hands them to handler as message 100. socket,
 * running and workerThread are shared between the worker and the caller's thread, and closeSocket
 * is the common exit for both.
 */
package com.pelvitix.bridge;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvitix.ServiceController;
import com.pelvitix.script.EventTarget;
import com.pelvitix.script.JsonArray;
import com.pelvitix.script.ScriptObject;
import com.pelvitix.util.AmoLog;
import com.pelvitix.util.AmoUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;

/**
 * TCP Socket，支持的数据类型
 * 
 */
public final class SocketModule extends ScriptObject implements Runnable {
	/**
	 * connect takes host and port. setParam is accepted but does nothing in dispatch.
	 */
	static final ScriptObject COMMANDS = new ScriptObject(PROTOTYPE)
			.defineMethod("connect",new EventTarget(300, 2))
			.defineMethod("send",new EventTarget(301, 1))
			.defineMethod("close",new EventTarget(302, 0))
			.defineMethod("setParam",new EventTarget(303, 2));

	@Override
	public final void dispatch(int uniqueId, JsonArray params,int paramBeg, int paramLen) {
		switch (uniqueId) {
		case 300: {
			// Host comes from paramBeg + 2 and port from paramBeg + 3. The result is true once the
			// thread starts; whether the connection works is reported later as a connected or
			// connectfail event.
			boolean result = startConnection(params.getString(paramBeg + 2),params.getInt(paramBeg + 3));
			params.set(paramBeg, result);
			break;
		}
		case 301: {
			boolean result = sendPacket(params.getObject(paramBeg + 2));
			params.set(paramBeg, result);
			break;
		}
		case 302: {
			closeSocket();
			break;
		}
		case 303: {
			break;
		}
		default:
			super.dispatch(uniqueId, params, paramBeg, paramLen);
		}
	}

	/**
	 * 0 is the only format sendPacket can frame.
	 */
	int frameMode = 0;
	/**
	 * Also used as the heartbeat delay; configure raises it to at least 5000 ms.
	 */
	int connectTimeout = 5000;
	int readTimeout = 30000;
	/**
	 * 最后发送/接收动作时间
	 */
	long lastActivityTime = 0;
	Context context = null;
	public ServiceController listener = null;
	EventTarget callbackCommand = null;
	Thread workerThread = null;
	Socket socket = null;
	String host = "";
	int port = 0;
	/**
	 * Set only after a successful connect; checked and cleared inside synchronized (this), so
	 * closed is posted once.
	 */
	boolean running = false;

	public SocketModule(Context context) {
		super(COMMANDS);
		this.context = context;
	}

	/**
	 * Sends a header with body length 0, which the reader in run treats as a keep-alive that only
	 * refreshes lastActivityTime. On a write error it closes the socket and posts closed if still
	 * running.
	 */
	final boolean sendPing() {
		try {
			if (socket != null && socket.isConnected() && !socket.isOutputShutdown()) {
				byte[] packet = new byte[8];
				packet[0] = (byte) 0xA0;
				packet[1] = 0;
				packet[2] = packet[3] = 0;
				packet[4] = packet[5] = packet[6] = packet[7] = 0;
				socket.getOutputStream().write(packet);
				return true;
			}
		} catch (IOException e) {
			closeSocket();
			synchronized (this) {
				if (running) {
					running = false;
					postEvent("closed", null);
				}
				running = false;
			}
		}
		return false;
	}
	float[] sensorValues = new float[3];
	/**
	 * Posts message 1 after connectTimeout ms, 5000 by default.
	 */
	public final void scheduleHeartbeat() {
		Message message = handler.obtainMessage();
		message.what = 1;
		handler.sendMessageDelayed(message, connectTimeout);
	}

	@Override
	public final void run() {
		try {
			socket = new Socket();
			InetSocketAddress inetAddress = new InetSocketAddress(host, port);
			// The connect wait is fixed at 15000 ms.
			socket.connect(inetAddress, 15000);
		} catch (Exception e) {
			postEvent("connectfail", e.getMessage());
			return;
		}
		running = true;
		lastActivityTime = Calendar.getInstance().getTime().getTime();
		postEvent("connected", "");
		try {
			scheduleHeartbeat();
			// 开启心跳
			socket.setKeepAlive(true);
			// Ends when running is cleared, the stream is shut down, or a break on bad data.
			while (running && socket.isConnected() && !socket.isInputShutdown()) {
				InputStream streamData = socket.getInputStream();
				byte[] packet = new byte[8];
				int len = 0;
				// The header may arrive in several segments, so it is read until 8 bytes or the end.
				do {
					int r = streamData.read(packet, len, packet.length - len);
					if (r <= 0) {
						break;
					}
					len += r;
				} while (len != packet.length);
				int packLen = 0;
				boolean headerOK = false;
				// The checks sit in a do-while(false), so each break skips the rest and lands on
				// the headerOK test.
				do {
					if (len < packet.length) {
						postEvent("error", "读取报文头数据有误,len<"+ packet.length);
						break;
					}
					if (packet[0] != (byte) 0xA0) {
						postEvent("error", "报文头标识不正确");
						break;
					}
					if (packet[1] != 0) {
						postEvent("error", "报文版本不支持");
						break;
					}
					// Big-endian length: bytes 00 00 01 02 give 1*256 + 2 = 258. A first byte of
					// 0x80 or more overflows int to a negative value, which the packLen < 0 check
					// below rejects.
					packLen = (packet[4] & 0xFF) * 256 * 256 * 256;
					packLen += (packet[5] & 0xFF) * 256 * 256;
					packLen += (packet[6] & 0xFF) * 256;
					packLen += (packet[7] & 0xFF);
					headerOK = true;
				} while (false);

				if (!headerOK) {
					break;
				}
				// 5 * 1024 * 1024 = 5242880 bytes is the largest accepted body.
				if (packLen < 0 || packLen > 5 * 1024 * 1024) {
					postEvent("error", "报文内容长度有误:"+ packLen);
					break;
				}
				lastActivityTime = Calendar.getInstance().getTime().getTime();
				// Zero-length frames carry no body, so the loop goes straight to the next header.
				if (packLen == 0) {
					continue;
				}
				packet = new byte[packLen];
				len = 0;
				// 读取完整报文内容
				do {
					int r = streamData.read(packet, len, packet.length - len);
					if (r <= 0) {
						break;
					}
					len += r;
				} while (len != packLen);
				try {
					// A body that is not a JSON object, or is not JSON at all, posts error and
					// ends the connection.
					Object objValue = AmoUtils.parseJson(new String(packet,
							0, packet.length, "utf-8"));
					if (!(objValue instanceof ScriptObject)) {
						postEvent("error", "报文内容不是Json对象");
						break;
					}
					postEvent("recvJson", (ScriptObject) objValue);
				} catch (Exception e) {
					postEvent("error", "报文内容不是Json数据");
					break;
				}
			}
			closeSocket();
		} catch (Exception e) {
			closeSocket();
		}
		// Shared with sendPing: whichever thread sees running first posts closed.
		synchronized (this) {
			if (running) {
				running = false;
				postEvent("closed", null);
			}
			running = false;
		}
	}

	/**
	 * Always attaches data, using "" for null, so the handler can read it unconditionally.
	 */
	public final void postEvent(String action, Serializable message) {
		Message m = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("action", action);
		if (message != null) {
			bundle.putSerializable("data", message);
		} else {
			bundle.putSerializable("data", "");
		}
		m.setData(bundle);
		m.what = 100;
		handler.sendMessage(m);
	}

	public Handler handler = new SocketMessageHandler(this);

	/**
	 * Closes the socket first so a blocked read in the worker returns, then waits up to 5 s for
	 * the worker (unless the worker itself calls). Exceptions are ignored so every path can call this.
	 */
	final void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
		socket = null;

		try {
			// The 50 ms pause gives the worker time to see the closed socket before it is
			// interrupted.
			Thread.sleep(50);
			if (workerThread != null) {
				workerThread.interrupt();
			}
		} catch (Exception e) {
		}

		try {
			if (workerThread != null && workerThread != Thread.currentThread()) {
				workerThread.join(5000);
			}
		} catch (Exception e) {
		}

		// Only the other threads clear it, so a later connect still finds and waits for a worker
		// that closed its own socket.
		if (workerThread != Thread.currentThread()) {
			workerThread = null;
		}
	}

	private boolean startConnection(String _host, int _port) {
		// Closing first waits up to 5 s for any old worker, so normally only one worker runs.
		closeSocket();
		host = _host;
		port = _port;
		workerThread = new Thread(this);
		workerThread.start();
		return true;
	}

	private boolean sendPacket(Object packet) {
		try {
			if (socket == null || !socket.isConnected() || socket.isOutputShutdown()) {
				AmoUtils.showToast(context, "请先连接Socket", false);
				return false;
			}
			byte[] binPacket = null;
			if (frameMode == 0) {
				if (!(packet instanceof ScriptObject)) {
					AmoUtils.showToast(context, "json Socket发送数据必须是Object对象",false);
					return false;
				}
				byte[] textBytes = ((ScriptObject) packet).toJson().getBytes("utf-8");
				// Outgoing header matches the reader's format. A 300-byte body gives byte 6 =
				// 300/256 = 1 and byte 7 = (byte) 300 = 0x2C, since each cast keeps only the low 8
				// bits.
				binPacket = new byte[textBytes.length + 8];
				binPacket[0] = (byte) 0xA0;
				binPacket[1] = binPacket[2] = (byte) 0;
				binPacket[3] = (byte) 0;
				binPacket[4] = (byte) (textBytes.length / 256 / 256 / 256);
				binPacket[5] = (byte) (textBytes.length / 256 / 256);
				binPacket[6] = (byte) (textBytes.length / 256);
				binPacket[7] = (byte) (textBytes.length);
				System.arraycopy(textBytes, 0, binPacket, 8, textBytes.length);
			}
			// Only reached as null when frameMode is not 0.
			if (binPacket == null) {
				AmoUtils.showToast(context, "Socket发送数据内容为空", false);
				return false;
			}
			socket.getOutputStream().write(binPacket);
			return true;
		} catch (IOException e) {
			AmoLog.error("aMo","数据发送失败请求异常:" + AmoLog.formatException(e));
			AmoUtils.showToast(context, "Socket发送数据失败", false);
		}
		return false;
	}

	/**
	 * Only "tcp" is accepted, in any case. Timeouts are raised to their floors, so connTimeout
	 * 2000 becomes 5000 and readTimeout 10000 becomes 30000.
	 */
	public final boolean configure(String protocol, EventTarget command,int connTimeout, int readTimeout) {
		if (!"tcp".equalsIgnoreCase(protocol)) {
			AmoUtils.showToast(context, "socket仅支持TCP", false);
			return false;
		}
		callbackCommand = command;
		frameMode = 0;//格式化类型
		this.connectTimeout = connTimeout;
		if (this.connectTimeout < 5000) {
			this.connectTimeout = 5000;
		}
		this.readTimeout = readTimeout;
		if (this.readTimeout < 30000) {
			this.readTimeout = 30000;
		}
		return true;
	}
}
