package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

/**
 * Dispatches the HTTP builtins by the offset given at registration in Builtins. Any IOException
 * becomes a Lisp condition.
 */
public final class HttpFunctions extends BuiltinBase {
    protected final Datum apply(FunctionRef fun, Pair args, Environment env, Environment dynEnv) {
	final int ix = fun.offset;
        try {
        switch (ix) {
        case 0: {
            // The make-url builtin. Its first argument is the base, followed by alternating
            // symbol-name and value pairs.
            java.lang.String base = BuiltinBase.asString((Datum)BuiltinBase.evaluateArg(args, (Environment)env)).value;
            Pair cc = args.getCdr();
            PropertyTable params = new PropertyTable((byte) 0);
            while (cc != Datum.NIL) {
                java.lang.String name = BuiltinBase.asSymbol((Datum)BuiltinBase.evaluateArg(cc, (Environment)env)).getName();
                cc = cc.getCdr();
                Datum value = BuiltinBase.evaluateArg(cc, (Environment)env);
                cc = cc.getCdr();
                // A NIL value leaves the parameter out entirely.
                if (value == Datum.NIL) continue;
                // List values are joined with commas. Strings are used raw and other values
                // through toString. For example, ("a" 1) gives "a,1".
                if (value instanceof Pair) {
                    StringBuffer sbuf = new StringBuffer();
                    Pair list = BuiltinBase.asList((Datum)value);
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
                base = new StringBuffer().append("file:///").append(base).toString();
            }
            java.lang.String url = HttpClient.addQuery(base, params).toString();
            if (url.startsWith("file:///")) {
                url = url.substring(8);
            }
            return new LispString(url);
        }
        case 9: {
            return new IntValue(HttpClient.getReceivedCount());
        }
        case 8: {
            return new IntValue(HttpClient.getSentCount());
        }
        case 5: {
            return HttpFunctions.getFile(args, (Environment)env);
        }
        case 6: {
            return HttpFunctions.getString(args, (Environment)env);
        }
        case 2: {
            return HttpFunctions.postForm(args, (Environment)env, (Environment)dynEnv);
        }
        case 3: {
            return HttpFunctions.postString(args, (Environment)env, (Environment)dynEnv);
        }
        case 1: {
            return HttpFunctions.postFile(args, (Environment)env, (Environment)dynEnv);
        }
        case 4: {
            return HttpFunctions.httpGet(args, (Environment)env, (Environment)dynEnv);
        }
        case 7: {
            return HttpFunctions.unpackArchive(args, (Environment)env, (Environment)dynEnv);
        }
        case 11: {
            return HttpFunctions.flushCache();
        }
        case 10: {
            return new IntValue(HttpCache.cacheSize());
        }
        case 12: {
            // The header name is evaluated in the dynamic environment and must be a keyword. A NIL
            // value passes null to setHeader, and the value itself is returned.
            java.lang.String name = BuiltinBase.asKeyword((Datum)BuiltinBase.asList(BuiltinBase.evaluateHead(args)).getCar().evaluate((Environment)dynEnv)).getName();
            Datum value = BuiltinBase.evaluateArg(args.getCdr(), (Environment)dynEnv);
            java.lang.String headerValue = null;
            if (value instanceof LispString) {
                headerValue = ((LispString)value).value;
            } else if (value != Datum.NIL) {
                headerValue = value.toString();
            }
            HttpClient.setDefaultHeader(name, headerValue);
            return value;
        }
        default: {
            throw BuiltinBase.undefinedFunction((FunctionRef)fun);
        }
        }
        }
        catch (IOException ex) {
            throw ErrorValue.wrap(ex);
        }
    }

    /**
     * Each request helper below follows the same cleanup rule. The connection is closed if it
     * opened, and close errors are ignored. The busy flag is cleared only when isHttpUrl set it.
     * Errors raised before the try leave nothing to undo.
     */
    private static Datum postFile(Pair args, Environment env, Environment dynEnv) throws IOException {
        boolean busyFlag = false;
        Connection conn = null;
        java.lang.String url = BuiltinBase.asString((Datum)BuiltinBase.evaluateArg(args, (Environment)env)).value;
        args = args.getCdr();
        java.lang.String fileName = BuiltinBase.asString((Datum)BuiltinBase.evaluateArg(args, (Environment)env)).value;
        args = args.getCdr();
        PropertyTable headers = HttpFunctions.buildHeaders(args, (Environment)env);
        // The content type is taken out of the map so it is not also sent as an ordinary header.
        java.lang.String contentType = (java.lang.String)headers.remove("content-type");
        busyFlag = HttpFunctions.isHttpUrl(url);
        try {
            InputStream is = ResourceLoader.openInput(fileName);
            HttpConnection hc = HttpClient.execute(headers, new ParsedUrl(url), is, contentType);
            conn = hc;
            Datum lispObject = HttpFunctions.readResponse((HttpConnection)conn, (Environment)dynEnv);
            return lispObject;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex) {}
            }
            if (busyFlag) {
                App.setBusy((boolean)false);
            }
        }
    }

    private static Datum postForm(Pair args, Environment env, Environment dynEnv) throws IOException {
        boolean busyFlag = false;
        Connection conn = null;
        java.lang.String url = BuiltinBase.asString((Datum)BuiltinBase.evaluateArg(args, (Environment)env)).value;
        args = args.getCdr();
        Pair pairs = BuiltinBase.asList((Datum)BuiltinBase.evaluateArg(args, (Environment)env));
        // The pairs list is already evaluated, so passing a null environment must not trigger
        // evaluation of its elements.
        PropertyTable params = HttpFunctions.buildHeaders(pairs, null);
        args = args.getCdr();
        PropertyTable headers = HttpFunctions.buildHeaders(args, (Environment)env);
        busyFlag = HttpFunctions.isHttpUrl(url);
        try {
            HttpConnection hc = HttpClient.postForm(headers, url, params);
            conn = hc;
            Datum lispObject = HttpFunctions.readResponse((HttpConnection)conn, (Environment)dynEnv);
            return lispObject;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex) {}
            }
            if (busyFlag) {
                App.setBusy((boolean)false);
            }
        }
    }

    private static Datum postString(Pair args, Environment env, Environment dynEnv) throws IOException {
        boolean busyFlag = false;
        Connection conn = null;
        java.lang.String url = BuiltinBase.asString((Datum)BuiltinBase.evaluateArg(args, (Environment)env)).value;
        java.lang.String content = BuiltinBase.asString((Datum)BuiltinBase.evaluateArg(args = args.getCdr(), (Environment)env)).value;
        args = args.getCdr();
        PropertyTable headers = HttpFunctions.buildHeaders(args, (Environment)env);
        java.lang.String type = (java.lang.String)headers.remove("content-type");
        // The charset is removed for the same reason and passed separately.
        java.lang.String charset = (java.lang.String)headers.remove("charset");
        busyFlag = HttpFunctions.isHttpUrl(url);
        try {
            HttpConnection hc = HttpClient.post(headers, url, content, type, charset);
            conn = hc;
            Datum lispObject = HttpFunctions.readResponse((HttpConnection)conn, (Environment)dynEnv);
            return lispObject;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex) {}
            }
            if (busyFlag) {
                App.setBusy((boolean)false);
            }
        }
    }

    private static Datum httpGet(Pair args, Environment env, Environment dynEnv) throws IOException {
        boolean busyFlag = false;
        Connection conn = null;
        java.lang.String url = BuiltinBase.asString((Datum)BuiltinBase.evaluateArg(args, (Environment)env)).value;
        PropertyTable headers = HttpFunctions.buildHeaders(args.getCdr(), (Environment)env);
        busyFlag = HttpFunctions.isHttpUrl(url);
        try {
            HttpConnection hc = HttpClient.buildUrl(headers, url);
            conn = hc;
            Datum lispObject = HttpFunctions.readResponse((HttpConnection)conn, (Environment)dynEnv);
            return lispObject;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex) {}
            }
            if (busyFlag) {
                App.setBusy((boolean)false);
            }
        }
    }

    private static Datum getFile(Pair args, Environment env) throws IOException {
        boolean busyFlag = false;
        Connection conn = null;
        java.lang.String url = BuiltinBase.asString((Datum)BuiltinBase.evaluateArg(args, (Environment)env)).value;
        args = args.getCdr();
        java.lang.String fileName = BuiltinBase.asString((Datum)BuiltinBase.evaluateArg(args, (Environment)env)).value;
        args = args.getCdr();
        PropertyTable headers = HttpFunctions.buildHeaders(args, (Environment)env);
        busyFlag = HttpFunctions.isHttpUrl(url);
        try {
            HttpConnection hc = HttpClient.buildUrl(headers, url);
            conn = hc;
            InputStream is = ((InputConnection)conn).openInputStream();
            App.copy((InputStream)is, ResourceLoader.openOutput(fileName, false));
            Datum lispObject = Datum.NIL;
            return lispObject;
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex) {}
            }
            if (busyFlag) {
                App.setBusy((boolean)false);
            }
        }
    }

    private static Datum getString(Pair args, Environment env) throws IOException {
        Connection conn;
        HttpConnection hc;
        boolean busyFlag = false;
        conn = null;
        java.lang.String url = BuiltinBase.asString((Datum)BuiltinBase.evaluateArg(args, (Environment)env)).value;
        PropertyTable headers = HttpFunctions.buildHeaders(args.getCdr(), (Environment)env);
        busyFlag = HttpFunctions.isHttpUrl(url);
        try {
            // ISO-8859-1 is the fallback when the response has no Content-Type.
            java.lang.String charset = "ISO-8859-1";
            hc = HttpClient.buildUrl(headers, url);
            conn = hc;
            java.lang.String contentType = hc.getType();
            if (contentType != null) {
                charset = new ContentType(contentType).getCharset();
            }
            InputStream is = ((InputConnection)conn).openInputStream();
            ExposedByteArrayStream bout = new ExposedByteArrayStream((byte) 0);
            App.copy((InputStream)is, bout);
            return new LispString(new java.lang.String(bout.getBuffer(), 0, bout.size(), charset));
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception ex) {}
            }
            if (busyFlag) {
                App.setBusy((boolean)false);
            }
        }
    }

    private static Datum flushCache() {
        try {
            App.setBusy((boolean)true);
            HttpCache.flush();
        }
        finally {
            App.setBusy((boolean)false);
        }
        return Datum.NIL;
    }

    /**
     * This helper never sets the busy flag. The observer, when it is not NIL, becomes a progress
     * callback run in the dynamic environment.
     */
    private static Datum unpackArchive(Pair args, Environment env, Environment dynEnv) throws IOException {
        HttpConnection hc = null;
        java.lang.String url = BuiltinBase.asString((Datum)BuiltinBase.evaluateArg(args, (Environment)env)).value;
        args = args.getCdr();
        java.lang.String dirName = BuiltinBase.asString((Datum)BuiltinBase.evaluateArg(args, (Environment)env)).value;
        args = args.getCdr();
        Datum observer = BuiltinBase.evaluateArg(args, (Environment)env);
        args = args.getCdr();
        PropertyTable headers = HttpFunctions.buildHeaders(args, (Environment)env);
        ArgumentInvoker callback = null;
        if (observer != Datum.NIL) {
            callback = new ArgumentInvoker(BuiltinBase.toFunction((Datum)observer, (Environment)dynEnv), dynEnv);
        }
        hc = HttpClient.buildUrl(headers, url);
        try {
            // A length of -1, meaning unknown, is passed on as it is.
            int l = (int)((ContentConnection)hc).getLength();
            WarExtractor unpacker = new WarExtractor();
            InputStream is = hc.openInputStream();
            unpacker.extract(is, l, dirName, callback);
            return Datum.NIL;
        }
        finally {
            try {
                hc.close();
            }
            catch (Exception exc) {}
        }
    }

    /**
     * Sets the busy flag as a side effect. Callers must clear it whenever this returns true. URLs
     * that are cached or not http(s) leave the flag untouched.
     */
    private static boolean isHttpUrl(java.lang.String url) {
        if ((url.startsWith("http://") || url.startsWith("https://")) && !HttpCache.isCached(new ParsedUrl(url))) {
            App.setBusy((boolean)true);
            return true;
        }
        return false;
    }

    /**
     * A zero-length body gives NIL. XML types are parsed by the registered application/xml
     * handler. Form-encoded bodies become a plist of keywords and strings. text/plain becomes a
     * string. Any other type, or a missing type, raises IOException.
     */
    private static Datum readResponse(HttpConnection conn, Environment dynEnv) {
        try {
        if (conn.getLength() == 0L) {
            return Datum.NIL;
        }
        java.lang.String mimeType = conn.getType();
        java.lang.String charset = "ISO-8859-1";
        if (mimeType != null) {
            ContentType contentType = new ContentType(mimeType);
            mimeType = contentType.getMimeType();
            charset = contentType.getCharset();
        }
        if ("text/plain".equals(mimeType) || "application/x-www-form-urlencoded".equals(mimeType) || mimeType != null && mimeType.endsWith("/xml")) {
            InputStream is = conn.openInputStream();
            // mimeType is not null here, because the condition above only passes with a known
            // type.
            if (mimeType.endsWith("/xml")) {
                ExternalFormat handler = FileLoadPrimitive.lookup("application/xml");
                try {
                    Datum lispObject = handler.loadResource("application/xml", is, dynEnv, false);
                    return lispObject;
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
            App.copy((InputStream)is, bout);
            java.lang.String content = new java.lang.String(bout.getBuffer(), 0, bout.size(), charset);
            if ("application/x-www-form-urlencoded".equals(mimeType)) {
                PropertyTable pairs = HttpClient.parseQuery((java.lang.String)content);
                Cons lb = new Cons(Datum.NIL);
                Enumeration ee = pairs.keys();
                while (ee.hasMoreElements()) {
                    java.lang.String name = (java.lang.String)ee.nextElement();
                    java.lang.String value = pairs.getProperty(name);
                    lb.addLast((Datum)Names.intern((java.lang.String)(":" + name)));
                    lb.addLast(new LispString(value));
                }
                // The builder was started with a NIL placeholder. Taking the cdr after reversing
                // drops that placeholder.
                return ((Pair)lb.reverse()).getCdr();
            }
            return new LispString(content);
        }
        throw new IOException(new StringBuffer().append("Unsupported type: ").append(mimeType).toString());
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Expects alternating keys and values. Each key must evaluate to a symbol, and its name
     * becomes the map key. A later duplicate key replaces the earlier one.
     */
    private static final PropertyTable buildHeaders(Pair args, Environment env) {
        PropertyTable headers = new PropertyTable((byte) 0);
        while (args != Datum.NIL) {
            java.lang.String key = BuiltinBase.asSymbol((Datum)BuiltinBase.evaluateArg(args, (Environment)env)).getName();
            args = args.getCdr();
            Datum value = BuiltinBase.evaluateArg(args, (Environment)env);
            args = args.getCdr();
            headers.put(key, value instanceof LispString ? ((LispString)value).value : value.toString());
        }
        return headers;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
