// Stand-in for the maker's voice-messaging box (M5000), written from the m5000 client's side.
package m5000box;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's voice-mail box (M5000): answers the one-line requests of m5000/http as MsgFragment and
 * PaFragment parse them (query values URL-decoded). Messages are files <yyyyMMddHHmmss>_<caller>_.new|old.wav (raw 16-bit LE 8 kHz PCM) in its
 * folder, which gets two tone messages when it holds none; the PA settings are kept in pa.properties there.
 */
public class M5000Box extends Thread {
	private static final String[][] PA = { { "ena", "PaEnabled" }, { "msg", "PaMsg" }, { "cel", "PaCell" }, { "ass", "PaAssist" },
			{ "col", "PaCollab" }, { "bos", "PaBoss" }, { "oper", "PaOper" }, { "celNb", "PaCellNb" }, { "assNb", "PaAssistNb" },
			{ "colNb", "PaCollabNb" }, { "bosNb", "PaBossNb" } };

	private final ServerSocket _server;
	private final File _dir;
	private final String _login, _pwd, _phone;
	private final Set<String> _sids = ConcurrentHashMap.newKeySet();
	private final Properties _pa = new Properties();

	public M5000Box(String ip, int port, File dir, String login, String pwd, String phone) throws IOException {
		_dir = dir;
		_login = login;
		_pwd = pwd;
		_phone = phone;
		dir.mkdirs();
		if (messages().length == 0) {
			tone(new File(dir, "20240105090733_1502_.new.wav"), 440, 2);
			tone(new File(dir, "20231220174501_1503_.old.wav"), 660, 1);
		}
		for (String[] p : PA)
			_pa.setProperty(p[1], p[0].endsWith("Nb") ? "" : "0");
		File f = new File(dir, "pa.properties");
		if (f.exists())
			try (InputStream in = new FileInputStream(f)) { _pa.load(in); }
		_server = new ServerSocket(port, 10, InetAddress.getByName(ip));
		setDaemon(true);
	}

	public static void main(String[] a) throws IOException {
		new M5000Box(a.length > 0 ? a[0] : "10.99.0.2", a.length > 1 ? Integer.parseInt(a[1]) : 8072,
				new File(a.length > 2 ? a[2] : "/tmp/m5000box"), a.length > 3 ? a[3] : "1500", a.length > 4 ? a[4] : "12345",
				a.length > 5 ? a[5] : "1500").run();
	}

	public void close() throws IOException {
		_server.close();
	}

	@Override
	public void run() {
		while (!_server.isClosed()) {
			try {
				Socket s = _server.accept();
				new Thread(() -> answer(s)).start();
			} catch (IOException e) {
			}
		}
	}

	private File[] messages() {
		File[] l = _dir.listFiles((d, n) -> n.matches("\\d{14}_.+_\\.(new|old)\\.wav"));
		Arrays.sort(l);
		return l;
	}

	private static void tone(File f, int hz, int seconds) throws IOException {
		byte[] b = new byte[16000 * seconds];
		for (int i = 0; i < b.length / 2; i++) {
			short v = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 8000));
			b[2 * i] = (byte) v;
			b[2 * i + 1] = (byte) (v >> 8);
		}
		Files.write(f.toPath(), b);
	}

	private void answer(Socket s) {
		try (Socket c = s) {
			StringBuilder line = new StringBuilder();
			InputStream in = c.getInputStream();
			for (int ch; (ch = in.read()) != -1 && ch != '\n'; )
				line.append((char) ch);
			System.out.println("m5000box: " + line.toString().trim());
			String[] t = line.toString().split(" ")[1].split("[?&]");
			Map<String, String> q = new HashMap<String, String>();
			for (String kv : t)
				if (kv.indexOf('=') > 0)
					q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
			OutputStream out = c.getOutputStream();
			boolean session = _sids.contains(q.getOrDefault("SID", ""));
			boolean login = _login.equals(q.get("uid")) && _pwd.equals(q.get("pwd"));
			if (t[0].equals("/smartphone") && (login || session && "paapply".equals(q.get("op")))) {
				String sid = login ? UUID.randomUUID().toString().replace("-", "") : q.get("SID");
				_sids.add(sid);
				StringBuilder r = new StringBuilder("SID=" + sid + "\r\nUser=" + _login + "\r\nPhone=" + _phone + "\r\n");
				if (q.get("op").equals("msg")) {
					for (File f : messages()) {
						String n = f.getName();
						r.append(n.endsWith(".new.wav") ? "NewMsg=" : "OldMsg=").append(n.substring(0, 4)).append('-').append(n.substring(4, 6))
								.append('-').append(n.substring(6, 8)).append(' ').append(n.substring(8, 10)).append(':').append(n.substring(10, 12))
								.append(':').append(n.substring(12, 14)).append(' ').append(n.substring(15, n.lastIndexOf("_.")))
								.append(' ').append(f.length() / 16000).append("\r\n");
					}
				} else {
					if (q.get("op").equals("paapply")) {
						for (String[] p : PA)
							_pa.setProperty(p[1], p[0].endsWith("Nb") ? q.getOrDefault(p[0], "") : q.containsKey(p[0]) ? "1" : "0");
						try (OutputStream o = new FileOutputStream(new File(_dir, "pa.properties"))) { _pa.store(o, "PA settings"); }
					}
					for (String[] p : PA)
						r.append(p[1]).append('=').append(_pa.getProperty(p[1])).append("\r\n");
				}
				text(out, r.append(q.get("op").equals("paapply") ? "Status=success\r\n" : "Status=ok\r\n").toString());
			} else if (t[0].equals("/smartphone")) {
				text(out, "Status=error\r\n");
			} else if (!session || t.length < 3 || !t[1].equals(_login)) {
				text(out, "<html><body><form><b>Login :</b><input name=\"uid\"></form></body></html>\r\n");
			} else {
				File f = new File(_dir, new File(t[2]).getName());
				if (t[0].equals("/dnldWave") && f.exists()) {
					byte[] b = Files.readAllBytes(f.toPath());
					out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-length: " + b.length + "\r\n\r\n")
							.getBytes(StandardCharsets.ISO_8859_1));
					out.write(b);
				} else if (t[0].equals("/delMsg") && f.delete()) {
					text(out, "Deleted " + f.getName() + "\r\n");
				} else {
					out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				}
			}
		} catch (Exception e) {
			System.out.println("m5000box: " + e);
		}
	}

	private static void text(OutputStream out, String body) throws IOException {
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
	}
}
