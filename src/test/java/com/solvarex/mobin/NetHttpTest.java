package com.solvarex.mobin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.App;
import unnamed.ScriptEngine;
import unnamed.ScriptAttribute;

/** J18, J19: the HTTP builtins, the cache and cookies, against a server of the test's own on 127.0.0.1. */
class NetHttpTest {
    private static HttpServer server;
    /**
     * Written by the server's handler thread and read by the tests, so a concurrent map is used.
     */
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();

    @BeforeAll
    static void serve() throws Exception {
        Harness.start();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", NetHttpTest::answer);
        server.start();
        // Every later request URL is built from this base.
        Harness.eval("(defvar base \"" + base() + "\")");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Picks the status, content type and body by path alone. n counts this request too, so the
     * first /exp reply is "exp 1" and the next one that reaches the server is "exp 2".
     */
    private static void answer(HttpExchange x) throws java.io.IOException {
        String p = x.getRequestURI().getPath();
        int n = hits.merge(p, 1, Integer::sum);
        String type = "text/plain", body = "";
        int code = 200;
        byte[] data = null;
        switch (p) {
        case "/text": body = "hello"; break;
        case "/form": type = "application/x-www-form-urlencoded"; body = "a=1&b=two+words"; break;
        case "/x.xml": type = "text/xml"; body = "<item name=\"x\">hi</item>"; break;
        // The three redirect paths differ only in status (302, 303, 307); each sends a Location
        // and an empty body.
        case "/redir": code = 302; x.getResponseHeaders().add("Location", "/text"); break;
        case "/redir-post": code = 303; x.getResponseHeaders().add("Location", "/echo"); break;
        case "/redir-307": code = 307; x.getResponseHeaders().add("Location", "/echo"); break;
        case "/gz":
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Closing the gzip stream writes its trailer before the bytes are taken.
            try (GZIPOutputStream z = new GZIPOutputStream(b)) { z.write("unzipped".getBytes()); }
            data = b.toByteArray();
            x.getResponseHeaders().add("Content-Encoding", "gzip");
            break;
        case "/echo":
            // Reports the method, the Content-Type and X-Test headers and the request body; a
            // missing header prints as null.
            body = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type") + " "
                    + x.getRequestHeaders().getFirst("X-Test") + " " + read(x.getRequestBody());
            break;
        case "/exp": body = "exp " + n; x.getResponseHeaders().add("Expires", "Thu, 01 Jan 2037 00:00:00 GMT"); break;
        case "/old":
            // Stale from the start; a revalidation gets a 304 with a new Expires.
            boolean valid = x.getRequestHeaders().getFirst("If-Modified-Since") != null;
            code = valid ? 304 : 200;
            body = valid ? "" : "old " + n;
            x.getResponseHeaders().add("Expires", valid ? "Thu, 01 Jan 2037 00:00:00 GMT" : "Sat, 01 Jan 2000 00:00:00 GMT");
            x.getResponseHeaders().add("Last-Modified", "Sat, 01 Jan 2000 00:00:00 GMT");
            break;
        case "/etag":
            // Stale from the start; a revalidation with the stored entity tag gets a 304.
            boolean same = "\"v1\"".equals(x.getRequestHeaders().getFirst("If-None-Match"));
            code = same ? 304 : 200;
            body = same ? "" : "etag " + n;
            x.getResponseHeaders().add("Expires", same ? "Thu, 01 Jan 2037 00:00:00 GMT" : "Sat, 01 Jan 2000 00:00:00 GMT");
            x.getResponseHeaders().add("ETag", "\"v1\"");
            break;
        case "/setcookie": x.getResponseHeaders().add("Set-Cookie", "sid=abc; expires=Thu, 01-Jan-2037 00:00:00 GMT; path=/"); break;
        case "/dir/set": x.getResponseHeaders().add("Set-Cookie", "dp=1"); break;
        case "/badmonth": x.getResponseHeaders().add("Set-Cookie", "bm=1; expires=Thu, 01-Foo-2037 00:00:00 GMT; path=/"); break;
        case "/suffix": x.getResponseHeaders().add("Set-Cookie", "ps=1; domain=.co.uk; path=/"); break;
        case "/site": x.getResponseHeaders().add("Set-Cookie", "ok=1; domain=.example.co.uk; path=/"); break;
        case "/cookie": case "/dir/cookie": body = "cookie " + x.getRequestHeaders().getFirst("Cookie"); break;
        // Unknown paths get 404 and /500 gets 500, both with an empty body.
        default: code = p.equals("/500") ? 500 : 404;
        }
        if (data == null) data = body.getBytes("UTF-8");
        x.getResponseHeaders().add("Content-Type", type);
        // For redirects and 304, -1 announces no body; their body is empty, so the write below
        // sends nothing.
        x.sendResponseHeaders(code, code == 304 || code / 100 == 3 ? -1 : data.length);
        OutputStream out = x.getResponseBody();
        out.write(data);
        out.close();
    }

    private static String read(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads one byte at a time until the end of the stream.
        for (int c; (c = in.read()) != -1;) b.write(c);
        return b.toString("UTF-8");
    }

    private static Object get(String path) throws Exception {
        return Harness.eval("(http-get (concatenate base \"" + path + "\"))");
    }

    /** J18: make-url, http-get of text, form data and XML, http-get-string, http-get-file, the posts, a header, the counters. */
    @Test
    void getsPostsAndHeaders() throws Exception {
        // 'z nil is left out, the list is joined with a comma encoded as %2C, and a space becomes
        // +.
        assertEquals("http://h/p?l=x%2C2&q=a+b&n=3", Harness.eval("(make-url \"http://h/p\" 'q \"a b\" 'n 3 'l (list \"x\" 2) 'z nil)"));
        int up = (Integer) Harness.eval("(upload-size)"), down = (Integer) Harness.eval("(download-size)");
        assertEquals("hello", get("/text"));
        // A form-encoded reply becomes a plist, with + decoded back to a space. An XML reply
        // becomes a list of tag, attribute plist and content.
        assertEquals("(:b \"two words\" :a \"1\")", get("/form").toString());
        assertEquals("(:item (:name \"x\") \"hi\")", get("/x.xml").toString());
        assertEquals("a=1&b=two+words", Harness.eval("(http-get-string (concatenate base \"/form\"))"));
        Harness.eval("(http-get-file (concatenate base \"/text\") \"/share/got.txt\")");
        // The file post keeps the given content type as it is; the form and string posts add ";
        // charset=UTF-8".
        assertEquals("POST text/plain null hello", Harness.eval("(http-post-file (concatenate base \"/echo\") \"/share/got.txt\" 'content-type \"text/plain\")"));
        assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 null b=x+y&a=1",
                Harness.eval("(http-post-form (concatenate base \"/echo\") (list 'a \"1\" 'b \"x y\"))"));
        assertEquals("POST text/x-mine; charset=UTF-8 null body", Harness.eval("(http-post-string (concatenate base \"/echo\") \"body\" 'content-type \"text/x-mine\")"));
        try {
            Harness.eval("(setf (http-header :x-test) \"hv\")");
            // The trailing space is the empty GET body. The header is cleared in finally so later
            // requests do not send it.
            assertEquals("GET null hv ", get("/echo"));
        } finally {
            Harness.eval("(setf (http-header :x-test) nil)");
        }
        assertEquals("GET null null ", get("/echo"));
        // The upload and download counters must each grow by more than 100 bytes over the requests
        // above.
        assertTrue((Integer) Harness.eval("(upload-size)") > up + 100);
        assertTrue((Integer) Harness.eval("(download-size)") > down + 100);
    }

