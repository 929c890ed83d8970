/*
 * A stand-in for a SHOUTcast v1/v2 source server, for trying Broadcast Studio's SHOUTcast modes
 * on this machine. It speaks only what the app sends and reads, on one port:
 *  - the source handshake: a password line ("password", or "password:#sid" for a v2 stream id);
 *    "OK2" and a blank line when it matches, "invalid password" and a close when not; then the
 *    icy-* header lines up to a blank line, then audio bytes, which it counts and passes on;
 *  - GET /7.html: "<body>listeners,status,peak,max,unique,bitrate,title</body>";
 *  - GET /admin.cgi?pass=...&mode=updinfo&song=...: records the title (printed, and shown last in
 *    /7.html);
 *  - any other GET: a listener, which gets the audio and counts in /7.html.
 * Run (Java 17, no build):  java stubs/shoutcast/ShoutcastStandIn.java <port> <password>
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShoutcastStandIn {
    static String password;
    static volatile String title = "";
    static volatile String bitrate = "0";
    static volatile int sources = 0;
    static volatile int peak = 0;
    static final List<OutputStream> listeners = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8000");
        password = args.length > 1 ? args[1] : "hackme";
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("SHOUTcast stand-in on 127.0.0.1:" + port);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> {
                try (s) { handle(s); } catch (IOException e) { /* client went away */ }
            }).start();
        }
    }

    static void handle(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        String first = readLine(in);
        if (first == null) return;
        if (first.startsWith("GET ")) { http(first.split(" ")[1], in, out); return; }

        // Source handshake: v2 sends "password:#sid", v1 the bare password.
        String pass = first, sid = "1";
        int i = first.lastIndexOf(":#");
        if (i >= 0) { pass = first.substring(0, i); sid = first.substring(i + 2); }
        if (!pass.equals(password)) {
            System.out.println("source refused (wrong password)");
            out.write("invalid password\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return;
        }
        out.write("OK2\r\nicy-caps:11\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        String h;
        while ((h = readLine(in)) != null && !h.isEmpty()) {
            System.out.println("source sid " + sid + " " + h);
            if (h.toLowerCase().startsWith("icy-br:")) bitrate = h.substring(7).trim();
        }
        sources++;
        System.out.println("source sid " + sid + " on air");
        long total = 0, shown = 0;
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                for (OutputStream l : listeners) {
                    try { l.write(buf, 0, n); } catch (IOException e) { listeners.remove(l); }
                }
                if (total - shown >= 64 * 1024) { shown = total; System.out.println("audio bytes " + total); }
            }
        } finally {
            sources--;
            System.out.println("source sid " + sid + " off air, audio bytes " + total);
        }
    }

    static void http(String target, InputStream in, OutputStream out) throws IOException {
        String h;
        while ((h = readLine(in)) != null && !h.isEmpty()) { /* request headers */ }
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        if (path.equals("/7.html")) {
            int n = listeners.size();
            reply(out, "200 OK", "<html><body>" + n + "," + (sources > 0 ? 1 : 0) + "," + peak
                + ",100," + n + "," + bitrate + "," + title + "</body></html>");
        } else if (path.equals("/admin.cgi")) {
            String pass = param(query, "pass"), mode = param(query, "mode"), song = param(query, "song");
            if (!password.equals(pass)) { reply(out, "401 Unauthorized", "Invalid password"); return; }
            if ("updinfo".equals(mode) && song != null) {
                title = song;
                System.out.println("title: " + song);
            }
            reply(out, "200 OK", "<html><body>Updated</body></html>");
        } else {
            out.write(("HTTP/1.0 200 OK\r\ncontent-type: audio/mpeg\r\nicy-br: " + bitrate + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            listeners.add(out);
            peak = Math.max(peak, listeners.size());
            try { while (in.read() >= 0) { } } finally { listeners.remove(out); }
        }
    }

    static void reply(OutputStream out, String status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html\r\nContent-Length: " + b.length
            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(b);
        out.flush();
    }

    static String param(String query, String name) {
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(name)) {
                return URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** One line without its CR/LF, read byte by byte so the audio after it stays in the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') b.write(c);
        if (c < 0 && b.size() == 0) return null;
        return b.toString(StandardCharsets.UTF_8);
    }
}
