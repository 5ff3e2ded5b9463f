package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Cookie store.
 */
public final class CookieStore {
	
	// hashtable (domain name/vector of cookies)
	private static final Hashtable domainCookies = new Hashtable();
	
	// Cookie count
	private static int cookieCount;
	
	static {
		// A missing cookie file on first start is expected and ignored; any other load failure is
		// logged so class initialisation still succeeds.
		try {
			loadCookies();	
		}
		catch (MissingFileException ex) {
			// Ignore
		}
		catch (Exception ex) {
			Log.error("Could not reload cookies", ex);
		}
	}

	/**
	 * Prevent instantiation.
	 */
	private CookieStore() {
		// Nothing
	}
	
	/**
	 * Store a cookie.
	 * @param purl page url
	 * @param cookie cookie to store
	 */
	public static void storeCookie(ParsedUrl purl, Cookie cookie) {
		final String host = purl.host;
		String path = purl.path;
		
		// Make sure it's allowed to set this cookie
		if (cookie.domain == null) {
			// Use default domain name
			cookie.domain = host; 
		} else if (cookie.domain.startsWith(".") ? !host.endsWith(cookie.domain) || isCountrySuffix(cookie.domain)
				: !host.equals(cookie.domain)) {
			// Cannot store a cookie on another domain, nor on a suffix shared by many sites
			throw new IllegalArgumentException("Unauthorized domain name (" + cookie.domain + ")");
		}
		// An empty page path is treated as "/" so the default path and the prefix check below have
		// a slash to work with.
		if (path.length() == 0) {
			// Assume root
			path = "/";
		}
		if (cookie.path == null) {
			// Use default path
			final int i = path.lastIndexOf('/');
			// The default path keeps everything up to and including the last slash, e.g.
			// "/a/b.html" gives "/a/"; a path whose only slash is the first character gives "/".
			cookie.path = 0 < i ? path.substring(0, i + 1) : "/"; 
		} else if (!path.startsWith(cookie.path)) {
			// Cannot store a cookie outside the current path
			throw new IllegalArgumentException("Unauthorized path (" + cookie.path + ")");
		}
		
		// Locate domain name
		Vector vec = (Vector)domainCookies.get(cookie.domain);
		if (vec == null) {
			// Each domain holds a vector that starts with one slot and grows one at a time.
			vec = new Vector(1, 1);
			domainCookies.put(cookie.domain, vec);
		}
		
		// Locate existing cookie
		int pos = -1, i = 0;
		for (Enumeration e = vec.elements(); e.hasMoreElements(); ++i) {
			Cookie elt = (Cookie)e.nextElement();
			// Names compare case-insensitively but paths compare exactly, so the same name under
			// two paths is kept as two cookies.
			if (cookie.name.toLowerCase().equals(elt.name.toLowerCase())
					&& cookie.path.equals(elt.path)) {
				pos = i;
				break;
			}
		}
		if (pos != -1) {
			// Replace existing one
			vec.setElementAt(cookie, pos);
		}
		else {
			// Append a new cookie
			vec.addElement(cookie);
			// The count only grows on append, never on replace, so it tracks distinct stored
			// cookies.
			++cookieCount;
		}
		
		// Update the file
		try {
			// The whole store is rewritten after every change; a failed save is logged and the
			// cookie stays in memory.
			saveCookies();			
		}
		catch (Exception ex) {
			Log.error("Could not save cookies", ex);	
		}
	}
	
	/**
	 * Return the cookies matching the specified url.
	 * @param purl page url
	 * @return matching cookies, or null if there are none.
	 */
	public static Cookie[] getCookies(ParsedUrl purl) {
		final long now = System.currentTimeMillis();
		String host = purl.host;
		String path = purl.path;
		{
			final int i = path.lastIndexOf('/');
			// The last segment is dropped but the slash before it is kept, e.g. "/a/b.html" becomes
			// "/a/", as the default path storeCookie gives a cookie set by that page.
			path = i > 0 ? path.substring(0, i + 1) : "/";
		}
			
		// Locate all cookies
		ObjectList cookies = new ObjectList();
		for (int i = host.lastIndexOf('.'); i > 0; ) {
			// Locate domain cookies
			if ((i = host.lastIndexOf('.', i - 1)) == -1) {
				// When no earlier dot exists, the whole host is used and the loop ends because i
				// is 0.
				i = 0;
			}
			final String sub = host.substring(i);
			final Vector vec;
			if ((vec = (Vector)domainCookies.get(sub)) != null) {
				// Check all cookies
				for (Enumeration e = vec.elements(); e.hasMoreElements();) {
					final Cookie c = (Cookie)e.nextElement();
					if (!c.secure || purl.protocol.equals("https")) {
						// Same domain / valid path
						if (path.startsWith(c.path)
							&& (c.expires == 0 || c.expires > now)) {
							cookies.addKey(c);
						}
					}
				}
			}
		}
		
		// Return the cookie array
		if (cookies.items.size() == 0) {
			// Callers get null rather than an empty array when nothing matches.
			return null;	
		}
		final Cookie[] result = new Cookie[cookies.items.size()];
		return (Cookie[])cookies.toArray(result);
	}
	
	/**
	 * Tells whether a domain is a suffix of two labels that a country gives out to many sites,
	 * such as ".co.uk" or ".com.au".
	 */
	private static boolean isCountrySuffix(String domain) {
		final int i = domain.lastIndexOf('.');
		return domain.indexOf('.', 1) == i && domain.length() - i == 3
			&& " ac co com edu gov go ne net or org ".indexOf(" " + domain.substring(1, i) + " ") != -1;
	}

	/**
	 * Load cookies from the file system cache.
	 * @exception IOException i/o error
	 */
	private static void loadCookies() throws IOException {
		final long now = System.currentTimeMillis();
		final LineReader lr =
			ResourceLoader.openReader("/var/cache/cookies.txt", "ISO-8859-1");
		try {
			String line;
			while ((line = lr.readLine()) != null) {
			    final Cookie cookie = new Cookie(line);
				// Expired lines are dropped on load; session cookies (expiry 0) are dropped too,
				// because 0 is never after now.
				if (cookie.expires > now) {
					// Locate domain name
					Vector vec = (Vector)domainCookies.get(cookie.domain);
					if (vec == null) {
						vec = new Vector(1, 1);
						domainCookies.put(cookie.domain, vec);
					}
					// Append a new cookie
					vec.addElement(cookie);
					++cookieCount;	
				}
			}
		}
		finally {
			lr.close();	
		}
	}
	
	/**
	 * Save the cookies to permanent storage.
	 * @exception IOException i/o error
	 */
	private static synchronized void saveCookies() throws IOException {
		final long now = System.currentTimeMillis();
		final LineWriter lw =
			ResourceLoader.openWriter("/var/cache/cookies.txt", "ISO-8859-1");
		try {
			final Enumeration e = domainCookies.elements();
			while (e.hasMoreElements()) {
				final Enumeration f = ((Vector)e.nextElement()).elements();
				while (f.hasMoreElements()) {
					final Cookie cookie =
						(Cookie)f.nextElement();
					// Session cookies are never written, so they last only for this run.
					if (cookie.expires != 0 && cookie.expires > now) {
						// Cookie is valid
						lw.write(cookie.toString());
						lw.newLine();
					}
				}
			}
		}
		finally {
			// Flush runs before close even when writing fails part way, and close runs even when
			// the flush fails.
			try {
				lw.flush();
			} finally {
				lw.close();
			}
		}
	}

}
