/*
 * start loads books.txt once into the shared sites map and books list. handle then routes each
 * request by Host header and path: chapter-site requests go to site, cover paths to file, device
 * paths to service, and anything else gets an empty 404. Any exception in a handler becomes a 500
 * carrying its text, so a test sees the failure.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the book service and the chapter site book.easou.com (outside servers that can't
 * be had here): a small working server on this machine's port 80, which the JVM reaches through
 * the hosts file stubs/hosts. It answers from the data in stubs/service/books.txt, serves covers
 * from stubs/service/covers, and records every report it receives.
 */
public class BookService {

	static final String DIR = "stubs/service";
	static final String EASOU = "http://book.easou.com";
	public static final String LAST_MODIFIED = "Tue, 01 Dec 2026 08:00:00 GMT";

	static class Book {
		String name, author, cover;
		boolean recommended;
		List<String[]> sources = new ArrayList<String[]>(); // site url, chapters, empty chapters
	}

	static final Map<String, String> sites = new HashMap<String, String>(); // url -> name
	static final List<Book> books = new ArrayList<Book>();
	/** Every report received: the path after /exaWebReader/ and its decoded query. */
	public static final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	/** While a test holds it closed, chapter pages wait for it: a download can be caught mid-way. */
	public static volatile java.util.concurrent.CountDownLatch chapterGate = null;
	/** How many chapter pages have been asked for. */
	public static final java.util.concurrent.atomic.AtomicInteger chapterRequests = new java.util.concurrent.atomic.AtomicInteger();
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		Book book = null;
		for (String line : Files.readAllLines(Paths.get(DIR, "books.txt"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("site")) {
				sites.put(f[2], f[1]);
			} else if (f[0].equals("book")) {
				book = new Book();
				book.name = f[1];
				book.author = f[2];
				book.cover = f[3];
				book.recommended = f[4].equals("yes");
				books.add(book);
			} else if (f[0].equals("source")) {
				// A source line must come after its book line; before any book line, book is still
				// null and this throws.
				book.sources.add(new String[] { f[1], f[2], f[3] });
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", BookService::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static String slug(String name) {
		return name.toLowerCase().replace(' ', '-');
	}

	static Book find(String name) {
		for (Book b : books)
			if (b.name.equals(name))
				return b;
		return null;
	}

	static String catalogUrl(Book b, String site) {
		return site + "/book/" + slug(b.name) + "/";
	}

	static String coverUrl(String cover) {
		return cover.isEmpty() ? "" : "http://service.bookinfo.example/exaWebReader/covers/" + cover;
	}

	static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return q;
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			if (host.equals("book.easou.com"))
				site(ex, path);
			else if (path.startsWith("/exaWebReader/covers/"))
				file(ex, Paths.get(DIR, "covers", path.substring("/exaWebReader/covers/".length())));
			else if (path.startsWith("/exaWebReader/device/"))
				service(ex, path.substring("/exaWebReader/".length()), query(ex));
			else
				send(ex, 404, "text/plain", new byte[0]);
		} catch (Exception e) {
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	static void service(HttpExchange ex, String path, Map<String, String> q) throws Exception {
		JSONObject out = new JSONObject().put("success", true);
		JSONArray rows = new JSONArray();
		Book book = find(String.valueOf(q.get("bookName")));
		String call = path.substring(path.lastIndexOf('/') + 1);
		if (call.equals("getRecommendedBooks.json")) {
			for (Book b : books)
				if (b.recommended)
					rows.put(new JSONObject().put("bookName", b.name).put("author", b.author)
							.put("url", b.sources.isEmpty() ? "" : catalogUrl(b, b.sources.get(0)[0]))
							.put("imageUrl", "covers/" + b.cover));
		} else if (call.equals("search.json")) {
			List<Book> found = new ArrayList<Book>();
			for (Book b : books)
				if (b.name.toLowerCase().contains(q.get("bookName").trim().toLowerCase()))
					found.add(b);
			int size = Integer.parseInt(q.get("pageSize"));
			int from = (Integer.parseInt(q.get("pageNo")) - 1) * size;
			for (int i = from; i < found.size() && i < from + size; i++)
				rows.put(new JSONObject().put("bookName", found.get(i).name));
			out.put("total", found.size());
		} else if (call.equals("findByBookName.json") || call.equals("getLatestChapter.json")) {
			for (int s = 0; book != null && s < book.sources.size(); s++) {
				String site = book.sources.get(s)[0];
				int last = Integer.parseInt(book.sources.get(s)[1]);
				JSONObject row = new JSONObject().put("sourceName", sites.get(site)).put("source", site);
				if (call.equals("findByBookName.json"))
					row.put("bookUrl", catalogUrl(book, site)).put("imageUrl", coverUrl(book.cover));
				else
					row.put("title", "Chapter " + last).put("url", catalogUrl(book, site) + last + ".html");
				rows.put(row);
			}
		} else if (call.equals("findBooks.json")) {
			String[] source = null;
			for (int s = 0; book != null && s < book.sources.size(); s++)
				if (book.sources.get(s)[0].equals(q.get("source")))
					source = book.sources.get(s);
			if (source == null) {
				out.put("success", false);
			} else {
				int total = Integer.parseInt(source[1]);
				int size = Integer.parseInt(q.get("pageSize"));
				JSONArray detail = new JSONArray();
				// With pageSize 20 and pageNo 2 this lists chapters 21 to 40, stopping early at
				// the source's chapter count; sort is the number minus one.
				for (int n = (Integer.parseInt(q.get("pageNo")) - 1) * size + 1; n <= total && detail.length() < size; n++)
					detail.put(new JSONObject().put("title", "Chapter " + n)
							.put("url", catalogUrl(book, source[0]) + n + ".html").put("sort", n - 1));
				rows.put(new JSONObject().put("id", slug(book.name)).put("updateTime", "2026-12-01 08:00:00")
						.put("bookUrl", catalogUrl(book, source[0])).put("total", total).put("detail", detail));
			}
		} else if (call.equals("getRecommendedWebsites.json")) {
			for (Map.Entry<String, String> site : sites.entrySet())
				rows.put(new JSONObject().put("name", site.getValue()).put("url", site.getKey()).put("imageUrl", "covers/site.png"));
		} else if (call.equals("getRules.json")) {
			if (sites.containsKey(q.get("website")))
				out.put("rules", new JSONArray().put(new JSONObject().put("type", "content").put("method", 0)
						.put("action", "").put("params", "").put("filterRule", "<div id=\"content\">.+?</div>").put("charset", "utf-8")));
			else
				out.put("success", false);
		} else {
			// addBook, updateBook and the two exception reports
			reports.add(path + "?" + new java.util.TreeMap<String, String>(q));
		}
		// Only getRules answers with rules; every other call, recorded reports included, gets
		// success and a rows array, empty when nothing matched.
		if (!out.has("rules"))
			out.put("rows", rows);
		send(ex, 200, "application/json;charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The chapter site: its root, each book's catalog page, and the chapter pages. */
	static void site(HttpExchange ex, String path) throws IOException {
		String[] parts = path.split("/");
		Book book = parts.length >= 3 && parts[1].equals("book") ? findSlug(parts[2]) : null;
		String[] source = null;
		for (int s = 0; book != null && s < book.sources.size(); s++)
			if (book.sources.get(s)[0].equals(EASOU))
				source = book.sources.get(s);
		StringBuilder html = new StringBuilder("<html><head><title>");
		if (path.equals("/")) {
			html.append("Easou</title></head><body>Easou</body></html>");
		} else if (source != null && parts.length == 3) {
			ex.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
			html.append(book.name).append("</title></head><body>");
			for (int n = 1; n <= Integer.parseInt(source[1]); n++)
				html.append("<a href=\"").append(n).append(".html\">Chapter ").append(n).append("</a>\n");
			html.append("</body></html>");
		} else if (source != null && parts[3].matches("\\d+\\.html")
				&& Integer.parseInt(parts[3].replace(".html", "")) <= Integer.parseInt(source[1])) {
			String n = parts[3].replace(".html", "");
			chapterRequests.incrementAndGet();
			// The count rises before the wait, so a test can see that a request is being held by a
			// closed gate.
			java.util.concurrent.CountDownLatch gate = chapterGate;
			if (gate != null)
				try {
					gate.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			// With a third field of 3,7, chapter 3 matches ,3, while 13 does not; an empty chapter
			// gets a blank content div.
			boolean empty = ("," + source[2] + ",").contains("," + n + ",");
			html.append(book.name).append(" ").append(n).append("</title><link href=\"/style.css\" rel=\"stylesheet\" type=\"text/css\"></head><body><div id=\"content\">")
					.append(empty ? "" : book.name + ", chapter " + n + ": the story goes on.").append("</div></body></html>");
		} else if (path.equals("/style.css")) {
			send(ex, 200, "text/css", "p { margin: 1em; }".getBytes(StandardCharsets.UTF_8));
			return;
		} else {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		send(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Book findSlug(String slug) {
		for (Book b : books)
			if (slug(b.name).equals(slug))
				return b;
		return null;
	}

	static void file(HttpExchange ex, Path file) throws IOException {
		if (Files.isRegularFile(file))
			send(ex, 200, "image/png", Files.readAllBytes(file));
		else
			send(ex, 404, "text/plain", new byte[0]);
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