    /** J18 rules: a redirect followed, a gzip reply decoded, 404 and 500 as http-error with their code. */
    @Test
    void redirectGzipAndStatusErrors() throws Exception {
        assertEquals("hello", Harness.eval("(http-get-string (concatenate base \"/redir\"))"));
        assertEquals("unzipped", get("/gz"));
        String post = "(handler-case (http-post-string (concatenate base \"/%s\") \"body\") (http-error (e) (http-error-code e)))";
        // The echo shows a GET with no body, so the 303 after the POST was refetched with GET.
        assertEquals("GET null null ", Harness.eval(String.format(post, "redir-post")), "a 303 after a POST is fetched with GET");
        // A 307 is not followed; it surfaces as an http-error whose code is 307.
        assertEquals(307, Harness.eval(String.format(post, "redir-307")), "a 307 would need the body again");
        String handle = "(handler-case (http-get (concatenate base \"/%s\")) (http-error (e) (http-error-code e)))";
        assertEquals(404, Harness.eval(String.format(handle, "404")));
        assertEquals(500, Harness.eval(String.format(handle, "500")));
    }

    /** J18: with MSG_HTTP_INFORMATION set, OK lets the request through and is remembered; Cancel refuses, for the run. */
    @Test
    void internetPermissionPrompt() throws Exception {
        File home = new File("target/mehome-prompt").getAbsoluteFile();
        Harness.deleteTree(home);
        File folder = new File(home, ".microemulator/filesystem/c/Mobin");
        // Only a child home whose deployment folder holds MSG_HTTP_INFORMATION gets the prompt.
        Harness.write(new File(folder, "config.properties"), "MSG_HTTP_INFORMATION_en=Allow Internet?\n".getBytes("UTF-8"));
        String get = "(handler-case (http-get \"" + base() + "/text\") (error (e) (condition-message e)))";
        // OK answers the one prompt, and both gets succeed; the second get is not prompted again.
        assertEquals(Arrays.asList("prompt", "hello", "hello"), child(home, true, "OK", get, get));
        assertTrue(new File(folder, "var/permissions.txt").isFile());
        // The choice is saved in var/permissions.txt, so a new run asks nothing.
        assertEquals(Arrays.asList("hello"), child(home, true, get), "remembered in the next run");
        new File(folder, "var/permissions.txt").delete();
        String denied = "Internet access denied by user";
        // After the file is deleted, Cancel refuses the first get and the second get is refused
        // without a prompt.
        assertEquals(Arrays.asList("prompt", denied, denied), child(home, true, "Cancel", get, get));
    }

