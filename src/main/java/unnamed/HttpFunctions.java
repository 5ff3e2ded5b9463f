/*
 * Implements the HTTP built-ins, choosing the operation by the offset that Builtins gave each name
 * and evaluating arguments from the call's list. Every request helper but unpackArchive reads a
 * URL and trailing name/value pairs, turns those pairs into a header table with buildHeaders, and
 * sets the application busy flag through markBusyIfUncached for uncached http and https URLs. It
 * then runs the request through HttpClient. Bodies from get and post requests become Lisp values
 * in readResponse according to their MIME type. IOExceptions from every path reach one catch in
 * apply and are wrapped by ErrorValue.wrap.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class HttpFunctions extends BuiltinBase {
    /**
     * Ordinary arguments are evaluated in env, while dynEnv is used for the http-header place, for
     * loading responses and for progress callbacks.
     */
    protected final Datum apply(FunctionRef fun, Pair args, Environment env, Environment dynEnv) {
        try {
        switch (fun.offset) {
        case 0: {
            String base = BuiltinBase.asString(BuiltinBase.evaluateArg(args, env)).value;
            Pair rest = args.getCdr();
            PropertyTable params = new PropertyTable((byte) 0);
            while (rest != Datum.NIL) {
                String name = BuiltinBase.asSymbol(BuiltinBase.evaluateArg(rest, env)).getName();
                rest = rest.getCdr();
                Datum value = BuiltinBase.evaluateArg(rest, env);
                rest = rest.getCdr();
                // A NIL value drops the name from the query entirely, rather than adding it with
                // an empty value.
                if (value == Datum.NIL) continue;
                // List values are joined with commas: string elements add their raw text, and
                // other elements add their toString form.
                if (value instanceof Pair) {
                    StringBuffer sbuf = new StringBuffer();
                    Pair list = BuiltinBase.asList(value);
                    while (list != Datum.NIL) {
                        if (list.getCar() instanceof LispString) {
                            sbuf.append(((LispString)list.getCar()).value);
                        } else {
                            sbuf.append(list.getCar().toString());
                        }
                        if (list.getCdr() != Datum.NIL) {
                            sbuf.append(",");
                        }
                        list = list.getCdr();
                    }
                    params.put(name, sbuf.toString());
                    continue;
                }
                if (value instanceof LispString) {
                    params.put(name, ((LispString)value).value);
                    continue;
                }
                params.put(name, value.toString());
            }
            if (!ResourceLoader.isUrl(base)) {
                base = "file:///" + base;
            }
            String url = HttpClient.addQuery(base, params).toString();
            if (url.startsWith("file:///")) {
                url = url.substring(8);
            }
            return new LispString(url);
        }
        // Offset 9 (download-size) reports HttpClient's received count, and offset 8 (upload-size)
        // its sent count.
        case 9: {
            return new IntValue(HttpClient.getReceivedCount());
        }
        case 8: {
            return new IntValue(HttpClient.getSentCount());
        }
        case 5: {
            return HttpFunctions.getFile(args, env);
        }
        case 6: {
            return HttpFunctions.getString(args, env);
        }
        case 2: {
            return HttpFunctions.postForm(args, env, dynEnv);
        }
        case 3: {
            return HttpFunctions.postString(args, env, dynEnv);
        }
        case 1: {
            return HttpFunctions.postFile(args, env, dynEnv);
        }
        case 4: {
            return HttpFunctions.httpGet(args, env, dynEnv);
        }
        case 7: {
            return HttpFunctions.unpackArchive(args, env, dynEnv);
        }
        case 11: {
            return HttpFunctions.flushCache();
        }
        case 10: {
            return new IntValue(HttpCache.cacheSize());
        }
        case 12: {
            // Setf form of http-header: the header name comes from the car of the list that
            // evaluateHead returns, evaluated in dynEnv, and it must be a keyword.
            String name = BuiltinBase.asKeyword(BuiltinBase.asList(BuiltinBase.evaluateHead(args)).getCar().evaluate(dynEnv)).getName();
            Datum value = BuiltinBase.evaluateArg(args.getCdr(), dynEnv);
            String headerValue = null;
            // NIL gives a null header value, and a non-string value is sent as its toString text.
            // The evaluated value itself is returned as the setf result.
            if (value instanceof LispString) {
                headerValue = ((LispString)value).value;
            } else if (value != Datum.NIL) {
                headerValue = value.toString();
            }
            HttpClient.setDefaultHeader(name, headerValue);
            return value;
        }
        default: {
            throw BuiltinBase.undefinedFunction(fun);
        }
        }
        }
        catch (IOException ex) {
            // Also catches IOExceptions that readResponse rethrows without declaring them, such as
            // its unsupported-type error, because catch matches by runtime type.
            throw ErrorValue.wrap(ex);
        }
    }

    /**
     * Each request helper below follows the same cleanup rule. The connection is closed if it
     * opened, and close errors are ignored. The busy flag is cleared only when markBusyIfUncached
     * set it. Errors raised before the try leave nothing to undo.
     */
    private static Datum postFile(Pair args, Environment env, Environment dynEnv) throws IOException {
        boolean busyFlag = false;
        Connection conn = null;
        String url = BuiltinBase.asString(BuiltinBase.evaluateArg(args, env)).value;
        args = args.getCdr();
        String fileName = BuiltinBase.asString(BuiltinBase.evaluateArg(args, env)).value;
        args = args.getCdr();
        PropertyTable headers = HttpFunctions.buildHeaders(args, env);
        // content-type is removed from the header table and passed to execute as a separate
        // argument. It is null when not given.
        String contentType = (String)headers.remove("content-type");
        busyFlag = HttpFunctions.markBusyIfUncached(url);
        try {
            // The file is opened inside the try, so a failure to open it still clears a busy flag
            // that was set.
            InputStream is = ResourceLoader.openInput(fileName);
            conn = HttpClient.execute(headers, new ParsedUrl(url), is, contentType);
            return HttpFunctions.readResponse((HttpConnection)conn, dynEnv);
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex) {}
            }
            if (busyFlag) {
                App.setBusy(false);
            }
        }
    }

    private static Datum postForm(Pair args, Environment env, Environment dynEnv) throws IOException {
        boolean busyFlag = false;
        Connection conn = null;
        String url = BuiltinBase.asString(BuiltinBase.evaluateArg(args, env)).value;
        args = args.getCdr();
        // The second argument is evaluated once to a list. buildHeaders reads that list's elements
        // in pairs as form field names and values, with a null environment. The call arguments
        // after it become the request headers.
        Pair pairs = BuiltinBase.asList(BuiltinBase.evaluateArg(args, env));
        PropertyTable params = HttpFunctions.buildHeaders(pairs, null);
        args = args.getCdr();
        PropertyTable headers = HttpFunctions.buildHeaders(args, env);
        busyFlag = HttpFunctions.markBusyIfUncached(url);
        try {
            conn = HttpClient.postForm(headers, url, params);
            return HttpFunctions.readResponse((HttpConnection)conn, dynEnv);
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex) {}
            }
            if (busyFlag) {
                App.setBusy(false);
            }
        }
    }

    private static Datum postString(Pair args, Environment env, Environment dynEnv) throws IOException {
        boolean busyFlag = false;
        Connection conn = null;
        String url = BuiltinBase.asString(BuiltinBase.evaluateArg(args, env)).value;
        String content = BuiltinBase.asString(BuiltinBase.evaluateArg(args = args.getCdr(), env)).value;
        args = args.getCdr();
        PropertyTable headers = HttpFunctions.buildHeaders(args, env);
        // content-type and charset are removed from the headers and passed to post as their own
        // arguments; each is null when absent.
        String type = (String)headers.remove("content-type");
        String charset = (String)headers.remove("charset");
        busyFlag = HttpFunctions.markBusyIfUncached(url);
        try {
            conn = HttpClient.post(headers, url, content, type, charset);
            return HttpFunctions.readResponse((HttpConnection)conn, dynEnv);
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex) {}
            }
            if (busyFlag) {
                App.setBusy(false);
            }
        }
    }

    private static Datum httpGet(Pair args, Environment env, Environment dynEnv) throws IOException {
        boolean busyFlag = false;
        Connection conn = null;
        String url = BuiltinBase.asString(BuiltinBase.evaluateArg(args, env)).value;
        PropertyTable headers = HttpFunctions.buildHeaders(args.getCdr(), env);
        busyFlag = HttpFunctions.markBusyIfUncached(url);
        try {
            conn = HttpClient.get(headers, url);
            return HttpFunctions.readResponse((HttpConnection)conn, dynEnv);
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex) {}
            }
            if (busyFlag) {
                App.setBusy(false);
            }
        }
    }

    private static Datum getFile(Pair args, Environment env) throws IOException {
        boolean busyFlag = false;
        Connection conn = null;
        String url = BuiltinBase.asString(BuiltinBase.evaluateArg(args, env)).value;
        args = args.getCdr();
        String fileName = BuiltinBase.asString(BuiltinBase.evaluateArg(args, env)).value;
        args = args.getCdr();
        PropertyTable headers = HttpFunctions.buildHeaders(args, env);
        busyFlag = HttpFunctions.markBusyIfUncached(url);
        try {
            conn = HttpClient.get(headers, url);
            // The whole body is streamed into the file from openOutput(fileName, false), and NIL
            // is returned instead of the content.
            InputStream is = ((InputConnection)conn).openInputStream();
            App.copy(is, ResourceLoader.openOutput(fileName, false));
            return Datum.NIL;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex) {}
            }
            if (busyFlag) {
                App.setBusy(false);
            }
        }
    }

    private static Datum getString(Pair args, Environment env) throws IOException {
        Connection conn;
        HttpConnection hc;
        boolean busyFlag = false;
        conn = null;
        String url = BuiltinBase.asString(BuiltinBase.evaluateArg(args, env)).value;
        PropertyTable headers = HttpFunctions.buildHeaders(args.getCdr(), env);
        busyFlag = HttpFunctions.markBusyIfUncached(url);
        try {
            // ISO-8859-1 is used only when the response has no content type; otherwise the charset
            // comes from parsing that header.
            String charset = "ISO-8859-1";
            hc = HttpClient.get(headers, url);
            // conn is assigned right after the request, so the finally block closes the connection
            // even if decoding the body fails.
            conn = hc;
            String contentType = hc.getType();
            if (contentType != null) {
                charset = new ContentType(contentType).getCharset();
            }
            InputStream is = ((InputConnection)conn).openInputStream();
            ExposedByteArrayStream bout = new ExposedByteArrayStream((byte) 0);
            App.copy(is, bout);
            // Only the first bout.size() bytes of the buffer are decoded, so spare capacity in the
            // buffer never reaches the string.
            return new LispString(new String(bout.getBuffer(), 0, bout.size(), charset));
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex) {}
            }
            if (busyFlag) {
                App.setBusy(false);
            }
        }
    }

    private static Datum flushCache() {
        try {
            // Unlike the request helpers, this sets the busy flag unconditionally and clears it in
            // finally even when the flush throws.
            App.setBusy(true);
            HttpCache.flush();
        }
        finally {
            App.setBusy(false);
        }
        return Datum.NIL;
    }

    private static Datum unpackArchive(Pair args, Environment env, Environment dynEnv) throws IOException {
        HttpConnection hc = null;
        String url = BuiltinBase.asString(BuiltinBase.evaluateArg(args, env)).value;
        args = args.getCdr();
        String dirName = BuiltinBase.asString(BuiltinBase.evaluateArg(args, env)).value;
        args = args.getCdr();
        Datum observer = BuiltinBase.evaluateArg(args, env);
        args = args.getCdr();
        PropertyTable headers = HttpFunctions.buildHeaders(args, env);
        ProgressCallback callback = null;
        // A non-NIL observer is turned into a function in dynEnv and wrapped as a
        // ProgressCallback; with NIL, extract gets a null callback.
        if (observer != Datum.NIL) {
            callback = new ProgressCallback(BuiltinBase.toFunction(observer, dynEnv), dynEnv);
        }
        // The request is made before the try, so a failing get leaves no connection to close. This
        // helper never touches the busy flag.
        hc = HttpClient.get(headers, url);
        try {
            // HttpConnection.getLength returns -1 when the length is unknown, and that value goes
            // to extract unchanged.
            int length = (int)hc.getLength();
            WarExtractor unpacker = new WarExtractor();
            InputStream is = hc.openInputStream();
            unpacker.extract(is, length, dirName, callback);
            return Datum.NIL;
        }
        finally {
            try {
                hc.close();
            }
            catch (Exception exc) {}
        }
    }

    private static boolean markBusyIfUncached(String url) {
        if ((url.startsWith("http://") || url.startsWith("https://")) && !HttpCache.isCached(new ParsedUrl(url))) {
            App.setBusy(true);
            return true;
        }
        return false;
    }

    private static Datum readResponse(HttpConnection conn, Environment dynEnv) {
        try {
        // Only an explicit zero length gives NIL; an unknown length of -1 still goes on to read
        // the body.
        if (conn.getLength() == 0L) {
            return Datum.NIL;
        }
        String mimeType = conn.getType();
        String charset = "ISO-8859-1";
        if (mimeType != null) {
            ContentType contentType = new ContentType(mimeType);
            mimeType = contentType.getMimeType();
            charset = contentType.getCharset();
        }
        // Accepted types are text/plain, form-urlencoded and any type ending in /xml. A missing
        // type or any other type falls through to the IOException below.
        if ("text/plain".equals(mimeType) || "application/x-www-form-urlencoded".equals(mimeType) || mimeType != null && mimeType.endsWith("/xml")) {
            InputStream is = conn.openInputStream();
            // Any type ending in /xml, such as text/xml, is loaded by the handler registered for
            // application/xml, and the stream is closed after loading even on failure.
            if (mimeType.endsWith("/xml")) {
                ExternalFormat handler = FileLoadPrimitive.lookup("application/xml");
                try {
                    return handler.loadResource("application/xml", is, dynEnv, false);
                }
                finally {
                    try {
                        is.close();
                    }
                    catch (Exception exc) {
                    }
                }
            }
            ExposedByteArrayStream bout = new ExposedByteArrayStream((byte) 0);
            App.copy(is, bout);
            String content = new String(bout.getBuffer(), 0, bout.size(), charset);
            if ("application/x-www-form-urlencoded".equals(mimeType)) {
                PropertyTable pairs = HttpClient.parseQuery(content);
                // The builder starts as (NIL), and each pair pushes a keyword then its value. For
                // a=1 it becomes ("1" :a NIL), reversal gives (NIL :a "1"), and getCdr drops the
                // NIL to return (:a "1"). Pair order follows the key enumeration of the table.
                Cons builder = new Cons(Datum.NIL);
                Enumeration names = pairs.keys();
                while (names.hasMoreElements()) {
                    String name = (String)names.nextElement();
                    String value = pairs.getProperty(name);
                    builder.addFirst(Names.intern(":" + name));
                    builder.addFirst(new LispString(value));
                }
                return ((Pair)builder.reverse()).getCdr();
            }
            return new LispString(content);
        }
        throw new IOException("Unsupported type: " + mimeType);
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Reads args in pairs: first an evaluated symbol whose name becomes the key, then an evaluated
     * value stored as raw text for strings and as toString otherwise. For example, 'accept
     * "text/plain" stores accept mapped to text/plain.
     */
    private static final PropertyTable buildHeaders(Pair args, Environment env) {
        PropertyTable headers = new PropertyTable((byte) 0);
        while (args != Datum.NIL) {
            String key = BuiltinBase.asSymbol(BuiltinBase.evaluateArg(args, env)).getName();
            args = args.getCdr();
            Datum value = BuiltinBase.evaluateArg(args, env);
            args = args.getCdr();
            headers.put(key, value instanceof LispString ? ((LispString)value).value : value.toString());
        }
        return headers;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original exception, checked or not,
        // propagates unchanged. Callers write throw rethrow(...) so the compiler sees the branch
        // end.
        throw (T) thrown;
    }

}
