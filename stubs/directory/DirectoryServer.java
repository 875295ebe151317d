// Stand-in for the maker's phone-directory server (business directory), written from PhoneBookParser's side.
package directory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the maker's phone-directory server: GET /dirPhonebook?SID=&NAME=&range= answered as PhoneBookParser reads it. */
public class DirectoryServer {
	static final int PAGE = 4;

	private final HttpServer _server;
	private final List<String[]> _entries = new ArrayList<String[]>(); // name, then numbers led by m (mobile) or f (fixed)
	private final String _pwd;

	public DirectoryServer(InetSocketAddress addr, String dataFile, String pwd) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8))
			if (line.trim().length() > 0 && !line.startsWith("#"))
				_entries.add(line.trim().split(";"));
		_pwd = pwd;
		_server = HttpServer.create(addr, 0);
		_server.createContext("/dirPhonebook", this::answer);
		_server.start();
	}

	public void stop() {
		_server.stop(0);
	}

	private void answer(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) // the server reads it as Latin-1: its bytes are the text's UTF-8
			for (String kv : new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		if (!_pwd.equals(q.get("SID"))) {
			ex.sendResponseHeaders(403, -1);
			ex.close();
			return;
		}
		String name = q.containsKey("NAME") ? q.get("NAME").toLowerCase() : "";
		int range = q.containsKey("range") ? Integer.parseInt(q.get("range")) : 0;
		List<String[]> found = new ArrayList<String[]>();
		for (String[] e : _entries)
			if (e[0].toLowerCase().contains(name)) found.add(e);

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Directory>\n");
		for (int i = range; i < Math.min(range + PAGE, found.size()); i++) {
			String[] e = found.get(i);
			for (int n = 1; n < e.length; n++)
				xml.append("<DirectoryEntry><Name>").append(e[n].charAt(0)).append(' ').append(esc(e[0]))
						.append("</Name><Telephone>").append(esc(e[n].substring(1))).append("</Telephone></DirectoryEntry>\n");
		}
		if (range + PAGE < found.size())
			xml.append("<MenuItem><Name>Next</Name><URL>").append(esc(ex.getRequestURI().getPath() + "?SID=" + _pwd
					+ "&NAME=" + name + "&range=" + (range + PAGE))).append("</URL></MenuItem>\n");
		xml.append("</Directory>\n");

		byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Arguments: port, data file, password (none: empty). */
	public static void main(String[] args) throws IOException {
		new DirectoryServer(new InetSocketAddress(Integer.parseInt(args[0])), args[1], args.length > 2 ? args[2] : "");
		System.out.println("directory on port " + args[0]);
	}
}
