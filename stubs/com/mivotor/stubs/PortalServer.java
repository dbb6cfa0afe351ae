/*
 * Stand-in for the web portal (a server that can't be had here), on the JDK's
 * com.sun.net.httpserver. It serves the pages that WebUpload and Browser ask for under /wap/,
 * whichever portal host the app names: the app reaches it through the JVM's proxy settings
 * (http.proxyHost=127.0.0.1, http.proxyPort=its port).
 *
 * It keeps accounts (user, password, expiry date): register.asp creates one with a password it
 * prints, as a portal would mail it; upload.asp checks user, password and expiry, keeps the
 * readings it carries and prints them; mobile.asp lists a user's readings.
 *
 * Alone: java -cp target/test-classes com.mivotor.stubs.PortalServer PORT [USER:PASSWORD:YYYY-MM-DD ...]
 */
package com.mivotor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortalServer {

	private static final String PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyz23456789";

	private final HttpServer server;
	private final Map<String, String[]> accounts = Collections.synchronizedMap(new HashMap<String, String[]>());
	private final SecureRandom random = new SecureRandom();
	/** The readings received, one line each: user year-month-day hour:minute value event. */
	public final List<String> readings = Collections.synchronizedList(new ArrayList<String>());

	public PortalServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wap/register.asp", exchange -> answer(exchange, register(form(exchange))));
		server.createContext("/wap/upload.asp", exchange -> answer(exchange, upload(form(exchange))));
		server.createContext("/wap/mobile.asp", exchange -> answer(exchange, page(form(exchange))));
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void addAccount(String user, String password, LocalDate expiry) {
		accounts.put(user, new String[] {password, expiry.toString()});
	}

	public void stop() {
		server.stop(0);
	}

	/** The fields of a form POST, or of the query of a GET. */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String data = "POST".equals(exchange.getRequestMethod())
				? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
				: exchange.getRequestURI().getRawQuery();
		Map<String, String> fields = new HashMap<>();
		for (String pair : data == null ? new String[0] : data.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String register(Map<String, String> f) {
		String email = f.get("email");
		if (email == null || email.isEmpty()) {
			return "ERROR";
		}
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			password.append(PASSWORD_CHARS.charAt(random.nextInt(PASSWORD_CHARS.length())));
		}
		if (accounts.putIfAbsent(email, new String[] {password.toString(), LocalDate.now().plusYears(1).toString()}) != null) {
			return "EXISTS";
		}
		System.out.println("portal: registered " + email + " (" + f.get("name") + " " + f.get("surname")
				+ ", " + f.get("country") + "), password " + password);
		return "NEW";
	}

	/** OK, or why not: INVALID user or password, EXPIRED account. */
	private String check(String user, String password) {
		String[] account = user == null ? null : accounts.get(user);
		if (account == null || !account[0].equals(password)) {
			return "INVALID";
		}
		return LocalDate.now().isAfter(LocalDate.parse(account[1])) ? "EXPIRED" : "OK";
	}

	private String upload(Map<String, String> f) {
		String user = f.get("u");
		String outcome = check(user, f.get("pw"));
		if (!outcome.equals("OK")) {
			return outcome;
		}
		String[] keys = {"yr", "mo", "da", "hr", "min", "val", "act"};
		String[][] columns = new String[keys.length][];
		int count;
		try {
			count = Integer.parseInt(f.get("no"));
			for (int k = 0; k < keys.length; k++) {
				columns[k] = f.get(keys[k]).split("-");
				if (columns[k].length != count) {
					return "ERROR";
				}
			}
		} catch (RuntimeException e) {
			return "ERROR";
		}
		for (int i = 0; i < count; i++) {
			String reading = String.format("%s %s-%s-%s %s:%s %s %s", user, columns[0][i], columns[1][i],
					columns[2][i], columns[3][i], columns[4][i], columns[5][i], columns[6][i]);
			readings.add(reading);
			System.out.println("portal: reading " + reading + (f.containsKey("sn") ? " from meter " + f.get("sn") : ""));
		}
		return "OK";
	}

	private String page(Map<String, String> f) {
		String user = f.get("uid");
		String outcome = check(user, f.get("pw"));
		if (!outcome.equals("OK")) {
			return outcome;
		}
		StringBuilder page = new StringBuilder("Readings of " + user);
		synchronized (readings) {
			for (String reading : readings) {
				if (reading.startsWith(user + " ")) {
					page.append('\n').append(reading.substring(user.length() + 1));
				}
			}
		}
		return page.toString();
	}

	public static void main(String[] args) throws IOException {
		PortalServer portal = new PortalServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] account = args[i].split(":");
			portal.addAccount(account[0], account[1], LocalDate.parse(account[2]));
		}
		System.out.println("portal: listening on 127.0.0.1:" + portal.getPort());
	}
}
