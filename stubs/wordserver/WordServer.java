package wordserver;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the word server that Add words posts to, which can't be had here. It listens on
 * 127.0.0.1, takes each form POST (language, word, translation) and appends it to a file as one
 * tab-separated line. Run: java stubs/wordserver/WordServer.java [port] [file]
 */
public class WordServer {
	public static HttpServer start(int port, String file) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/words", exchange -> {
			int status = 405;
			if ("POST".equals(exchange.getRequestMethod())) {
				String[] fields = { "", "", "" };
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					int i = java.util.List.of("language", "word", "translation").indexOf(kv[0]);
					if (i >= 0 && kv.length == 2) {
						fields[i] = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
					}
				}
				status = fields[1].isEmpty() ? 400 : 200;
				if (status == 200) {
					synchronized (WordServer.class) {
						try (OutputStream out = new FileOutputStream(file, true)) {
							out.write((String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8));
						}
					}
				}
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String file = args.length > 1 ? args[1] : "words.tsv";
		HttpServer server = start(port, file);
		System.out.println("Word server on http://127.0.0.1:" + server.getAddress().getPort() + "/words, writing " + file);
	}
}
