// Stand-in for the maker's IP call recorder (SIP front and RTSP session), written from JSC_RtspSession's side.
package iprecorder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's IP call recorder as JSC_RtspSession and JSC_Main's rtsp/ dialling drive it: a UDP SIP
 * side answering INVITE with m=application <rtsp port> rtsp, and the RTSP side (ANNOUNCE/DESCRIBE, SETUP,
 * RECORD/PLAY, PAUSE, TEARDOWN). RECORD stores the received PCMA RTP payload in
 * <folder>/<CallingNr>_<CalledNr>_<SetupTime without dots>_<Storage>.pcma (dots dropped as the phone's dialling
 * drops them); PLAY sends that file back as PCMA RTP to the port the phone gave in DESCRIBE.
 */
public class IpRecorder {
	/** Methods received, SIP and RTSP, in arrival order (ACK left out). */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private final String _ip;
	private final int _rtspPort;
	private final File _dir;
	private final DatagramSocket _sip, _rtp;
	private final ServerSocket _rtsp;
	private volatile OutputStream _rec;
	private volatile Thread _player;
	private final Thread _sipThread, _rtpThread;

	public IpRecorder(String ip, int sipPort, int rtspPort, int rtpPort, File dir) throws IOException {
		_ip = ip;
		_rtspPort = rtspPort;
		_dir = dir;
		dir.mkdirs();
		InetAddress a = InetAddress.getByName(ip);
		_sip = new DatagramSocket(sipPort, a);
		_rtp = new DatagramSocket(rtpPort, a);
		_rtsp = new ServerSocket(rtspPort, 5, a);
		_sipThread = spawn(this::sip);
		_rtpThread = spawn(this::rtp);
		spawn(() -> {
			while (!_rtsp.isClosed())
				try {
					Socket s = _rtsp.accept();
					spawn(() -> rtsp(s));
				} catch (IOException e) {
				}
		});
	}

	public static void main(String[] a) throws Exception {
		new IpRecorder(a.length > 0 ? a[0] : "10.99.0.2", a.length > 1 ? Integer.parseInt(a[1]) : 5090, a.length > 2 ? Integer.parseInt(a[2]) : 5510,
				a.length > 3 ? Integer.parseInt(a[3]) : 5520, new File(a.length > 4 ? a[4] : "/tmp/iprecorder"));
		Thread.currentThread().join();
	}

	/** Returns once the SIP and RTP ports are free: a closed socket keeps its port until its receiver has left receive. */
	public void close() throws IOException, InterruptedException {
		stop();
		_sip.close();
		_rtp.close();
		_rtsp.close();
		_sipThread.join();
		_rtpThread.join();
	}

	private static Thread spawn(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private String sdp(String media) {
		return "v=0\r\no=- 1 1 IN IP4 " + _ip + "\r\ns=iprecorder\r\nc=IN IP4 " + _ip + "\r\nt=0 0\r\nm=" + media + "\r\n";
	}

	private void sip() {
		byte[] b = new byte[4096];
		while (!_sip.isClosed()) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			try {
				_sip.receive(p);
				String m = new String(b, 0, p.getLength(), StandardCharsets.ISO_8859_1);
				String method = m.substring(0, m.indexOf(' '));
				if (method.equals("ACK") || method.equals("SIP/2.0"))
					continue;
				log.add(method);
				StringBuilder r = new StringBuilder("SIP/2.0 200 OK\r\n");
				for (String h : m.split("\r\n"))
					if (h.startsWith("Via:") || h.startsWith("From:") || h.startsWith("Call-ID:") || h.startsWith("CSeq:"))
						r.append(h).append("\r\n");
					else if (h.startsWith("To:"))
						r.append(h).append(h.contains(";tag=") ? "" : ";tag=rec" + System.nanoTime()).append("\r\n");
				String body = method.equals("INVITE") ? sdp("application " + _rtspPort + " rtsp rec") : "";
				r.append("Contact: <sip:iprecorder@").append(_ip).append(':').append(_sip.getLocalPort()).append(">\r\n");
				r.append(body.isEmpty() ? "" : "Content-Type: application/sdp\r\n").append("Content-Length: ").append(body.length()).append("\r\n\r\n").append(body);
				byte[] o = r.toString().getBytes(StandardCharsets.ISO_8859_1);
				_sip.send(new DatagramPacket(o, o.length, p.getSocketAddress()));
			} catch (Exception e) {
			}
		}
	}

