/*
 * Stand-in for the Picasa Web Albums data API (picasaweb.google.com/data/), mounted by FeedServer at
 * "/data/". Atom feeds built from the image root folder:
 * - feed/api/all?q=NAME: public search, the photos of the sub-folder NAME (no q: of every sub-folder),
 *   each by the folder's name;
 * - feed/api/user/USER ("default": the token's account): the albums, sub-folders of root/USER;
 * - feed/api/user/USER/albumid/ALBUM?q=TEXT: the album's photos (q: those whose name holds TEXT);
 * - media/PATH/[sN/]FILE: the image, its long side scaled to N (s0: full size; no sN: 512).
 * User feeds need "Authorization: Bearer TOKEN" with a token the GoogleAuthUtil stand-in issued and
 * did not clear (system property gms.auth.token.TOKEN = account); otherwise they answer 403.
 */
package valrarix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Answers the Picasa data paths that FeedServer routes here with Atom built from the sorted files
 * and folders under root, read afresh on each request; a path that matches no branch, a missing
 * album or an unreadable image leaves body null, which send turns into 404.
 */
public class PicasaHandler implements HttpHandler {
	private static final int DEFAULT_SIZE = 512;
	private final File root;

	public PicasaHandler(File root) {
		this.root = root;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String rel = ex.getRequestURI().getPath().substring("/data/".length());
		String[] path = rel.split("/");
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/data/";
		String q = query(ex, "q");
		byte[] body = null;
		String type = "application/atom+xml; charset=UTF-8";
		if (rel.equals("feed/api/all")) {
			List<File> photos = new ArrayList<>();
			for (File dir : q != null ? new File[] {new File(root, q)} : list(root, true)) {
				photos.addAll(Arrays.asList(list(dir, false)));
			}
			body = photoFeed(base, q != null ? q : "all", null, photos);
		} else if (rel.startsWith("feed/api/user/") && path.length >= 4) {
			// Unlike Google's OAuth check, a token is accepted whenever a system property names
			// its account, and any other header answers 403 with no error body.
			String header = ex.getRequestHeaders().getFirst("Authorization");
			String account = header != null && header.startsWith("Bearer ")
					? System.getProperty("gms.auth.token." + header.substring(7)) : null;
			if (account == null) {
				ex.sendResponseHeaders(403, -1);
				ex.close();
				return;
			}
			String user = path[3].equals("default") ? account : path[3];
			File userDir = new File(root, user);
			if (path.length == 4) {
				body = userFeed(base, user, list(userDir, true));
			} else if (path.length == 6 && path[4].equals("albumid") && new File(userDir, path[5]).isDirectory()) {
				List<File> photos = new ArrayList<>();
				for (File file : list(new File(userDir, path[5]), false)) {
					// Search here matches only a case-insensitive substring of the file name.
					if (q == null || file.getName().toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) {
						photos.add(file);
					}
				}
				body = photoFeed(base, path[5], user, photos);
			}
		} else if (path.length >= 3 && path[0].equals("media")) {
			int size = DEFAULT_SIZE;
			int dirEnd = path.length - 1;
			if (path[dirEnd - 1].matches("s\\d+")) {
				size = Integer.parseInt(path[--dirEnd].substring(1));
			}
			File file = new File(root, String.join("/", Arrays.copyOfRange(path, 1, dirEnd)) + "/" + path[path.length - 1]);
			if (file.isFile()) {
				body = scaled(file, size);
				type = "image/jpeg";
			}
		}
		FeedServer.send(ex, type, body);
	}

	private static String query(HttpExchange ex, String key) {
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(key + "=")) {
				return URLDecoder.decode(pair.substring(key.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	private static File[] list(File dir, boolean folders) {
		File[] files = dir.listFiles(f -> folders ? f.isDirectory() : f.isFile());
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static String url(String base, String path) {
		try {
			URI b = new URI(base);
			return new URI(b.getScheme(), b.getAuthority(), b.getPath() + path, null, null).toASCIIString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
	}

	private static StringBuilder feed(String title, String author, int count) {
		return new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>")
				.append("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:openSearch='http://a9.com/-/spec/opensearch/1.1/'")
				.append(" xmlns:media='http://search.yahoo.com/mrss/' xmlns:gphoto='http://schemas.google.com/photos/2007'>")
				.append("<title>").append(esc(title)).append("</title><author><name>").append(esc(author))
				.append("</name></author><openSearch:totalResults>").append(count).append("</openSearch:totalResults>");
	}

	private static String entry(String title, String kind, String rel, String href) {
		return "<entry><title>" + esc(title) + "</title><category scheme='http://schemas.google.com/g/2005#kind'"
				+ " term='http://schemas.google.com/photos/2007#" + kind + "'/><link rel='" + rel + "' href='" + esc(href) + "'/>";
	}

	private byte[] photoFeed(String base, String title, String author, List<File> photos) {
		StringBuilder xml = feed(title, author != null ? author : "Picasa", photos.size());
		String rootPath = root.getAbsolutePath();
		for (File photo : photos) {
			String media = url(base, "media" + photo.getAbsolutePath().substring(rootPath.length()));
			xml.append(entry(photo.getName(), "photo", "self", media)).append("<author><name>")
					.append(esc(author != null ? author : photo.getParentFile().getName())).append("</name></author><media:group><media:content url='").append(esc(media))
					.append("' type='image/jpeg'/></media:group></entry>");
		}
		return xml.append("</feed>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] userFeed(String base, String user, File[] albums) {
		StringBuilder xml = feed(user, user, albums.length);
		for (File album : albums) {
			String feed = url(base, "feed/api/user/" + user + "/albumid/" + album.getName());
			xml.append(entry(album.getName(), "album", "http://schemas.google.com/g/2005#feed", feed)).append("</entry>");
		}
		return xml.append("</feed>").toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] scaled(File file, int size) throws IOException {
		BufferedImage image = ImageIO.read(file);
		if (image == null) {
			return null;
		}
		double scale = size == 0 ? 1 : Math.min(1, (double) size / Math.max(image.getWidth(), image.getHeight()));
		int w = (int) Math.round(image.getWidth() * scale), h = (int) Math.round(image.getHeight() * scale);
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.drawImage(image, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		return bytes.toByteArray();
	}
}
