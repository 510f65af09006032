/*
 * Stand-in for the Reddit and Flickr web servers and the image hosts they link to (stubs/hosts points
 * their names at 127.0.0.1). It builds Reddit's listing JSON (/r/NAME.json) and Flickr's JSONP feed
 * (/services/feeds/photos_public.gne?tags=NAME) from the image files in the sub-folder NAME of its
 * root, and serves those files' bytes at /NAME/FILE (any extension asked as .jpg, Flickr's _m/_b
 * size suffix ignored). An unknown sub-folder or file answers 404.
 */
package valrarix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Answers, on loopback port 80 over plain HTTP, the paths that Reddit, Flickr and the image hosts
 * take, building each listing from a sorted sub-folder of root on every request; /data/ goes to
 * PicasaHandler, and any path outside the other contexts falls to image.
 */
public class FeedServer {
	public static final int PORT = 80;
	private final File root;
	private HttpServer server;

	public FeedServer(File root) {
		this.root = root;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/r/", this::reddit);
		server.createContext("/services/feeds/photos_public.gne", this::flickr);
		server.createContext("/", this::image);
		server.createContext("/data/", new PicasaHandler(root));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private File[] images(String name) {
		File[] files = new File(root, name).listFiles(File::isFile);
		if (files != null) {
			Arrays.sort(files);
		}
		return files;
	}

	private static String stem(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String param(HttpExchange ex, String key, String def) {
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(key + "=")) {
					return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return def;
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}

	// Reddit listing: even posts link the image file directly, odd ones an imgur page.
	private void reddit(HttpExchange ex) throws IOException {
		String name = stem(ex.getRequestURI().getPath().substring(3));
		File[] files = images(name);
		if (files == null) {
			send(ex, null, null);
			return;
		}
		int limit = Integer.parseInt(param(ex, "limit", "25"));
		// Unlike a Reddit listing, the data object holds only children, with no after or before
		// cursor, so there is no next page to ask for.
		StringBuilder json = new StringBuilder("{\"kind\":\"Listing\",\"data\":{\"children\":[");
		for (int i = 0; i < files.length && i < limit; i++) {
			String base = stem(files[i].getName());
			String url = i % 2 == 0 ? "http://i.redd.it/" + enc(name) + "/" + enc(base) + ".jpg"
					: "http://imgur.com/" + enc(name) + "/" + enc(base);
			json.append(i > 0 ? "," : "").append("{\"kind\":\"t3\",\"data\":{\"title\":").append(q(base))
					.append(",\"url\":").append(q(url)).append(",\"author\":").append(q("poster" + i))
					.append(",\"permalink\":").append(q("/r/" + enc(name) + "/comments/" + i + "/" + enc(base) + "/"))
					.append("}}");
		}
		json.append("]}}");
		send(ex, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	// Flickr public feed, wrapped in its jsonFlickrFeed(...) call with nothing after the parenthesis.
	private void flickr(HttpExchange ex) throws IOException {
		String tag = param(ex, "tags", "");
		File[] files = images(tag);
		if (files == null) {
			send(ex, null, null);
			return;
		}
		StringBuilder json = new StringBuilder("jsonFlickrFeed({\"title\":").append(q("Uploads tagged " + tag))
				.append(",\"items\":[");
		for (int i = 0; i < files.length; i++) {
			String base = stem(files[i].getName());
			// Each item carries only title, link, media and author, fewer fields than Flickr's
			// feed items, which also give dates, description and tags.
			json.append(i > 0 ? "," : "").append("{\"title\":").append(q(base))
					.append(",\"link\":").append(q("http://www.flickr.com/photos/poster" + i + "/" + i + "/"))
					.append(",\"media\":{\"m\":").append(q("http://farm1.staticflickr.com/" + enc(tag) + "/" + enc(base) + "_m.jpg"))
					.append("},\"author\":").append(q("nobody@flickr.com (\"poster" + i + "\")")).append("}");
		}
		json.append("]})");
		send(ex, "application/javascript", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void image(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().substring(1).split("/", 2);
		File[] files = parts.length == 2 ? images(parts[0]) : null;
		String wanted = stem(parts[parts.length - 1]);
		String sized = wanted.matches(".*_[mb]") ? wanted.substring(0, wanted.length() - 2) : wanted;
		for (int i = 0; files != null && i < files.length; i++) {
			String base = stem(files[i].getName());
			if (base.equals(wanted) || base.equals(sized)) {
				send(ex, URLConnection.guessContentTypeFromName(files[i].getName()), Files.readAllBytes(files[i].toPath()));
				return;
			}
		}
		send(ex, null, null);
	}
}
