/*
 * Stand-in for gfax's backend, which cannot be had: the HTTP server on 8081 (login, REST services,
 * front-end updates, file downloads, uploads, pay orders, mail), the push socket on 1100 (PushServer)
 * and the SMTP server on 25, all on 127.0.0.1. It keeps the accounts given at start and stores what
 * it is sent in its data folder.
 * Start: Backend <data folder> <uid>:<password> ...
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

public class Backend {
	static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";

	final Map<String, String> accounts = new ConcurrentHashMap<>();
	final File folder;
	final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final HttpServer http;
	private final PushServer push;
	private final SMTPServer smtp;

	public static void main(String[] args) throws IOException {
		String[] accounts = new String[args.length - 1];
		System.arraycopy(args, 1, accounts, 0, accounts.length);
		start(new File(args[0]), accounts);
		System.out.println("backend stand-in on 127.0.0.1: http 8081, push 1100, smtp 25");
	}

	// accounts as uid:password
	public static Backend start(File folder, String... accounts) throws IOException {
		return new Backend(folder, accounts);
	}

	private Backend(File folder, String[] accounts) throws IOException {
		this.folder = folder;
		for (String account : accounts) {
			int colon = account.indexOf(':');
			this.accounts.put(account.substring(0, colon), account.substring(colon + 1));
		}
		InetAddress local = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(local, 8081), 0);
		http.createContext("/", this::handle);
		http.start();
		push = new PushServer(this, local);
		smtp = SMTPServer.port(25).bindAddress(local).requireAuth(true)
				.authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, password, context) -> {
					if (!password.equals(this.accounts.get(user))) {
						throw new LoginFailedException();
					}
				}))
				.messageHandler((context, from, to, data) -> store("smtp", ".eml", data))
				.build();
		smtp.start();
	}

	public void stop() {
		http.stop(0);
		push.close();
		smtp.stop();
	}

	// the folder's files, sub/<n><ext>, numbered from 1
	synchronized int store(String sub, String ext, byte[] data) {
		File dir = new File(folder, sub);
		dir.mkdirs();
		int n = dir.list().length + 1;
		try {
			Files.write(new File(dir, n + ext).toPath(), data);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return n;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		try {
			if (path.startsWith("/rest/service/")) {
				service(exchange, path.substring("/rest/service/".length()).split("/"));
			} else if (path.equals("/ServLogin")) {
				newSession(exchange);
				reply(exchange, 200, "{\"status\":0}");
			} else if (path.equals("/mailapi/upload")) {
				upload(exchange);
			} else if (path.equals("/pay-1.0/AddMoney")) {
				addMoney(exchange);
			} else if (path.equals("/sendmail")) {
				sendMail(exchange);
			} else {
				download(exchange, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(exchange, 500, String.valueOf(e));
		}
	}

	private void service(HttpExchange exchange, String[] parts) throws Exception {
		String[] args = new String[parts.length - 1];
		for (int i = 1; i < parts.length; i++) {
			args[i - 1] = URLDecoder.decode(parts[i], "UTF-8");
		}
		if (parts[0].equals("login")) {
			boolean ok = args.length >= 2 && args[1].equals(accounts.get(args[0]));
			reply(exchange, 200, new JSONObject().put("success", ok ? 1 : 0)
					.put("session", ok ? UUID.randomUUID().toString() : "").toString());
		} else if (parts[0].equals("updateVersion")) {
			// android/<app>/<js>/<device>: the newest update/<n>.zip newer than js
			int newest = Integer.parseInt(args[2]);
			File[] zips = new File(folder, "update").listFiles();
			for (File zip : zips == null ? new File[0] : zips) {
				newest = Math.max(newest, Integer.parseInt(zip.getName().replace(".zip", "")));
			}
			reply(exchange, 200, newest > Integer.parseInt(args[2]) ? "1<[{CDATA2}]>" + newest : "0");
		} else if (parts[0].equals("updateData")) {
			// android/<app>/<version>
			sendFile(exchange, new File(new File(folder, "update"), Integer.parseInt(args[2]) + ".zip"));
		} else {
			reply(exchange, 200, new JSONObject().put("service", parts[0]).put("args", new JSONArray(args)).toString());
		}
	}

	private void download(HttpExchange exchange, String path) throws IOException {
		File file = new File(new File(folder, "files"), new File(path).getName());
		if (path.contains("mailapi")) {
			newSession(exchange);
		}
		exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
		sendFile(exchange, file);
	}

	private void newSession(HttpExchange exchange) {
		String session = UUID.randomUUID().toString();
		sessions.add(session);
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
	}

	private void upload(HttpExchange exchange) throws Exception {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !sessions.contains(cookie.replaceFirst(".*JSESSIONID=([^;]*).*", "$1"))) {
			reply(exchange, 403, "login first");
			return;
		}
		for (FileItem item : parts(exchange)) {
			if (!item.isFormField()) {
				store("upload", "-" + new File(item.getName()).getName(), item.get());
			}
		}
		reply(exchange, 200, "stored");
	}

	private void addMoney(HttpExchange exchange) throws Exception {
		Map<String, String> form = new TreeMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String plain = form.get("FaxID") + "," + form.get("Money") + "," + form.get("area") + ","
				+ form.get("paytype") + "," + form.get("platform") + "," + SIGN_KEY;
		if (!md5(plain).equals(form.get("checkValue"))) {
			reply(exchange, 200, "error: checkValue does not match");
			return;
		}
		StringBuilder order = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			order.append(field.getKey()).append("=\"").append(field.getValue()).append("\"&");
		}
		order.append("sign=\"").append(md5(order + SIGN_KEY)).append("\"");
		reply(exchange, 200, order.toString());
	}

	private void sendMail(HttpExchange exchange) throws Exception {
		Map<String, String> fields = new TreeMap<>();
		ArrayList<FileItem> files = new ArrayList<>();
		for (FileItem item : parts(exchange)) {
			if (item.isFormField()) {
				fields.put(item.getFieldName(), item.getString("UTF-8"));
			} else {
				files.add(item);
			}
		}
		String password = accounts.get(fields.get("faxid"));
		if (password == null || !password.equals(fields.get("passwd"))) {
			reply(exchange, 200, "{\"error\":1,\"result\":0}");
			return;
		}
		fields.remove("passwd");
		int n = store("mail", ".json", new JSONObject(fields).toString().getBytes(StandardCharsets.UTF_8));
		for (FileItem file : files) {
			store("mail-" + n, "-" + new File(file.getName()).getName(), file.get());
		}
		reply(exchange, 200, "{\"error\":0,\"result\":" + n + "}");
	}

	private static java.util.List<FileItem> parts(HttpExchange exchange) throws Exception {
		Map<String, java.util.List<FileItem>> items = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public int getContentLength() {
				return -1;
			}

			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			public InputStream getInputStream() {
				return exchange.getRequestBody();
			}
		});
		ArrayList<FileItem> all = new ArrayList<>();
		items.values().forEach(all::addAll);
		return all;
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile()) {
			reply(exchange, 404, "no such file");
			return;
		}
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
