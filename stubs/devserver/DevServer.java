// Stand-in for the app's server (development only, not the real server): serves the plugin folders under
// plugins/ with their scripts compiled, answers the update, push and tester update checks, and is a TCP
// peer that echoes SocketModule's frames.
package devserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves every HTTP path from one handler that dispatches on the last path segment, and runs a
 * daemon accept loop on a second port that echoes each framed message back on its own daemon
 * thread. Plugin folders are zipped or served file by file, with the script text of modules,
 * components and services XML passed through ScriptAssembler; a compile failure becomes status 590
 * with the URL-encoded message in the aMoErrMsg header. Update checks compare version strings
 * lexically against system properties, and compare a plugin's buildingTicks from plugin.config.
 * Push notices sit in a per-app queue that queueNotice or QueueNotice.aspx fills and each PNS.aspx
 * poll drains one at a time, answering 204 when it is empty. stop() closes both listeners, and the
 * accept loop ends on the resulting IOException.
 */
public final class DevServer {
	/** One folder per app code; apps.properties there maps a package name to its app code. */
	public static File plugins = new File("stubs/devserver/plugins");
	/** Push notices (JSON objects) waiting per app code, handed out in order by PNS.aspx. */
	static final Map<String, Queue<String>> notices = new ConcurrentHashMap<>();