	private void rtp() {
		byte[] b = new byte[2048];
		while (!_rtp.isClosed()) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			try {
				_rtp.receive(p);
				OutputStream o = _rec;
				if (o != null && p.getLength() > 12 && (b[1] & 0x7f) == 8)
					o.write(b, 12, p.getLength() - 12);
			} catch (IOException e) {
			}
		}
	}

	private void rtsp(Socket s) {
		try (Socket c = s) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = c.getOutputStream();
			InetSocketAddress phone = null;
			for (String line; (line = in.readLine()) != null; ) {
				if (line.isEmpty())
					continue;
				String method = line.substring(0, line.indexOf(' '));
				Map<String, String> h = new HashMap<String, String>();
				for (String l; (l = in.readLine()) != null && !l.isEmpty(); )
					h.put(l.substring(0, l.indexOf(':')), l.substring(l.indexOf(':') + 1).trim());
				char[] body = new char[Integer.parseInt(h.getOrDefault("Content-Length", "0"))];
				for (int n = 0, k = 0; n < body.length && k >= 0; n += k)
					k = in.read(body, n, body.length - n);
				String b = new String(body);
				log.add(method);
				String code = "200 OK", more = "", content = "";
				switch (method) {
				case "ANNOUNCE":
				case "DESCRIBE":
					phone = new InetSocketAddress(field(b, "c=IN IP4 ([^\\r\\n]+)"), Integer.parseInt(field(b, "m=audio (\\d+)")));
					content = sdp("audio " + _rtp.getLocalPort() + " RTP/AVP 8\r\na=rtpmap:8 PCMA/8000");
					more = "Content-Type: application/sdp\r\n";
					break;
				case "SETUP":
					more = "Session: " + Long.toHexString(System.nanoTime()) + "\r\n";
					break;
				case "RECORD":
					stop();
					_rec = new FileOutputStream(recording(b), true); // a RECORD after a PAUSE goes on with the file
					break;
				case "PLAY":
					stop();
					File f = recording(b);
					if (f.exists())
						play(f, phone);
					else
						code = "404 Not Found";
					break;
				case "PAUSE":
				case "TEARDOWN":
					stop();
					break;
				default:
					code = "405 Method Not Allowed";
				}
				out.write(("RTSP/1.0 " + code + "\r\nCSeq: " + h.get("CSeq") + "\r\n" + more + "Content-Length: " + content.length() + "\r\n\r\n" + content)
						.getBytes(StandardCharsets.ISO_8859_1));
				if (method.equals("TEARDOWN"))
					break;
			}
		} catch (Exception e) {
			System.out.println("iprecorder: " + e);
		}
	}

	private static String field(String s, String re) {
		Matcher m = Pattern.compile(re).matcher(s);
		return m.find() ? m.group(1) : "";
	}

	private File recording(String crd) {
		return new File(_dir, field(crd, "\"CallingNr\">([^<]*)") + "_" + field(crd, "\"CalledNr\">([^<]*)") + "_"
				+ field(crd, "\"SetupTime\">([^<]*)").replace(".", "") + "_" + field(crd, "\"Storage\">([^<]*)") + ".pcma");
	}

	private void play(File f, InetSocketAddress to) throws IOException {
		byte[] a = Files.readAllBytes(f.toPath());
		Thread t = new Thread(() -> {
			byte[] pkt = new byte[172];
			pkt[0] = (byte) 0x80;
			pkt[1] = 8;
			for (int i = 0; i + 160 <= a.length && _player == Thread.currentThread(); i += 160) {
				int n = i / 160;
				pkt[2] = (byte) (n >> 8);
				pkt[3] = (byte) n;
				pkt[4] = (byte) (i >> 24);
				pkt[5] = (byte) (i >> 16);
				pkt[6] = (byte) (i >> 8);
				pkt[7] = (byte) i;
				pkt[11] = 1;
				System.arraycopy(a, i, pkt, 12, 160);
				try {
					_rtp.send(new DatagramPacket(pkt, pkt.length, to));
					Thread.sleep(20);
				} catch (Exception e) {
					return;
				}
			}
		});
		_player = t;
		t.start();
	}

	private void stop() throws IOException {
		_player = null;
		OutputStream o = _rec;
		_rec = null;
		if (o != null)
			o.close();
	}
}
