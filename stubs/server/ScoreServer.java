/*
 * Stand-in for the game's score server (RaceCanvas.SUBMIT_URL), which can't be had here. It holds
 * what it is sent in memory and answers each request with a number, as HttpFetchThread reads it.
 * The game reaches it through Java's HTTP proxy setting, so it takes the game's absolute URLs.
 *
 * Run: java stubs/server/ScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {

	int players;
	final Map<String, String> emails = new HashMap<>();
	final Map<String, List<int[]>> results = new HashMap<>();

	public static HttpServer start(int port) throws IOException {
		ScoreServer scores = new ScoreServer();
		// Bound to loopback only, so just programs on this machine can reach it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// The reply is always the decimal text of answer(), with -1 for any request not
			// recognised.
			byte[] body = String.valueOf(scores.answer(exchange.getRequestURI().getRawQuery())).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("score server stand-in on port " + args[0]);
	}

	/**
	 * Synchronized so the player counter and both maps change for one request at a time.
	 */
	synchronized int answer(String query) {
		// The values are sent as they are: base64 may hold '+', so nothing is URL-decoded.
		Map<String, String> values = new HashMap<>();
		// With no query string, nothing matches and the answer is -1.
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int split = pair.indexOf('=');
			if (split > 0) {
				values.put(pair.substring(0, split), pair.substring(split + 1));
			}
		}
		try {
			// Checked first, so a request holding n, a and c registers a player even if it has
			// other keys; ids count up from 1.
			if (values.containsKey("n") && values.containsKey("a") && values.containsKey("c")) {
				return ++players;
			}
			if (values.containsKey("pid") && values.containsKey("e")) {
				emails.put(values.get("pid"), new String(Base64.getDecoder().decode(values.get("e"))));
				return Integer.parseInt(values.get("pid"));
			}
			if (values.containsKey("pid") && values.containsKey("tid") && values.containsKey("tt") && values.containsKey("rt")) {
				int raceTime = decodeTime(values.get("tt"));
				List<int[]> team = results.computeIfAbsent(values.get("tid"), k -> new ArrayList<>());
				team.add(new int[]{raceTime, decodeTime(values.get("rt"))});
				// Rank is one more than the team's strictly faster times, so ties share a rank:
				// times 500, 700 and a new 600 give 2.
				int rank = 1;
				for (int[] result : team) {
					if (result[0] < raceTime) {
						rank++;
					}
				}
				return rank;
			}
		} catch (IllegalArgumentException e) {
			// a value that isn't a number or base64
		}
		return -1;
	}

	// Three bytes, big-endian, of the time in hundredths xor 12648430, in base64 without padding.
	static int decodeTime(String value) {
		byte[] bytes = Base64.getDecoder().decode(value);
		// Masking with 255 undoes the byte sign; bytes 1, 2, 3 give 66051 before the xor.
		return ((bytes[0] & 255) << 16 | (bytes[1] & 255) << 8 | bytes[2] & 255) ^ 12648430;
	}
}
