package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ContentConnection;

/**
 * A remote descriptor document fetched over HTTP, with a handler chosen by the response's MIME
 * type.
 */
public final class RemoteDocument
{
    public boolean cancelled;
    public String url;
    public Installer descriptor;
    
    public RemoteDocument(String url, int flags) throws IOException
    {
        PropertyTable props = new PropertyTable((byte)0);

        ContentConnection conn =
            HttpClient.get(null, url);

        InputStream is = null;

        try
        {
            String type = conn.getType();

            ContentType ct =
                (type != null) ? new ContentType(type) : null;

            String mediaType = (ct != null) ? ct.getMimeType() : null;

            this.url = url;
            // A missing content type gives a null media type, which is passed to lookup as is; the
            // connection is closed below when that throws.
            this.descriptor = SuiteManager.lookup(mediaType).createInstaller();

            is = conn.openInputStream();
            
            props.load(is, "UTF-8");
        }
        finally
        {
            // Errors while closing are ignored so they do not hide an error from loading.
            try
            {
                conn.close();
            }
            catch(Exception e)
            {
            }

            try
            {
                if(is != null)
                {
                    is.close();
                }
            }
            catch(Exception e)
            {
            }
        }

        try
        {
            this.descriptor.load(props, flags);
        }
        catch(ScriptError e)
        {
            Log.error(e);

            notifyRemote("906 Invalid Descriptor");

            throw e;
        }
    }

    /*
     * return true if the download is cancelled, false if it had already finished without one.
     */
    public synchronized boolean cancel()
    {
        // Stores the result, so cancelled reflects the latest cancel.
        return this.cancelled = this.descriptor.cancel();
    }

    public synchronized void notifyRemote(String message)
    {
        String realmUrl;

        // A descriptor with no realm URL gets no notification.
        if((realmUrl = this.descriptor.getInstallNotifyUrl()) == null)
        {
            return;
        }

        try
        {
            HttpClient.post(null, realmUrl, message, null, null).close();
        }
        catch(Exception e)
        {
            Log.error(e);
        }
    }

    /**
     * Errors thrown by the handler are logged and never passed on.
     */
    public static void reportError(DownloadCallback callback, int code, Exception ex)
    {
        try
        {
            callback.handleError(code, ex);
        }
        catch(Exception e)
        {
            Log.error(e);
        }
    }
}