    private static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Starts the MIDlet again in a JVM of its own, with its own emulator home, and with or without
     * the deployment folder; returns what Child prints.
     */
    static List<String> child(File home, boolean folder, String... scripts) throws Exception {
        // The child JVM uses this JVM's java binary and class path, with user.home pointed at the
        // given home so that it gets its own emulator files.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Duser.home=" + home));
        // Setting fileconn.dir.private is what gives the child a deployment folder; without it,
        // files go to the record store.
        if (folder) cmd.add("-Dfileconn.dir.private=file:///c/");
        cmd.add(Child.class.getName());
        cmd.addAll(Arrays.asList(scripts));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> out = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        for (String line; (line = r.readLine()) != null;)
            if (line.startsWith("=> ")) out.add(line.substring(3));
        // Fails if the child has not exited within 60 s.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    /** The second run: evaluates each script as Harness.eval does; OK or Cancel answers the next prompt. */
    static final class Child {
        /**
         * Starts the MIDlet with the same emulator options as Harness.relaunch.
         */
        public static void main(String[] args) throws Exception {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", "target/mobin.jad",
                    "com.solvarex.mobin.Main"});
            Main m = (Main) MIDletBridge.getCurrentMIDlet();
            // Waits for up to 400 × 50 ms for the root. Unlike waitForRoot, it does not require
            // the root to be the current Displayable.
            for (int i = 0; i < 400 && m.getRoot() == null; i++) Thread.sleep(50);
            // Cancel is the answer until an argument sets OK; OK and Cancel arguments are not
            // evaluated themselves.
            String answer = "Cancel";
            Object shown = null;
            for (String s : args) {
                if (s.equals("OK") || s.equals("Cancel")) {
                    answer = s;
                    continue;
                }
                // The script runs on its own thread, so this thread stays free to watch for a
                // prompt and answer it.
                FutureTask<Object> task = new FutureTask<>(() -> {
                    App.setThreadLock(true);
                    try {
                        return ScriptEngine.evaluateReader(new StringReader(s), ScriptAttribute.scope);
                    } finally {
                        App.setThreadLock(false);
                    }
                });
                new Thread(task).start();
                while (!task.isDone()) {
                    Displayable d = Display.getDisplay(m).getCurrent();
                    // shown ensures each alert is reported and answered only once.
                    if (d instanceof Alert && d != shown) {
                        System.out.println("=> prompt");
                        shown = d;
                        for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
                            Command c = ((SoftButton) b).getCommand();
                            // What the emulator does when the soft key showing the label is pressed.
                            if (c != null && c.getLabel().equals(answer))
                                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
                        }
                    }
                    Thread.sleep(20);
                }
                // task.get rethrows a failure of the script, which ends the child with no result
                // line.
                System.out.println("=> " + task.get());
            }
            // Exits explicitly, so the parent's waitFor sees the process end.
            System.exit(0);
        }
    }

    /** J19: an Expires reply served from the cache, a 304 refreshing a stale one, the size, the flush. */
    @Test
    void cacheServesRevalidatesAndFlushes() throws Exception {
        // Flushing first removes entries left by earlier tests, so the size and hit counts below
        // start from nothing.
        Harness.eval("(flush-http-cache)");
        assertEquals(0, Harness.eval("(http-cache-size)"));
        assertEquals("exp 1", get("/exp"));
        assertEquals("exp 1", get("/exp"), "second time from the cache");
        // The size equals the 5 bytes of "exp 1", the only entry since the flush.
        assertEquals(5, Harness.eval("(http-cache-size)"));
        assertEquals("old 1", get("/old"));
        assertEquals("old 1", get("/old"), "stale entry refreshed by a 304");
        assertEquals("old 1", get("/old"), "and now fresh");
        // /old is requested twice: the first fetch and one revalidation. The third get is answered
        // from the cache.
        assertEquals(2, hits.get("/old"));
        assertEquals("etag 1", get("/etag"));
        assertEquals("etag 1", get("/etag"), "stale entry refreshed by a 304 on its entity tag");
        assertEquals(2, hits.get("/etag"));
        Harness.eval("(flush-http-cache)");
        assertEquals(0, Harness.eval("(http-cache-size)"));
        // After the flush, /exp reaches the server again, and its count of 2 shows in the reply.
        assertEquals("exp 2", get("/exp"));
    }

    /** J19: a cookie is sent back on the next request, saved, and still sent after a second start. */
    @Test
    void cookiesKeptAcrossRequestsAndStarts() throws Exception {
        get("/setcookie");
        assertEquals("cookie sid=abc", get("/cookie"));
        // Cookies are saved as text in var/cache/cookies.txt under the deployment folder.
        String saved = new String(java.nio.file.Files.readAllBytes(new File(Harness.FOLDER, "var/cache/cookies.txt").toPath()), "ISO-8859-1");
        assertTrue(saved.startsWith("sid=abc; expires="), saved);
        Main m = Harness.start();
        // Stopping and starting the MIDlet in the same JVM means the cookie must come back from
        // the saved file.
        m.destroyApp(true);
        m.startApp();
        Harness.waitForRoot();
        // base is defined again for the restarted MIDlet's scope before it is used.
        Harness.eval("(defvar base \"" + base() + "\")");
        assertEquals("cookie sid=abc", get("/cookie"));
    }

    /** J19: a cookie with no path is sent back to its folder; one with an unknown month or on a public suffix is not kept. */
    @Test
    void cookiePathsDatesAndDomains() throws Exception {
        get("/dir/set");
        // /dir/set sends no path, so the cookie's path defaults to /dir/ and is sent with
        // /dir/cookie.
        assertTrue(get("/dir/cookie").toString().contains("dp=1"), "default path /dir/");
        get("/badmonth");
        assertFalse(get("/cookie").toString().contains("bm=1"), "expires with month Foo");
        // Other host names reach this server as a proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            Harness.eval("(http-get \"http://shop.example.co.uk/suffix\") (http-get \"http://shop.example.co.uk/site\")");
            // The cookie for the public suffix .co.uk was not kept, so other.co.uk gets none; ok=1
            // goes only to hosts under .example.co.uk.
            assertEquals("cookie null", Harness.eval("(http-get \"http://other.co.uk/cookie\")"));
            assertEquals("cookie ok=1", Harness.eval("(http-get \"http://www.example.co.uk/cookie\")"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
