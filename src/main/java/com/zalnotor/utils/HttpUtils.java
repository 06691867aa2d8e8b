package com.zalnotor.utils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtils {
	/**
	 * The word server's address, set at start from the string resource word_server_url.
	 */
	public static String serverUrl;

	/**
	 * Sends a word and its translation to the word server as a form POST; returns the HTTP status.
	 */
	public static int submitWord(String language, String word, String translation) throws Exception {
		// Each value is URL-encoded so that "&" or "=" in a word cannot split the fields, e.g.
		// "a&b" is sent as "a%26b".
		String body = "language=" + URLEncoder.encode(language, "UTF-8") + "&word=" + URLEncoder.encode(word, "UTF-8")
				+ "&translation=" + URLEncoder.encode(translation, "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// Error statuses come back as numbers; network failures throw instead.
		int status = connection.getResponseCode();
		connection.disconnect();
		return status;
	}
}
