/*
 * Implements HttpConnection by forwarding every call unchanged to the connection given at
 * construction, and adds no behavior of its own. The delegate is protected, so subclasses can
 * override single methods and still reach the wrapped connection. All state, such as the request
 * method, headers and open streams, lives in the delegate.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

class HttpConnectionWrapper implements HttpConnection
{
    /**
     * Not reassigned in this class; a null connection makes every method throw
     * NullPointerException.
     */
    protected HttpConnection delegate;

    HttpConnectionWrapper(HttpConnection connection)
    {
        delegate = connection;
    }

    public String getURL()
    {
        return delegate.getURL();
    }

    public String getProtocol()
    {
        return delegate.getProtocol();
    }

    public String getHost()
    {
        return delegate.getHost();
    }

    public int getPort()
    {
        return delegate.getPort();
    }

    public String getFile()
    {
        return delegate.getFile();
    }

    public String getQuery()
    {
        return delegate.getQuery();
    }

    public String getRef()
    {
        return delegate.getRef();
    }

    /**
     * Request setup goes straight to the delegate, so the delegate's own rules on when the method
     * and headers may still be changed apply unchanged.
     */
    public void setRequestMethod(String method) throws IOException
    {
        delegate.setRequestMethod(method);
    }

    public String getRequestMethod()
    {
        return delegate.getRequestMethod();
    }

    public void setRequestProperty(String key, String value) throws IOException
    {
        delegate.setRequestProperty(key, value);
    }

    public String getRequestProperty(String key)
    {
        return delegate.getRequestProperty(key);
    }

    /**
     * Response values are not cached here; each call queries the delegate again.
     */
    public int getResponseCode() throws IOException
    {
        return delegate.getResponseCode();
    }

    public String getResponseMessage() throws IOException
    {
        return delegate.getResponseMessage();
    }

    public String getHeaderFieldKey(int nr) throws IOException
    {
        return delegate.getHeaderFieldKey(nr);
    }

    public String getHeaderField(int nr) throws IOException
    {
        return delegate.getHeaderField(nr);
    }

    public String getHeaderField(String name) throws IOException
    {
        return delegate.getHeaderField(name);
    }

    /**
     * The default value is passed through, and the delegate returns it when the header is missing
     * or cannot be parsed.
     */
    public long getHeaderFieldDate(String name, long defaultValue) throws IOException
    {
        return delegate.getHeaderFieldDate(name, defaultValue);
    }

    public int getHeaderFieldInt(String name, int defaultValue) throws IOException
    {
        return delegate.getHeaderFieldInt(name, defaultValue);
    }

    public String getType()
    {
        return delegate.getType();
    }

    public long getLength()
    {
        return delegate.getLength();
    }

    public String getEncoding()
    {
        return delegate.getEncoding();
    }

    public long getDate() throws IOException
    {
        return delegate.getDate();
    }

    public long getExpiration() throws IOException
    {
        return delegate.getExpiration();
    }

    public long getLastModified() throws IOException
    {
        return delegate.getLastModified();
    }

    /**
     * The returned streams are the delegate's own and are not wrapped, so reading or writing them
     * bypasses any override in a subclass of this wrapper.
     */
    public OutputStream openOutputStream() throws IOException
    {
        return delegate.openOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException
    {
        return delegate.openDataOutputStream();
    }

    public InputStream openInputStream() throws IOException
    {
        return delegate.openInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException
    {
        return delegate.openDataInputStream();
    }

    public void close() throws IOException
    {
        // Closing the wrapper closes the wrapped connection.
        delegate.close();
    }
}
