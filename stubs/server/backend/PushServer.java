/*
 * The push socket of the backend stand-in (port 1100), line commands as FaxSocketThread speaks them:
 * AUTH uid|base64 password|android|android or AUTH uid|base64 password|gcm|<gtoken> -> 250 <token>;
 * helo uid|token -> 250 for a token it issued; IDLE waits for messages, each sent as MSG <text>/msg>;
 * PUSH, data lines up to ".", -> sent to the account's IDLE connections, 250 <how many got it>; QUIT.
 */
package backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class PushServer extends Thread {
	private final Backend backend;
	private final ServerSocket server;
	// token -> uid
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	// uid -> its IDLE connections
	private final Map<String, Set<OutputStream>> idle = new ConcurrentHashMap<>();

	PushServer(Backend backend, InetAddress address) throws IOException {
		this.backend = backend;
		server = new ServerSocket(1100, 50, address);
		setDaemon(true);
		start();
	}

	void close() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		String uid = null;
		OutputStream out = null;
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			out = s.getOutputStream();
			String line;
			while ((line = in.readLine()) != null) {
				String[] words = line.split(" ", 2);
				String[] args = words.length > 1 ? words[1].split("\\|") : new String[0];
				String command = words[0].toUpperCase();
				if (command.equals("AUTH") && args.length == 4) {
					String password = new String(Base64.getDecoder().decode(args[1]), StandardCharsets.UTF_8);
					if (password.equals(backend.accounts.get(args[0]))) {
						uid = args[0];
						String token = UUID.randomUUID().toString();
						tokens.put(token, uid);
						if (args[2].equals("gcm")) {
							tokens.put(args[3], uid);
						}
						send(out, "250 <" + token + ">\r\n");
					} else {
						send(out, "535 authentication failed\r\n");
					}
				} else if (command.equals("HELO") && args.length == 2) {
					if (args[0].equals(tokens.get(args[1]))) {
						uid = args[0];
						send(out, "250 hello " + uid + "\r\n");
					} else {
						send(out, "550 unknown token\r\n");
					}
				} else if (command.equals("QUIT")) {
					send(out, "221 bye\r\n");
					return;
				} else if (uid == null && !line.isEmpty()) {
					send(out, "530 authenticate first\r\n");
				} else if (command.equals("IDLE")) {
					idle.computeIfAbsent(uid, u -> ConcurrentHashMap.newKeySet()).add(out);
				} else if (command.equals("PUSH")) {
					send(out, "354 end data with .\r\n");
					StringBuilder data = new StringBuilder();
					while ((line = in.readLine()) != null && !line.equals(".")) {
						data.append(line).append('\n');
					}
					int count = 0;
					for (OutputStream client : idle.getOrDefault(uid, Set.of())) {
						if (send(client, "MSG " + data.toString().trim() + "/msg>")) {
							count++;
						}
					}
					send(out, "250 " + count + "\r\n");
				}
			}
		} catch (IOException e) {
		} finally {
			if (uid != null && idle.containsKey(uid)) {
				idle.get(uid).remove(out);
			}
		}
	}

	// false when the peer is gone
	private static boolean send(OutputStream out, String text) {
		try {
			synchronized (out) {
				out.write(text.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
