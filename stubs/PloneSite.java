/*
 * Stand-in for the plone_sync tool of a Plone site, for trying PSC where no Plone site runs.
 * It serves FOLDER as the top of the site at http://localhost:PORT/ and answers what PFile asks,
 * from the files on disk and a record of removals kept while it runs.
 *
 *     java stubs/PloneSite.java PORT FOLDER [USER:PASSWORD]
 *
 * Started with USER:PASSWORD, it answers 401 to any request without that Basic authorization.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

public class PloneSite {
	static File top = null;
	static String auth = null;
	/** The time each deleted path, such as "/docs/a.txt", was removed. */
	static Map<String,Long> removed = new HashMap<String,Long>();

	public static void main(String[] args) throws IOException {
		top = new File(args[1]);
		if (args.length > 2) {
			auth = "Basic " + Base64.getEncoder().encodeToString(args[2].getBytes());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", PloneSite::handle);
		server.start();
		System.out.println("serving " + top + " at http://localhost:" + args[0] + "/");
	}

	static void handle(HttpExchange ex) throws IOException {
		if (auth != null && !auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			reply(ex, 401, new byte[0]);
			return;
		}
		// a request through a proxy carries the whole URL; its path is what counts here
		String p = ex.getRequestURI().getPath();
		String folder = p.substring(0, p.lastIndexOf('/'));
		String name = p.substring(p.lastIndexOf('/') + 1);
		if (ex.getRequestMethod().equals("PUT")) {
			Files.copy(ex.getRequestBody(), new File(top, p).toPath(), StandardCopyOption.REPLACE_EXISTING);
			removed.remove(p);
			reply(ex, 204, new byte[0]);
		} else if (folder.endsWith("/plone_sync")) {
			reply(ex, 200, (tool(ex, name) + "\n").getBytes());
		} else if (folder.endsWith("/externalEdit_")) {
			// a header block, an empty line, then the file's bytes
			String path = folder.substring(0, folder.lastIndexOf('/')) + "/" + name;
			File f = new File(top, path);
			if (!f.isFile()) {
				reply(ex, 404, new byte[0]);
				return;
			}
			byte[] head = ("url:" + path + "\n\n").getBytes();
			byte[] body = Files.readAllBytes(f.toPath());
			byte[] b = new byte[head.length + body.length];
			System.arraycopy(head, 0, b, 0, head.length);
			System.arraycopy(body, 0, b, head.length, body.length);
			reply(ex, 200, b);
		} else {
			reply(ex, 404, new byte[0]);
		}
	}

	/** Answers one call of the tool, such as "exists" with the parameter path=/docs/a.txt. */
	static String tool(HttpExchange ex, String op) throws IOException {
		if (op.equals("absoluteURLOfPloneSyncTool")) {
			return "http://" + ex.getRequestHeaders().getFirst("Host") + "/plone_sync";
		}
		if (op.equals("siteCurrentTime")) {
			return "" + System.currentTimeMillis();
		}
		Map<String,String> q = new HashMap<String,String>();
		for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
			q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
		}
		String path = q.get("path");
		File f = new File(top, path);
		if (op.equals("exists")) {
			return "" + f.exists();
		} else if (op.equals("isDirectory")) {
			return f.exists() ? "" + f.isDirectory() : "error";
		} else if (op.equals("isFile")) {
			return f.exists() ? "" + f.isFile() : "error";
		} else if (op.equals("lastModified")) {
			return f.exists() ? "" + f.lastModified() : "error";
		} else if (op.equals("setLastModified")) {
			return f.exists() && f.setLastModified(Long.parseLong(q.get("modTime"))) ? "true" : "error";
		} else if (op.equals("mkdir")) {
			if (!f.isDirectory() && !f.mkdir()) {
				return "false";
			}
			removed.remove(path);
			return "true";
		} else if (op.equals("listFiles")) {
			return f.isDirectory() ? listing(new TreeSet<String>(Arrays.asList(f.list()))) : "error";
		} else if (op.equals("getRemoved")) {
			if (!f.isDirectory()) {
				return "error";
			}
			TreeSet<String> names = new TreeSet<String>();
			for (String r : removed.keySet()) {
				if (r.substring(0, r.lastIndexOf('/')).equals(path)) {
					names.add(r.substring(r.lastIndexOf('/') + 1));
				}
			}
			return listing(names);
		} else if (op.equals("isRemoved")) {
			return f.getParentFile().isDirectory() ? "" + removed.containsKey(path) : "error";
		} else if (op.equals("getRemovedTime")) {
			return removed.containsKey(path) ? "" + removed.get(path) : "error";
		} else if (op.equals("delete")) {
			if (!f.exists()) {
				return "error";
			}
			Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
			removed.put(path, System.currentTimeMillis());
			return "true";
		}
		return "error";
	}

	/** "/a/b/c" for the names a, b and c; "/" for none. */
	static String listing(TreeSet<String> names) {
		return "/" + String.join("/", names);
	}

	static void reply(HttpExchange ex, int code, byte[] b) throws IOException {
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}
}
