// Stand-in for the servers the comic app talks to, which can't be had here: the comic XML API
// (/comic_api/index.php/api/api/NAME/..., also the index.php?/api/... and /mocomic_api/ forms),
// the image host (/comic_backend/assets/uploads/files/NAME, placeholder PNGs drawn here) and the
// cross-promotion banner API (/banners/...). Every host in stubs/hosts maps to 127.0.0.1, so the
// Host header is ignored and requests are routed on the path. The data is loaded from
// catalogue.txt; accounts, albums, ratings, reset codes and banner hit counts live in memory.
// It answers over HTTPS only, with the key in a PKCS12 KEYSTORE (made by the build with keytool, for
// every host in stubs/hosts); the tests trust that key store.
// Run: java stubs/server/Server.java PORT KEYSTORE [catalogue file]. JDK only (com.sun.net.httpserver).
import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.*;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
	static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;
	static final String UPLOADS = "/comic_backend/assets/uploads/files/";
	static final String BANNER_HOST = "https://banners.example";
	static final char[] STORE_PASSWORD = "stubpass".toCharArray();
	static final Comparator<Book> BY_ID = Comparator.comparingInt(b -> Integer.parseInt(b.id));

	static class Book {
		String id, added, featured, title, name, issue, eighteenup, type, price, gbookid, image, description;
		String[] shots, pages;
		double sum; int cnt;
	}
	record Reply(int code, String type, byte[] body) {
		static Reply text(int code, String type, String s) { return new Reply(code, type, s.getBytes(UTF8)); }
	}

	final Map<String, Book> books = new LinkedHashMap<>();
	final Map<String, String[]> groups = new LinkedHashMap<>();   // gbookid -> {title, gimage}
	final List<String[]> banners = new ArrayList<>();             // {priority, image, url}
	final Map<String, String[]> splash = new LinkedHashMap<>();   // "app/pos" -> {id, image, url, file}
	final Set<String> images = new TreeSet<>();
	String[] mogapay = {"", ""};
	final Map<String, String> accounts = new HashMap<>(), codes = new TreeMap<>();
	final Map<String, Set<String>> albums = new HashMap<>();
	final Map<String, Integer> votes = new HashMap<>(), hits = new TreeMap<>();
	static final Set<String> NONE = Collections.emptySet();   // read-only: an album nobody has
	final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = Integer.parseInt(args[0]);
		Path cat = args.length > 2 ? Path.of(args[2]) : Files.exists(Path.of("stubs/server/catalogue.txt"))
				? Path.of("stubs/server/catalogue.txt") : Path.of("catalogue.txt");
		Server s = new Server();
		s.load(cat);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (java.io.InputStream in = Files.newInputStream(Path.of(args[1]))) { keys.load(in, STORE_PASSWORD); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, STORE_PASSWORD);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer http = HttpsServer.create(new InetSocketAddress(port), 64);
		http.setHttpsConfigurator(new HttpsConfigurator(tls));
		http.createContext("/", s::handle);
		http.setExecutor(Executors.newFixedThreadPool(8));
		http.start();
		System.out.println("comic stub server on port " + port + ", " + s.books.size() + " books from " + cat);
	}

	void load(Path file) throws Exception {
		for (String line : Files.readAllLines(file, UTF8)) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
				case "group" -> { groups.put(f[1], new String[]{f[2], f[3]}); images.add(f[3]); }
				case "banner" -> { banners.add(new String[]{f[1], f[2], f[3]}); images.add(f[2]); }
				case "mogapay" -> mogapay = new String[]{f[1], f[2]};
				case "splash" -> { splash.put(f[1] + "/" + f[2], new String[]{f[3], f[4], f[5], f[6]}); images.add(f[4]); }
				case "account" -> accounts.put(f[1].toLowerCase(), f[2]);
				case "book" -> {
					Book b = new Book();
					b.id = f[1]; b.added = f[2]; b.featured = f[3]; b.title = f[4]; b.name = f[5]; b.issue = f[6];
					b.cnt = Integer.parseInt(f[8]); b.sum = Double.parseDouble(f[7]) * b.cnt;
					b.eighteenup = f[9]; b.type = f[10]; b.price = f[11]; b.gbookid = f[12]; b.image = f[13];
					b.shots = f[14].split(","); b.pages = f[15].split(","); b.description = f[16];
					books.put(b.id, b);
					images.add(b.image); images.addAll(List.of(b.shots)); images.addAll(List.of(b.pages));
				}
				default -> throw new IllegalArgumentException("bad catalogue line: " + line);
			}
		}
		banners.sort(Comparator.comparingInt(a -> Integer.parseInt(a[0])));
	}

	void handle(HttpExchange x) {
		Reply r;
		String body = "";
		try {
			body = new String(x.getRequestBody().readAllBytes(), UTF8);
			synchronized (this) {
				r = route(x.getRequestURI().getRawPath(), x.getRequestURI().getRawQuery(), body);
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = Reply.text(500, "text/plain", "error: " + e);
		}
		try {
			x.getResponseHeaders().set("Content-Type", r.type());
			boolean head = x.getRequestMethod().equals("HEAD");
			x.sendResponseHeaders(r.code(), head || r.body().length == 0 ? -1 : r.body().length);
			if (!head) x.getResponseBody().write(r.body());
		} catch (Exception e) {
			System.out.println("write failed: " + e);
		} finally {
			x.close();
		}
		System.out.println(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host") + " " + x.getRequestURI()
				+ (body.isEmpty() ? "" : " [" + body + "]") + " -> " + r.code());
	}

	Reply route(String path, String query, String body) throws Exception {
		if (path.equals("/") || path.equals("/ping")) return Reply.text(200, "text/plain", "ok\n");
		if (path.startsWith(UPLOADS)) {
			String name = dec(path.substring(UPLOADS.length()));
			if (name.isEmpty()) return Reply.text(200, "text/plain", String.join("\n", images) + "\n");
			return images.contains(name) ? new Reply(200, "image/png", png(name)) : notFound();
		}
		if (path.startsWith("/banners/")) return banner(path.substring(9).split("/"));
		if (path.startsWith("/promo/")) return promo(path);
		String full = path + (query != null && query.startsWith("/") ? query : "");
		Map<String, String> p = new HashMap<>();
		if (query != null && !query.startsWith("/")) form(query, p);
		form(body, p);
		int at = full.indexOf("/api/api/");
		int len = 9;
		if (at < 0) { at = full.indexOf("/api/api_comicbox/"); len = 18; }
		if (at < 0) {
			if ((full.startsWith("/mocomic_api/") || full.startsWith("/comic_api/")) && full.contains("/payment"))
				return Reply.text(200, "text/html", "<html><body><h1>Payment (" + esc(mogapay[0]) + ")</h1><p>Account: "
						+ esc(email(p.get("email"))) + "</p></body></html>");
			return notFound();
		}
		String[] seg = full.substring(at + len).split("/", -1);
		for (int i = 1; i + 1 < seg.length; i += 2) p.put(seg[i], dec(seg[i + 1]));
		return api(seg[0], p);
	}

	Reply api(String name, Map<String, String> p) {
		String email = email(p.get("email")), id = p.getOrDefault("id", "");
		Book book = books.get(id);
		StringBuilder x = new StringBuilder("<response>");
		switch (name) {
			case "mainpage" -> {
				mogapay(x);
				x.append("<banners>");
				for (String[] b : banners)
					x.append("<banner>").append(el("priority", b[0])).append(el("image_banner", b[1])).append(el("url", b[2])).append("</banner>");
				x.append("</banners>");
				list(x, "books", "book", b -> b.featured.equals("yes"), BY_ID, email);
			}
			case "showpage" -> {
				mogapay(x);
				String page = p.getOrDefault("page", "new");
				Comparator<Book> order = page.equals("top")
						? Comparator.comparingDouble((Book b) -> -avg(b)) : Comparator.comparing((Book b) -> b.added).reversed();
				list(x, "items", "item", b -> true, order, email);
			}
			case "books_by_type" -> {
				mogapay(x);
				String type = p.getOrDefault("type", "");
				list(x, "books", "book", b -> type.equals("featured") ? b.featured.equals("yes") : b.type.equals(type),
						BY_ID, email);
			}
			case "search_book" -> {
				mogapay(x);
				String k = p.getOrDefault("keyword", "").replace('+', ' ').trim().toLowerCase();
				list(x, "items", "item", b -> !k.isEmpty() && (b.title.toLowerCase().contains(k) || b.name.toLowerCase().contains(k)),
						BY_ID, email);
			}
			case "bookdetail_by_id" -> {
				if (book == null) return xml(x.append(el("errordesc", "Book not found.")));
				mogapay(x);
				x.append("<book>");
				bookFields(x, book, email);
				x.append(el("price", book.price)).append(el("description", book.description));
				for (int i = 0; i < book.shots.length; i++) x.append(el("screenshot" + (i + 1), book.shots[i]));
				x.append("</book>");
			}
			case "content_by_bookid" -> {
				if (book == null) return xml(x.append(el("errordesc", "Book not found.")));
				for (int i = 0; i < book.pages.length; i++)
					x.append("<item>").append(el("id", book.id)).append(el("page", "" + (i + 1))).append(el("content", book.pages[i])).append("</item>");
			}
			case "download_book", "confirm_dl" -> {
				if (email.isEmpty()) return xml(x.append(el("errordesc", "Please sign in.")));
				if (book == null) return xml(x.append(el("errordesc", "Book not found.")));
				albums.computeIfAbsent(email, e -> new LinkedHashSet<>()).add(id);
				x.append(el("status", "success")).append(el("id", id));
			}
			case "myalbum" -> {
				Set<String> seen = new LinkedHashSet<>();
				for (String bid : albums.getOrDefault(email, NONE)) seen.add(books.get(bid).gbookid);
				x.append("<items>");
				for (String g : seen) {
					String[] gr = groups.getOrDefault(g, new String[]{"", ""});
					x.append("<item>").append(el("gbookid", g)).append(el("gimage", gr[1])).append(el("title", gr[0])).append("</item>");
				}
				x.append("</items>");
			}
			case "myalbum_gbookid" -> {
				String g = p.getOrDefault("gbookid", "");
				x.append("<items>");
				for (String bid : albums.getOrDefault(email, NONE)) {
					Book b = books.get(bid);
					if (!b.gbookid.equals(g)) continue;
					x.append("<item>").append(el("id", b.id)).append(el("bookimage", b.image)).append(el("name", b.name))
							.append(el("title", b.title)).append(el("issue", b.issue)).append(el("eighteenup", b.eighteenup))
							.append(el("purchase_type", b.type)).append(el("read_status", "yes")).append("</item>");
				}
				x.append("</items>");
			}
			case "delete_multi_album" -> {
				Set<String> album = albums.getOrDefault(email, NONE);
				boolean removed = false;
				for (String bid : id.split(",")) removed |= album.remove(bid.trim());
				x.append(el("result", removed ? "success" : "fail")).append(el("id", id));
				if (!removed) x.append(el("errordesc", email.isEmpty() ? "Please sign in." : "Book is not in your album."));
			}
			case "rating" -> {
				int r;
				try { r = Integer.parseInt(p.getOrDefault("rating", "").trim()); } catch (NumberFormatException e) { r = 0; }
				if (email.isEmpty()) return xml(x.append(el("errordesc", "Please sign in.")));
				if (book == null || r < 1 || r > 5) return xml(x.append(el("errordesc", "Invalid rating.")));
				Integer old = votes.put(email + "|" + id, r);
				if (old == null) book.cnt++; else book.sum -= old;
				book.sum += r;
				x.append(el("status", "success")).append(el("id", id)).append(el("rating", fmt(avg(book)))).append(el("cnt_rating", "" + book.cnt));
			}
			case "register_acc" -> {
				String pw = p.getOrDefault("password", "");
				if (!email.contains("@")) x.append(el("errordesc", "Invalid email address."));
				else if (pw.length() < 4) x.append(el("errordesc", "Password is too short."));
				else if (accounts.containsKey(email)) x.append(el("errordesc", "This email is already registered."));
				else { accounts.put(email, pw); x.append(el("item", "success")); }
			}
			case "login" -> {
				String pw = accounts.get(email);
				x.append(pw != null && pw.equals(p.getOrDefault("password", "")) ? el("status", "success") + el("email", email)
						: el("errordesc", "Wrong email or password."));
			}
			case "sendcode" -> {
				if (!accounts.containsKey(email)) return xml(x.append(el("errordesc", "Email not found.")));
				String code = String.format("%06d", random.nextInt(1_000_000));
				codes.put(email, code);
				System.out.println("RESET CODE for " + email + ": " + code);
				x.append(el("status", "success"));
			}
			case "forgotpass" -> {
				String code = codes.get(email), pw = p.getOrDefault("password", "");
				if (code == null || !code.equals(p.getOrDefault("code", "").trim())) x.append(el("errordesc", "Invalid code."));
				else if (pw.length() < 4) x.append(el("errordesc", "Password is too short."));
				else { accounts.put(email, pw); codes.remove(email); x.append(el("status", "success")); }
			}
			default -> { return notFound(); }
		}
		return xml(x);
	}

	void mogapay(StringBuilder x) {
		x.append("<mogapay>").append(el("mogapay_type", mogapay[0])).append(el("url", mogapay[1])).append("</mogapay>");
	}

	void list(StringBuilder x, String outer, String tag, Predicate<Book> keep, Comparator<Book> order, String email) {
		x.append('<').append(outer).append('>');
		books.values().stream().filter(keep).sorted(order).forEach(b -> {
			x.append('<').append(tag).append('>');
			bookFields(x, b, email);
			x.append(el("price", b.price)).append("</").append(tag).append('>');
		});
		x.append("</").append(outer).append('>');
	}

	void bookFields(StringBuilder x, Book b, String email) {
		boolean read = albums.getOrDefault(email, NONE).contains(b.id);
		x.append(el("id", b.id)).append(el("title", b.title)).append(el("name", b.name)).append(el("issue", b.issue))
				.append(el("image", b.image)).append(el("rating", fmt(avg(b)))).append(el("cnt_rating", "" + b.cnt))
				.append(el("eighteenup", b.eighteenup)).append(el("purchase_type", b.type)).append(el("read_status", read ? "yes" : "no"));
	}

	Reply banner(String[] s) throws Exception {
		switch (s[0]) {
			case "api_getbanner2" -> {
				String[] b = s.length > 2 ? splash.get(s[1] + "/" + s[2]) : null;
				if (b == null) return notFound();
				count("shown/" + s[1] + "/" + s[2]);
				String json = "{" + js("id", b[0]) + "," + js("image_path", BANNER_HOST + UPLOADS + b[1]) + "," + js("url", b[2]) + ","
						+ js("stat", BANNER_HOST + "/banners/stat/" + b[0]) + ","
						+ js("download_url", BANNER_HOST + "/banners/download/" + b[0] + "/" + b[3]) + ","
						+ js("download_stat", BANNER_HOST + "/banners/download_stat/" + b[0]) + "}";
				return Reply.text(200, "application/json", json);
			}
			case "stat", "download_stat" -> {
				if (s.length < 2 || splash.values().stream().noneMatch(b -> b[0].equals(s[1]))) return notFound();
				return Reply.text(200, "application/json", "{" + js("status", "ok") + ",\"count\":" + count(s[0] + "/" + s[1]) + "}");
			}
			case "download" -> {
				Optional<String[]> b = splash.values().stream().filter(v -> s.length > 2 && v[0].equals(s[1]) && v[3].equals(s[2])).findFirst();
				if (b.isEmpty()) return notFound();
				count("download/" + s[1]);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (ZipOutputStream z = new ZipOutputStream(out)) {
					z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
					z.write(manifest("com.example.promo" + s[1]));
					z.putNextEntry(new ZipEntry("README.txt"));
					z.write(("Stand-in download " + s[2] + " for banner " + s[1] + "\n").getBytes(UTF8));
				}
				return new Reply(200, "application/vnd.android.package-archive", out.toByteArray());
			}
			case "stats" -> {
				StringBuilder t = new StringBuilder();
				hits.forEach((k, v) -> t.append(k).append(' ').append(v).append('\n'));
				return Reply.text(200, "text/plain", t.toString());
			}
			default -> { return notFound(); }
		}
	}

	Reply promo(String path) {
		String url = "https://www.publisher.example" + path;
		boolean known = banners.stream().anyMatch(b -> b[2].equals(url)) || splash.values().stream().anyMatch(b -> b[2].equals(url));
		return known ? Reply.text(200, "text/html", "<html><body><h1>Promotion " + esc(path.substring(7)) + "</h1></body></html>") : notFound();
	}

	// A package archive needs a binary (AXML) manifest to be read by the package manager:
	// <manifest package="NAME"/>, as a string pool, one start and one end element.
	static byte[] manifest(String pkg) {
		String[] strs = {"manifest", "package", pkg};
		java.io.ByteArrayOutputStream pool = new java.io.ByteArrayOutputStream();
		int[] offs = new int[strs.length];
		for (int i = 0; i < strs.length; i++) {
			offs[i] = pool.size();
			pool.writeBytes(new byte[]{(byte) strs[i].length(), 0});
			pool.writeBytes(strs[i].getBytes(StandardCharsets.UTF_16LE));
			pool.writeBytes(new byte[2]);
		}
		while (pool.size() % 4 != 0) pool.write(0);
		int poolSize = 28 + 4 * strs.length + pool.size();
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(8 + poolSize + 56 + 24).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.putShort((short) 3).putShort((short) 8).putInt(b.capacity());
		b.putShort((short) 1).putShort((short) 28).putInt(poolSize).putInt(strs.length).putInt(0).putInt(0).putInt(28 + 4 * strs.length).putInt(0);
		for (int o : offs) b.putInt(o);
		b.put(pool.toByteArray());
		b.putShort((short) 0x102).putShort((short) 16).putInt(56).putInt(1).putInt(-1)
				.putInt(-1).putInt(0).putShort((short) 20).putShort((short) 20).putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 0)
				.putInt(-1).putInt(1).putInt(2).putShort((short) 8).put((byte) 0).put((byte) 3).putInt(2);
		b.putShort((short) 0x103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(0);
		return b.array();
	}

	int count(String key) { return hits.merge(key, 1, Integer::sum); }

	static byte[] png(String name) throws Exception {
		boolean wide = name.startsWith("banner") || name.startsWith("splash");
		BufferedImage img = new BufferedImage(wide ? 80 : 40, wide ? 40 : 60, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xffff) / 65536f, 0.6f, 0.9f);
		for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static double avg(Book b) { return b.cnt == 0 ? 0 : b.sum / b.cnt; }
	static String fmt(double d) { return String.format(Locale.ROOT, "%.1f", d); }

	// Emails are keys: trimmed, lower-cased; "null" (the app's signed-out value) counts as none.
	static String email(String e) {
		e = e == null ? "" : e.trim().toLowerCase();
		return e.equals("null") ? "" : e;
	}

	// Form fields: k=v&k=v. The app encodes values with Uri.encode (a space as %20, never '+'), so '+' is
	// kept as a plus, and only %xx is decoded.
	static void form(String s, Map<String, String> p) {
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) p.put(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
		}
	}

	static String dec(String s) {
		try { return URLDecoder.decode(s.replace("+", "%2B"), UTF8); } catch (IllegalArgumentException e) { return s; }
	}

	// Empty values are left out rather than sent as empty elements (the app trims element texts).
	static String el(String tag, String v) { return v == null || v.isEmpty() ? "" : "<" + tag + ">" + esc(v) + "</" + tag + ">"; }
	static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
	static String js(String k, String v) { return "\"" + k + "\":\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
	// No whitespace between elements: the app compares some element texts without trimming.
	static Reply xml(StringBuilder x) { return Reply.text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + x + "</response>"); }
	static Reply notFound() { return Reply.text(404, "text/plain", "not found\n"); }
}
