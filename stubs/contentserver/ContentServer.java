// Stand-in for the app's content servers (the names in stubs/contentserver/hosts): its JSON APIs and files, from data/.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ContentServer implements HttpHandler {
	/** While true, every request answers HTTP 500. */
	public static volatile boolean failing;
	/** While true, audio files stop after their first 8 KB until it is cleared: their downloads stay running. */
	public static volatile boolean stalled;
	private static boolean started;
	private static final File DATA = new File(System.getProperty("contentserver.data", "stubs/contentserver/data"));
	private static final String FILES = "http://books.example/files/";
	// Columns of books.txt.
	private static final int ID = 0, NAME = 1, LARGE = 2, SMALL = 3, GRADE = 4, DATE = 5, PLAYS = 6, RECOMM = 7,
			COVER = 8, CHAPTERS = 9, MEMO = 10;
	private static List<String[]> books, large, small, keys;

	/** Starts the server once per JVM; when port 80 is taken (another JVM serves the same data) it just returns. */
	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		// Threads inherit the daemon flag: started from a daemon thread, the server doesn't hold the JVM open.
		Thread thread = new Thread() {
			public void run() {
				serve();
			}
		};
		thread.setDaemon(true);
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void main(String[] args) {
		serve();
	}

	static void serve() {
		try {
			books = rows("books.txt");
			large = rows("large.txt");
			small = rows("small.txt");
			keys = rows("hotkeys.txt");
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			server.createContext("/", new ContentServer());
			server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					return new Thread(r);
				}
			}));
			server.start();
		} catch (BindException e) {
			System.err.println("content server: port 80 in use, taken as already serving");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	static List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8)) {
			if (line.length() > 0 && !line.startsWith("#")) {
				rows.add(line.split("\\|"));
			}
		}
		return rows;
	}

	public void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		byte[] body = null;
		int code = 500;
		if (!failing) {
			try {
				body = answer(uri.getPath(), query(uri.getRawQuery()));
			} catch (NumberFormatException e) {
				// a malformed id or page: answered as unknown
			}
			code = body == null ? 404 : 200;
		}
		// "Range: bytes=N-" resumes a download from byte N.
		String range = ex.getRequestHeaders().getFirst("Range");
		if (body != null && range != null && range.startsWith("bytes=")) {
			int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			body = Arrays.copyOfRange(body, from, body.length);
			code = 206;
		}
		if (uri.getPath().startsWith("/json/")) {
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		}
		ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null) {
			int sent = 0;
			if (stalled && uri.getPath().startsWith("/files/audio/") && body.length > 8192) {
				sent = 8192;
				ex.getResponseBody().write(body, 0, sent);
				ex.getResponseBody().flush();
				while (stalled) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			ex.getResponseBody().write(body, sent, body.length - sent);
		}
		ex.close();
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	/** The body for a path, or null for an unknown path or id. */
	static byte[] answer(String path, Map<String, String> q) throws IOException {
		if (path.startsWith("/files/")) {
			return file(path);
		}
		if (!path.startsWith("/json/english/")) {
			return null;
		}
		List<String> items = new ArrayList<String>();
		String[] b;
		switch (path.substring(14)) {
		case "large_list.jsp":
			for (String[] l : large) {
				items.add(json("largeId", n(l[0]), "largeName", l[1], "type", n(l[2]), "count", select(LARGE, l[0], DATE).size()));
			}
			return bytes(array(items));
		case "small_list.jsp":
			String[] l = find(large, q.get("largeId"));
			if (l == null) {
				return null;
			}
			for (String[] s : small) {
				if (s[2].equals(l[0])) {
					items.add(json("smallId", n(s[0]), "smallName", s[1], "largeId", n(l[0]), "largeName", l[1], "count",
							select(SMALL, s[0], DATE).size()));
				}
			}
			return bytes(array(items));
		case "english_list.jsp":
			String d = q.get("do"), cateId = q.get("cateId");
			if ("list".equals(d)) {
				items = select(-1, null, DATE);
			} else if ("recomm".equals(d)) {
				items = select(RECOMM, "1", DATE);
			} else if ("paihang".equals(d)) {
				items = select(-1, null, PLAYS);
			} else if ("0".equals(q.get("type")) && find(small, cateId) != null) {
				items = select(SMALL, cateId, DATE);
			} else if ("1".equals(q.get("type")) && find(large, cateId) != null) {
				items = select(LARGE, cateId, DATE);
			} else {
				return null;
			}
			return bytes(page(items, q));
		case "english_info.jsp":
			b = find(books, q.get("id"));
			if (b == null) {
				return null;
			}
			// Related: up to three other books of the same group.
			for (String[] r : books) {
				if (r != b && r[LARGE].equals(b[LARGE]) && items.size() < 3) {
					items.add(json("name", r[NAME], "id", n(r[ID])));
				}
			}
			return bytes("{\"obj\":" + book(b) + ",\"list\":" + array(items) + "}");
		case "english_chapter_list.jsp":
			b = find(books, q.get("englishId"));
			if (b == null) {
				return null;
			}
			for (int k = 1; k <= n(b[CHAPTERS]); k++) {
				items.add(chapter(n(b[ID]) * 100 + k));
			}
			return bytes("{\"count\":" + items.size() + ",\"list\":" + page(items, q) + "}");
		case "hot_keys.jsp":
			for (String[] k : keys) {
				items.add(json("name", k[0]));
			}
			return bytes(array(items));
		case "serach_name.jsp":
			String word = q.get("ename").toLowerCase(Locale.ROOT);
			for (String[] r : books) {
				if (r[NAME].toLowerCase(Locale.ROOT).contains(word)) {
					items.add(book(r));
				}
			}
			return bytes(array(items));
		default:
			return null;
		}
	}

	/** Covers by book id, audio computed by chapter id, other files from data/files. */
	static byte[] file(String path) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String id = name.substring(0, Math.max(0, name.indexOf('.')));
		if (path.startsWith("/files/cover/")) {
			String[] b = find(books, id);
			return b == null || b[COVER].equals("0") ? null : Files.readAllBytes(new File(DATA, "covers/" + b[COVER] + ".png").toPath());
		}
		if (path.startsWith("/files/audio/")) {
			String[] b = find(books, String.valueOf(n(id) / 100));
			if (b == null || n(id) % 100 < 1 || n(id) % 100 > n(b[CHAPTERS])) {
				return null;
			}
			byte[] audio = new byte[audioSize(n(id))];
			for (int i = 0; i < audio.length; i++) {
				audio[i] = (byte) (i * 7 + n(id));
			}
			return audio;
		}
		File file = new File(DATA, path);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/** Chapter k of book b has id b*100+k; odd chapters have GBK texts and lyrics, even ones UTF-8; every 4th has no text, every 5th no lyrics. */
	static String chapter(int id) {
		int k = id % 100;
		String charset = k % 2 == 1 ? "gbk" : "utf8";
		return json("id", id, "chapterName", "Lesson " + k,
				"textFileUrl", k % 4 == 0 ? "" : hex(FILES + "text/" + charset + ".txt"),
				"audioFileUrl", hex(FILES + "audio/" + id + ".mp3"),
				"lrcFileUrl", k % 5 == 0 ? "" : hex(FILES + "lrc/" + charset + ".lrc"),
				"fileSize", audioSize(id));
	}

	static int audioSize(int chapterId) {
		return 4096 + chapterId % 16 * 1024;
	}

	static String book(String[] b) {
		String[] s = find(small, b[SMALL]);
		return json("id", n(b[ID]), "name", b[NAME], "largeName", find(large, b[LARGE])[1], "smallName", s == null ? "" : s[1],
				"count", n(b[CHAPTERS]), "grade", b[GRADE], "picture", b[COVER].equals("0") ? "" : FILES + "cover/" + b[ID] + ".png",
				"memo", b[MEMO]);
	}

	/** The JSON of the books whose column col holds value (all when col < 0), highest sortCol first. */
	static List<String> select(int col, String value, final int sortCol) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] b : books) {
			if (col < 0 || b[col].equals(value)) {
				rows.add(b);
			}
		}
		Collections.sort(rows, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return n(b[sortCol]) - n(a[sortCol]);
			}
		});
		List<String> items = new ArrayList<String>();
		for (String[] b : rows) {
			items.add(book(b));
		}
		return items;
	}

	/** Page p (from 1) of the given size. */
	static String page(List<String> items, Map<String, String> q) {
		int size = n(q.get("size"));
		int from = Math.min(items.size(), (n(q.get("p")) - 1) * size);
		return array(items.subList(from, Math.min(items.size(), from + size)));
	}

	static String[] find(List<String[]> rows, String id) {
		for (String[] row : rows) {
			if (row[0].equals(id)) {
				return row;
			}
		}
		return null;
	}

	/** An object of key, value pairs: numbers as they are, other values as strings. */
	static String json(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "\"" : ",\"").append(kv[i]).append("\":");
			sb.append(kv[i + 1] instanceof Number ? kv[i + 1]
					: "\"" + kv[i + 1].toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
		}
		return sb.append('}').toString();
	}

	static String array(List<String> items) {
		return "[" + String.join(",", items) + "]";
	}

	static String hex(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	static int n(String s) {
		return Integer.parseInt(s);
	}

	static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
