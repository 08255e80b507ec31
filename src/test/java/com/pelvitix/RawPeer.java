package com.pelvitix;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An HTTP peer on 127.0.0.1 answered by hand, one connection at a time, for what the dev server can't show: a peer that stalls. */
final class RawPeer implements AutoCloseable {
	final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	Socket socket;

	RawPeer() throws IOException {
		server.setSoTimeout(10000);
	}

	String url() {
		return "http://127.0.0.1:" + server.getLocalPort() + "/";
	}

	/** Accepts the next connection and reads one request; returns its head. */
	String accept() throws IOException {
		if (socket != null)
			socket.close();
		socket = server.accept();
		socket.setSoTimeout(10000);
		InputStream in = socket.getInputStream();
		StringBuilder head = new StringBuilder();
		for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0;)
			head.append((char) c);
		Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
		if (length.find())
			in.readNBytes(Integer.parseInt(length.group(1)));
		return head.toString();
	}

	/** Answers 200 with these header lines ("Name: value\r\n" each) and this body. */
	void answer(String headers, String body) throws IOException {
		byte[] bytes = body.getBytes("utf-8");
		socket.getOutputStream().write(("HTTP/1.1 200 OK\r\n" + headers + "Content-Length: " + bytes.length + "\r\n\r\n").getBytes("utf-8"));
		socket.getOutputStream().write(bytes);
		socket.getOutputStream().flush();
	}

	@Override
	public void close() throws IOException {
		if (socket != null)
			socket.close();
		server.close();
	}
}