	final HttpServer http;
	final ServerSocket peer;

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("devserver.port", 8090);
		int socketPort = Integer.getInteger("devserver.socketPort", 8091);
		start(port, socketPort);
		System.out.println("dev server: http://127.0.0.1:" + port + "/, socket peer on port " + socketPort);
	}

	public static DevServer start(int httpPort, int socketPort) throws IOException {
		return new DevServer(httpPort, socketPort);
	}

	DevServer(int httpPort, int socketPort) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::handle);
		http.start();
		peer = new ServerSocket();
		peer.bind(new InetSocketAddress("127.0.0.1", socketPort));
		daemon(this::accept);
	}

	public void stop() throws IOException {
		http.stop(0);
		peer.close();
	}

	/** Queues a push notice for the app with this code; the app's next PNS.aspx poll gets it. */
	public static void queueNotice(String app, String json) {
		notices.computeIfAbsent(app, k -> new ConcurrentLinkedQueue<>()).add(json);
	}

	static final class CompileError extends Exception {
		CompileError(String message) {
			super(message);
		}
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			String app = query.get("app");
			String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
			byte[] body = ex.getRequestBody().readAllBytes();
			switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "GetPlugin.aspx":
				send(ex, 200, zip(plugin(app)), "application/zip");
				break;
			case "GetModule.aspx":
				send(ex, 200, file(plugin(app), query.get("path")), "text/xml; charset=utf-8");
				break;
			case "CheckUpdateNew.aspx": {
				JsonObject in = posted(body);
				app = appOf(in.get("packageName").getAsString());
				String plugin = base + "GetPlugin.aspx?app=" + app;
				boolean newer = in.get("pluginBuildingTm").getAsLong() < buildingTicks(plugin(app));
				if (System.getProperty("devserver.appVersion", "").compareTo(in.get("packageVer").getAsString()) > 0)
					send(ex, 200, json("result", "update_app", "mustUpdateApp", System.getProperty("devserver.mustUpdateApp", "0"),
							"appUrl", base + "app.apk", "updatePlugin", newer ? "1" : "0", "pluginUrl", plugin), "application/json");
				else if (newer)
					send(ex, 200, json("result", "update_plugin", "url", plugin), "application/json");
				else
					send(ex, 200, json("result", "ok"), "application/json");
				break;
			}
			case "PNS.aspx": {
				Queue<String> queue = notices.get(appOf(posted(body).get("pkName").getAsString()));
				String notice = queue == null ? null : queue.poll();
				send(ex, notice == null ? 204 : 200, notice == null ? null : notice.getBytes(UTF_8), "application/json");
				break;
			}
			case "QueueNotice.aspx":
				queueNotice(app, new String(body, UTF_8));
				send(ex, 204, null, null);
				break;
			case "TesterCheckUpdate.aspx": {
				String builder = System.getProperty("devserver.builderVersion", "2014.071016");
				if (builder.compareTo(posted(body).get("fwVer").getAsString()) > 0)
					send(ex, 200, json("result", "update_app", "url", base + "tester.apk", "builderVersion", builder), "application/json");
				else
					send(ex, 200, json("result", "ok", "builderVersion", builder), "application/json");
				break;
			}
			default:
				if (!path.endsWith(".apk"))
					send(ex, 404, null, null);
				else
					try (InputStream in = new FileInputStream(System.getProperty("devserver.apk", "target/resources.ap_"))) {
						send(ex, 200, in.readAllBytes(), "application/vnd.android.package-archive");
					}
			}
		} catch (CompileError e) {
			ex.getResponseHeaders().set("aMoErrMsg", URLEncoder.encode(e.getMessage(), UTF_8));
			send(ex, 590, null, null);
		} catch (FileNotFoundException e) {
			send(ex, 404, e.getMessage().getBytes(UTF_8), "text/plain; charset=utf-8");
		} catch (Exception e) {
			send(ex, 500, String.valueOf(e).getBytes(UTF_8), "text/plain; charset=utf-8");
		}
		ex.close();
	}

	static void send(HttpExchange ex, int code, byte[] data, String type) throws IOException {
		if (data != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data == null ? -1 : data.length);
		if (data != null)
			ex.getResponseBody().write(data);
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
		return map;
	}

	/** The apps post JSON labelled as a form, with each '+' written as %2B. */
	static JsonObject posted(byte[] body) {
		return JsonParser.parseString(new String(body, UTF_8).replace("%2B", "+")).getAsJsonObject();
	}

	static byte[] json(String... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2)
			o.addProperty(pairs[i], pairs[i + 1]);
		return o.toString().getBytes(UTF_8);
	}

	/** The app code of a package name (apps.properties), else the package name itself. */
	static String appOf(String packageName) throws IOException {
		Properties apps = new Properties();
		try (Reader r = new FileReader(new File(plugins, "apps.properties"), UTF_8)) {
			apps.load(r);
		}
		return apps.getProperty(packageName, packageName);
	}

	static File plugin(String app) throws FileNotFoundException {
		File dir = new File(plugins, app);
		if (app.isEmpty() || !dir.isDirectory())
			throw new FileNotFoundException("no plugin " + app);
		return dir;
	}

	static long buildingTicks(File dir) throws Exception {
		Document config = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "plugin.config"));
		return Long.parseLong(config.getElementsByTagName("buildingTicks").item(0).getTextContent().trim());
	}

	static byte[] zip(File dir) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (Stream<Path> walk = Files.walk(dir.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().toList();
			for (Path p : files) {
				String rel = dir.toPath().relativize(p).toString().replace(File.separatorChar, '/');
				zip.putNextEntry(new ZipEntry(rel));
				zip.write(file(dir, rel));
			}
		}
		return out.toByteArray();
	}

	/** One file of a plugin; the <script> listings of its forms, components and services compiled. */
	static byte[] file(File dir, String rel) throws Exception {
		byte[] data;
		try (InputStream in = new FileInputStream(new File(dir, rel))) {
			data = in.readAllBytes();
		}
		if (!rel.matches("(modules|components|services)/.+\\.xml"))
			return data;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
		NodeList scripts = doc.getElementsByTagName("script");
		if (scripts.getLength() == 0)
			return data;
		String salt = rel.startsWith("services/") ? "SALT_PLACEHOLDER" : "aMo";
		for (int i = 0; i < scripts.getLength(); i++) {
			Node script = scripts.item(i);
			try {
				script.setTextContent(ScriptAssembler.compile(script.getTextContent(), salt));
			} catch (Exception e) {
				throw new CompileError(rel + ": " + e.getMessage());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toByteArray();
	}

	static void daemon(Runnable run) {
		Thread t = new Thread(run);
		t.setDaemon(true);
		t.start();
	}

	void accept() {
		try {
			while (true) {
				Socket s = peer.accept();
				daemon(() -> echo(s));
			}
		} catch (IOException e) {
			// closed by stop()
		}
	}

	/** Echoes each frame (0xA0, 0, 0, 0, u32 big-endian length, UTF-8 JSON; length 0 is a ping). */
	static void echo(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] head = new byte[8];
			while (true) {
				in.readFully(head);
				int length = ByteBuffer.wrap(head, 4, 4).getInt();
				if (head[0] != (byte) 0xA0 || length < 0)
					return;
				byte[] frame = Arrays.copyOf(head, 8 + length);
				in.readFully(frame, 8, length);
				s.getOutputStream().write(frame);
			}
		} catch (IOException e) {
			// the app closed the connection
		}
	}
}
