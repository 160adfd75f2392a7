// Part of the stand-in game server (stubs/): an HTTP server on 127.0.0.1 standing in for the game's
// server. It serves the signed pack catalogue (catalog.txt) and the packs it lists (packs/*.txt,
// written by PackWriter), takes the votes, stats, error reports and push registrations, and records
// every request it receives.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fr.torralio.android.crosswords.billing.PurchaseTokens;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in game server. Paths: <code>/catalog.xml</code> (the catalogue), <code>/packs/cw_&lt;id&gt;.cgs</code>
 * (a pack; the query, e.g. a priced pack's token, is ignored), and <code>/vote</code>,
 * <code>/stats/&lt;event&gt;</code>, <code>/report</code>, <code>/push</code>, which answer "OK".
 * GET and POST alike.
 */
public final class GameServer {
	/** The port the app's resources point at. */
	public static final int PORT = 8765;

	private static GameServer running;

	private final File dir;
	private final int port;
	private final HttpServer http;
	private final PrivateKey key;
	private final List<String> requests = new ArrayList<>();
	private final List<String[]> entries = new ArrayList<>();
	private final Map<Integer, Integer> versions = new HashMap<>();
	private volatile boolean signatureBroken;

	/** Starts the server on {@link #PORT} from stubs/gameserver, or returns the one running. */
	public static GameServer start() throws IOException {
		return start(PORT);
	}

	public static synchronized GameServer start(int port) throws IOException {
		if (running != null && running.port != port) {
			running.stop();
		}
		if (running == null) {
			// A server started from another class loader (e.g. another Robolectric sandbox) gives
			// up the port.
			final Object other = System.getProperties().get(GameServer.class.getName());
			if (other != null) {
				try {
					other.getClass().getMethod("stop").invoke(other);
				} catch (ReflectiveOperationException e) {
					throw new IOException(e);
				}
			}
			running = new GameServer(new File("stubs/gameserver"), port);
			System.getProperties().put(GameServer.class.getName(), running);
		}
		return running;
	}

	private GameServer(File dir, int port) throws IOException {
		this.dir = dir;
		this.port = port;
		final StringBuilder text = new StringBuilder();
		for (final String line : Files.readAllLines(new File(dir, "catalog-key.txt").toPath())) {
			text.append(line.startsWith("#") ? "" : line.trim());
		}
		try {
			key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text.toString())));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		reset();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
		synchronized (GameServer.class) {
			if (running == this) {
				running = null;
				System.getProperties().remove(GameServer.class.getName());
			}
		}
	}

	public int getPort() {
		return port;
	}

	/** Back to the data as written: catalogue versions, a valid signature, no recorded request. */
	public synchronized GameServer reset() throws IOException {
		entries.clear();
		versions.clear();
		for (final String line : Files.readAllLines(new File(dir, "catalog.txt").toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				final String[] e = line.trim().split("\\s*\\|\\s*");
				entries.add(e);
				if (e[0].equals("pack")) {
					versions.put(Integer.parseInt(e[1]), Integer.parseInt(e[3]));
				}
			}
		}
		signatureBroken = false;
		clearRequests();
		return this;
	}

	/** Offers pack id at this version: the catalogue lists it so and the pack file carries it. */
	public synchronized void setVersion(int id, int version) {
		versions.put(id, version);
	}

	/** While true, the catalogue's signature does not match its content. */
	public void setSignatureBroken(boolean broken) {
		signatureBroken = broken;
	}

	/** The requests received so far, as path?query. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	public void clearRequests() {
		synchronized (requests) {
			requests.clear();
		}
	}

	/** The first request received whose path?query starts with prefix, waiting up to millis for it. */
	public String awaitRequest(String prefix, long millis) throws InterruptedException {
		synchronized (requests) {
			// Counted waits: under Robolectric the clock only moves with the main looper.
			for (long waited = 0; ; waited += 20) {
				for (final String r : requests) {
					if (r.startsWith(prefix)) {
						return r;
					}
				}
				if (waited >= millis) {
					return null;
				}
				requests.wait(20);
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			final InputStream in = ex.getRequestBody();
			while (in.read(new byte[4096]) >= 0) {
				// a POST's body is not used
			}
			final String path = ex.getRequestURI().getRawPath();
			final String query = ex.getRequestURI().getRawQuery();
			synchronized (requests) {
				requests.add(query == null ? path : path + "?" + query);
				requests.notifyAll();
			}
			byte[] body = null;
			int code = 404;
			try {
				if (path.equals("/catalog.xml")) {
					body = catalogue();
				} else if (path.matches("/packs/cw_[0-9]+\\.cgs")) {
					body = pack(path.substring(10, path.length() - 4));
				} else if (path.equals("/vote") || path.startsWith("/stats/") || path.equals("/report") || path.equals("/push")) {
					body = "OK\n".getBytes(StandardCharsets.UTF_8);
				}
			} catch (Exception e) {
				e.printStackTrace();
				code = 500;
			}
			ex.sendResponseHeaders(body != null ? 200 : code, body == null ? -1 : body.length);
			if (body != null) {
				ex.getResponseBody().write(body);
			}
		} finally {
			ex.close();
		}
	}

	private synchronized String[] entry(String kind, String id) {
		for (final String[] e : entries) {
			if (e[0].equals(kind) && e[1].equals(id)) {
				return e;
			}
		}
		return null;
	}

	/** The pack file of a listed pack at its current version, or null. */
	private byte[] pack(String id) throws IOException {
		final String[] e = entry("pack", id);
		if (e == null) {
			return null;
		}
		final int n = Integer.parseInt(id);
		final File f = File.createTempFile("cw_" + id, ".cgs");
		try {
			final int version;
			synchronized (this) {
				version = versions.get(n);
			}
			PackWriter.read(new File(dir, "packs/" + e[4] + ".txt")).write(f, n, version, e.length > 5 ? PurchaseTokens.computeChecksum(n) : 0);
			return Files.readAllBytes(f.toPath());
		} finally {
			f.delete();
		}
	}

	/**
	 * The catalogue XML. The signature (SHA1withRSA) covers, for each product in order: id, version
	 * (int), type (byte), then name, author, url (UTF-8 text), count (int), ad (byte), and each price's
	 * value (float bits) and text; ints little-endian.
	 */
	private byte[] catalogue() throws IOException, GeneralSecurityException {
		final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<answer>\n");
		final ByteArrayOutputStream signed = new ByteArrayOutputStream();
		final List<String[]> list;
		synchronized (this) {
			list = new ArrayList<>(entries);
		}
		for (final String[] e : list) {
			if (e[0].equals("cat")) {
				xml.append("<cat id=\"").append(e[1]).append("\" lang=\"").append(e[2]).append("\">").append(escape(e[3])).append("</cat>\n");
				continue;
			}
			final int id = Integer.parseInt(e[1]);
			final boolean isPack = e[0].equals("pack");
			final boolean priced = e.length > (isPack ? 5 : 6);
			final PackWriter pack = isPack ? PackWriter.read(new File(dir, "packs/" + e[4] + ".txt")) : null;
			final byte type = isPack ? pack.getType() : Byte.parseByte(e[2]);
			final int version;
			synchronized (this) {
				version = isPack ? versions.get(id) : 1;
			}
			final String tag = !isPack ? "item" : priced ? "paidfile" : "gridfile";
			xml.append('<').append(tag).append(" id=\"").append(id).append("\" type=\"").append(type).append("\" version=\"").append(version).append("\">\n");
			putInt(signed, id);
			putInt(signed, version);
			signed.write(type);
			if (isPack) {
				putString(signed, element(xml, "name", pack.getName()));
				putString(signed, element(xml, "author", pack.fields.get("author")));
				element(xml, "cat", e[2]);
				putString(signed, element(xml, "url", "http://127.0.0.1:" + port + "/packs/" + "cw_" + id + ".cgs" + (priced ? "?t={}" : "")));
				putInt(signed, Integer.parseInt(element(xml, "count", String.valueOf(pack.getGridCount()))));
				element(xml, "size", String.valueOf(pack(e[1]).length));
				signed.write(Byte.parseByte(element(xml, "ad", "1")));
			} else {
				putString(signed, element(xml, "name", e[4]));
				element(xml, "details", e[5]);
				element(xml, "cat", e[3]);
			}
			for (int i = isPack ? 5 : 6; i < e.length; i++) {
				final boolean def = e[i].startsWith("*");
				final String[] p = e[i].substring(def ? 1 : 0).split(" ", 3);
				xml.append("<price cur=\"").append(p[0]).append("\" v=\"").append(p[1]).append(def ? "\" def=\"1\">" : "\">").append(escape(p[2])).append("</price>\n");
				putInt(signed, Float.floatToRawIntBits(Float.parseFloat(p[1])));
				putString(signed, p[2]);
			}
			xml.append("</").append(tag).append(">\n");
		}
		final Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(key);
		sig.update(signed.toByteArray());
		final byte[] bytes = sig.sign();
		if (signatureBroken) {
			bytes[bytes.length / 2] ^= 1;
		}
		xml.append("<sig>").append(Base64.getEncoder().encodeToString(bytes)).append("</sig>\n</answer>\n");
		return xml.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Appends &lt;name&gt;text&lt;/name&gt; and returns the text. */
	private static String element(StringBuilder xml, String name, String text) {
		xml.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
		return text;
	}

	/** XML text with markup characters escaped and anything past ASCII as a character reference. */
	private static String escape(String s) {
		final StringBuilder b = new StringBuilder();
		s.codePoints().forEach(c -> b.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;"
				: c == '"' ? "&quot;" : c > 126 ? "&#" + c + ";" : String.valueOf((char) c)));
		return b.toString();
	}

	private static void putInt(ByteArrayOutputStream out, int value) {
		for (int shift = 0; shift < 32; shift += 8) {
			out.write(value >>> shift);
		}
	}

	private static void putString(ByteArrayOutputStream out, String s) {
		final byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
	}
}
