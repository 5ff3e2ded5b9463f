// Stand-in for the product's own servers, which cannot be had here: the stats collector, the
// advert service, and the plain file server that hands out suite descriptors and archives and
// takes install notifications. It runs on 127.0.0.1 only.
//   GET  /path?ad=ID  answers the advert reply kept in FOLDER/ads/ID.xml
//   GET  /path        answers the file FOLDER/path
//   POST /path        records the body (kept in memory and appended to FOLDER/posts.log), answers 200
// Start: java -cp target/classes standin.LocalServer PORT FOLDER
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Vector;

public class LocalServer implements HttpHandler {
    private final File folder;
    private final HttpServer server;
    /** Each POST as "path body". */
    public final Vector posts = new Vector();

    public LocalServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String query = x.getRequestURI().getRawQuery();
        byte[] body = read(x.getRequestBody());
        if ("POST".equals(x.getRequestMethod())) {
            String line = path + " " + new String(body, "UTF-8");
            synchronized (posts) {
                posts.addElement(line);
                posts.notifyAll();
            }
            OutputStream log = new FileOutputStream(new File(folder, "posts.log"), true);
            log.write((line + "\n").getBytes("UTF-8"));
            log.close();
            reply(x, 200, "text/plain", "OK".getBytes("UTF-8"));
            return;
        }
        File file = new File(folder, path);
        if (query != null && query.startsWith("ad=")) {
            String id = query.substring(3);
            int amp = id.indexOf('&');
            file = new File(new File(folder, "ads"), (amp < 0 ? id : id.substring(0, amp)) + ".xml");
            x.getResponseHeaders().add("Expires", "Thu, 01 Jan 2037 00:00:00 GMT");
        }
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
            reply(x, 404, "text/plain", "Not found".getBytes("UTF-8"));
            return;
        }
        reply(x, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
    }

    private static String type(String name) {
        if (name.endsWith(".wad")) return "text/vnd.mr.widget.app-descriptor";
        if (name.endsWith(".xml")) return "text/xml";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".tar") || name.endsWith(".war")) return "application/x-tar";
        return "text/plain";
    }

    private static void reply(HttpExchange x, int status, String type, byte[] data) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, data.length);
        OutputStream out = x.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        LocalServer s = new LocalServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("LocalServer on 127.0.0.1:" + s.getPort() + " serving " + args[1]);
    }
}
