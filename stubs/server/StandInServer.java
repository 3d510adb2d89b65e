// Stand-in for the game server (TCP, one text line per message) and the operator's web server
// (HTTP GET answers a file's lines, POST bodies are saved). Knows no game rules.
// Run: java stubs/server/StandInServer.java [--tcp 7100] [--http 7180] [--get FILE] [--send FILE] [--post-dir DIR]
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Relays text between the console and local sockets: stdin lines, and the --send file's lines for
 * the first client only, pass through unescape, which turns a backslash, u and four hex digits
 * into that char, then go to whichever game client connected last, held in the volatile client
 * field and written under send's lock. Client lines echo to stdout with chars below 32 escaped
 * that way. Each HTTP connection gets its own thread; POST bodies of Content-Length bytes go to
 * numbered files, and GET returns the --get file.
 */
public class StandInServer {
	static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
	static PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
	static volatile OutputStream client;
	static String getFile, sendFile, postDir = System.getProperty("java.io.tmpdir");
	static int posts;

	public static void main(String[] args) throws Exception {
		int tcp = 7100, http = 7180;
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--tcp" -> tcp = Integer.parseInt(args[i + 1]);
				case "--http" -> http = Integer.parseInt(args[i + 1]);
				case "--get" -> getFile = args[i + 1];
				case "--send" -> sendFile = args[i + 1];
				case "--post-dir" -> postDir = args[i + 1];
				default -> throw new IllegalArgumentException(args[i]);
			}
		}
		ServerSocket game = new ServerSocket(tcp, 5, LOCAL);
		ServerSocket web = new ServerSocket(http, 5, LOCAL);
		System.err.println("game server on 127.0.0.1:" + tcp + ", web server on 127.0.0.1:" + http);
		new Thread(() -> acceptGame(game)).start();
		new Thread(() -> acceptWeb(web)).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			send(line);
		}
	}

	static void acceptGame(ServerSocket ss) {
		boolean first = true;
		while (true) {
			try {
				Socket s = ss.accept();
				System.err.println("client connected: " + s.getRemoteSocketAddress());
				client = s.getOutputStream();
				new Thread(() -> readClient(s)).start();
				if (first && sendFile != null) {
					for (String line : Files.readAllLines(Path.of(sendFile))) {
						send(line);
					}
				}
				first = false;
			} catch (IOException e) {
				System.err.println(e);
			}
		}
	}

	static void readClient(Socket s) {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = r.readLine()) != null;) {
				StringBuilder b = new StringBuilder("< ");
				for (char c : line.toCharArray()) {
					b.append(c < 32 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
				out.println(b);
			}
		} catch (IOException e) {
		}
		System.err.println("client gone: " + s.getRemoteSocketAddress());
	}

	static synchronized void send(String line) {
		OutputStream o = client;
		if (o == null) {
			System.err.println("no client; dropped: " + line);
			return;
		}
		try {
			o.write((unescape(line) + "\n").getBytes(StandardCharsets.UTF_8));
			o.flush();
		} catch (IOException e) {
			System.err.println("send failed: " + e);
		}
	}

	static String unescape(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (s.startsWith("\\u", i) && i + 6 <= s.length() && s.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
				b.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	static void acceptWeb(ServerSocket ss) {
		while (true) {
			try {
				Socket s = ss.accept();
				new Thread(() -> answer(s)).start();
			} catch (IOException e) {
				System.err.println(e);
			}
		}
	}

	static void answer(Socket s) {
		try (s) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = readLine(in).split(" ");
			int length = 0;
			for (String h; !(h = readLine(in)).isEmpty();) {
				if (h.toLowerCase().startsWith("content-length:")) {
					length = Integer.parseInt(h.substring(15).trim());
				}
			}
			byte[] body = new byte[0];
			if (request[0].equals("POST")) {
				byte[] data = in.readNBytes(length);
				File f = new File(postDir, "post-" + ++posts + ".bin");
				Files.write(f.toPath(), data);
				out.println("POST " + request[1] + " " + data.length + " bytes");
				System.err.println("saved " + f);
			} else {
				out.println("GET " + request[1]);
				if (getFile != null) {
					StringBuilder b = new StringBuilder();
					for (String line : Files.readAllLines(Path.of(getFile))) {
						b.append(unescape(line)).append('\n');
					}
					body = b.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
			OutputStream o = s.getOutputStream();
			o.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			o.write(body);
			o.flush();
		} catch (Exception e) {
			System.err.println("http: " + e);
		}
	}

	static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n';) {
			if (c != '\r') {
				b.append((char) c);
			}
		}
		return b.toString();
	}
}
