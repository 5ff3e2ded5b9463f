package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.AlertType;

/**
 * API for making HTTP connections.
 */
public final class HttpClient {
	/**
	 * Null when the locale has no such entry, which turns the alert off.
	 */
	private static final String warningMessage = LocaleProperties.getInstance().getProperty("MSG_HTTP_WARNING");
	private static final String errorMessage = LocaleProperties.getInstance().getProperty("MSG_HTTP_ERROR");
	
	/**
	 * Must stay above the static block, which fills it through setDefaultHeader. A field declared
	 * below the block would still be null when the block runs.
	 */
	private static final PropertyTable requestHeaders = new PropertyTable((byte) 0);
	/**
	 * Static, so each alert appears at most once per run of the application.
	 */
	private static boolean warningShown = false;
	private static boolean errorShown = false;

	static {
		// Setup the user-agent string
		String platform = App.getPropertyOrDefault("microedition.platform", "UNKNOWN");
		// "Foo Bar" becomes "Foo", and then "Foo/1.0" because it has no version.
		int index = platform.indexOf(' ');
		if (index != -1) {
			// Keep only the first word of the platform name
			platform = platform.substring(0, index);
		}
		if (platform.indexOf('/') == -1) {
			platform += "/1.0";
		}
		String configuration = App.getPropertyOrDefault("microedition.configuration", "CLDC-1.0");
		// Profiles are sorted and the last entry goes into the user agent, so "MIDP-1.0 MIDP-2.0"
		// yields "Profile/MIDP-2.0".
		String[] profiles = NinePatchImage.split(App.getPropertyOrDefault("microedition.profiles", "MIDP-2.0"), ' ');
		ArrayUtil.sort(profiles);
		String userAgent = platform + " Profile/" + profiles[profiles.length - 1] + " Configuration/" + configuration;
		App.setProperty("user.agent", userAgent);

		// Setup the accept headers
		String[] mediaTypes = ContentType.getRegisteredTypes();
		String encoding = App.getPropertyOrDefault("microedition.encoding", "UTF-8");
		// Lists UTF-8 first; "ISO-8859-1" becomes "UTF-8,ISO-8859-1".
		if (!encoding.toUpperCase().equals("UTF-8")) {
			encoding = "UTF-8," + encoding;
		}
		String localeString = App.getPropertyOrDefault("microedition.locale", "en-US");
		// Adds the two-letter fallback: "en_GB" becomes "en-gb,en". A two-letter value is kept as
		// is.
		if (localeString.length() > 2) {
			localeString = localeString.toLowerCase().replace('_', '-') + "," + localeString.substring(0, 2);
		}
		setDefaultHeader("Accept", NinePatchImage.join(mediaTypes, ",") + ",*/*");
		setDefaultHeader("Accept-Charset", encoding + ",*");
		setDefaultHeader("Accept-Encoding", "gzip");
		setDefaultHeader("Accept-Language", localeString + ",*");
		setDefaultHeader("Timezone", App.getPropertyOrDefault("microedition.timezone", "GMT"));
		// getProperty may give null, and a null value removes the header instead of setting it.
		setDefaultHeader("Screen-Size", App.getProperty("screen.size"));

		// Runs last, after the default headers exist.
		ListenerRegistry.add(new RegistryStub());
	}
	
	/*
	 * Tracking for total bytes sent and received.
	 */
	private static int sentHeaderBytes;
	private static int sentBodyBytes;
	private static int receivedHeaderBytes;
	private static int receivedBodyBytes;

	private HttpClient() {
	}

	/**
	 * Set a default header that will be sent with each request. Can be
	 * overridden on a per-call basis. Case is unimportant for the
	 * <code>key</code>.
	 * 
	 * Setting a header to <code>null</code> will remove it.
	 * 
	 * @param key
	 *            the header name to set.
	 * @param value
	 *            the value for the header.
	 * @return the old value for the header, if any.
	 */
	public static String setDefaultHeader(String key, String value) {
		// Keys are stored in lower case, so "Accept" and "accept" name the same header.
		if (value != null) {
			return (String) requestHeaders.put(key.toLowerCase(), value);
		} else {
			return (String) requestHeaders.remove(key.toLowerCase());
		}
	}

	private static String urlEncode(String s) {
		try {
			StringBuffer buffer = new StringBuffer();
			int length = s.length();
			for (int index = 0; index < length; index++) {
				char c = s.charAt(index);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
					buffer.append(c);
				} else if (c == '.' || c == '-' || c == '*') {
					buffer.append(c);
				} else if (c == ' ') {
					buffer.append('+');
				} else {
					// Each byte of the character's UTF-8 form becomes %XY, so 'é' becomes
					// "%C3%A9". Every other character outside letters, digits and ".-*" is escaped
					// too, including '_'.
					byte[] bytes = String.valueOf(c).getBytes("UTF-8");
					for (int bytesIndex = 0; bytesIndex < bytes.length; bytesIndex++) {
						int value = bytes[bytesIndex];
						// Java bytes are signed; adding 256 maps 0x80-0xFF back to 128-255 so the
						// shift indexes the hex table.
						if (value < 0) {
							value += 256;
						}
						buffer.append('%').append("0123456789ABCDEF".charAt(value >> 4)).append(
								"0123456789ABCDEF".charAt(value & 0x0f));
					}
				}
			}
			return buffer.toString();
		} catch (UnsupportedEncodingException uee) {
			throw rethrow(uee);
		}
	}

	private static String urlDecode(String s) {
		// Collects raw bytes and decodes them as UTF-8 only at the end, so "%C3%A9" joins back
		// into one character.
		ExposedByteArrayStream buffer = new ExposedByteArrayStream((byte) 0);
		int length = s.length();
		for (int index = 0; index < length; index++) {
			char c = s.charAt(index);
			switch (c) {
			case '+':
				buffer.write(' ');
				break;
			case '%':
				if (index + 2 >= length) {
					throw new IllegalArgumentException("Invalid encoded string (" + s + ")");
				}
				index++;
				int value1 = "0123456789ABCDEF".indexOf(Character.toUpperCase(s.charAt(index)));
				if (value1 == -1) {
					throw new IllegalArgumentException("Invalid encoded string (" + s + ")");
				}
				index++;
				int value2 = "0123456789ABCDEF".indexOf(Character.toUpperCase(s.charAt(index)));
				if (value2 == -1) {
					throw new IllegalArgumentException("Invalid encoded string (" + s + ")");
				}
				buffer.write((char) (value1 << 4 | value2));
				break;
			default:
				buffer.write(c);
			}
		}
		try {
			return new String(buffer.getBuffer(), 0, buffer.size(), "UTF-8");
		} catch (UnsupportedEncodingException uee) {
			throw rethrow(uee);
		}
	}

	/**
	 * Adds the given parameters to the URL as a query.
	 * 
	 * @param url
	 *            the URL without a query.
	 * @param params
	 *            the parameters for the query.
	 * @return the URL with a query appended.
	 */
	public static ParsedUrl addQuery(String url, PropertyTable params) {
		if (params == null || params.size() == 0) {
			return new ParsedUrl(url);
		}
		// Adds '?' when there is no query, '&' when the query already has content, and nothing
		// after a trailing '?'. "a?x=1" with {y=2} gives "a?x=1&y=2".
		int index = url.indexOf('?');
		if (index == -1) {
			url += '?';
		} else if (index != url.length() - 1) {
			url += '&';
		}
		return new ParsedUrl(url + encodeParams(params));
	}

	/**
	 * Parses a query into a parameter table.
	 * 
	 * @param query
	 *            the query to parse.
	 * @return the parsed query.
	 */
	public static PropertyTable parseQuery(String query) {
		PropertyTable returnValue = new PropertyTable((byte) 0);
		if (query.length() == 0) {
			// Empty query
			return returnValue;
		}
		String[] pairs = NinePatchImage.split(query, '&');
		for (int currentPair = 0; currentPair < pairs.length; currentPair++) {
			String pair = pairs[currentPair];
			int equalsIndex = pair.indexOf('=');
			// A pair with no '=' maps to an empty value.
			String nameString = equalsIndex != -1 ? pair.substring(0, equalsIndex) : pair;
			String valueString = equalsIndex != -1 ? pair.substring(equalsIndex + 1) : "";
			returnValue.put(urlDecode(nameString), urlDecode(valueString));
		}
		return returnValue;
	}

	private static String encodeParams(PropertyTable params) {
		if (params == null || params.size() == 0) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		int paramIndex = 0;
		// Parameters come out in the table's enumeration order.
		Enumeration paramNames = params.keys();
		while (paramNames.hasMoreElements()) {
			String name = (String) paramNames.nextElement();
			String value = params.getProperty(name);
			if (paramIndex != 0) {
				buffer.append('&');
			}
			buffer.append(urlEncode(name)).append('=').append(urlEncode(value));
			paramIndex++;
		}
		return buffer.toString();
	}

	/**
	 * Executes a GET request for a simple url.
	 * 
	 * @param url
	 *            the base url (without query string).
	 * @param params
	 *            the parameters for the request header.
	 * @return the connection.
	 */
	public static HttpConnection get(PropertyTable params, String url) {
		// A null table leaves the URL as given; with no body this is a GET.
		return execute(params, addQuery(url, null), null, null);
	}

	/**
	 * Posts data to a URL.
	 * 
	 * @param params
	 *            the parameters for the request header.
	 * @param url
	 *            the base url (without query string).
	 * @param contentString
	 *            the body content to send.
	 * @param contentType
	 *            the type of content.
	 * @param encoding
	 *            the encoding for the content.
	 * @return the resulting connection.
	 */
	public static HttpConnection post(PropertyTable params, String url, String contentString, String contentType,
			String encoding) {
		try {
			if (contentType == null) {
				contentType = "text/plain";
			}
			if (encoding == null) {
				encoding = "UTF-8";
			}
			// Throws NullPointerException when contentString is null. The charset also goes into
			// the type, e.g. "text/plain; charset=UTF-8".
			byte[] content = contentString.getBytes(encoding);
			String type = contentType + "; charset=" + encoding;
			return execute(params, addQuery(url, null), new ByteArrayInputStream(content),
					type != null ? type : "application/octet-stream");
		} catch (UnsupportedEncodingException uee) {
			throw rethrow(uee);
		}
	}

	/**
	 * Posts a set of parameters to a URL. Encoded as url form elements.
	 * 
	 * @param params
	 *            the parameters for the request header.
	 * @param url
	 *            the base url (without query string).
	 * @param formParams
	 *            the parameters for the query.
	 * @return the resulting connection.
	 */
	public static HttpConnection postForm(PropertyTable params, String url, PropertyTable formParams) {
		String encodedParams = encodeParams(formParams);
		return post(params, url, encodedParams, "application/x-www-form-urlencoded", "UTF-8");
	}

	/**
	 * Log an HTTP header line sent. Maintains the statistic for total bytes
	 * sent.
	 * 
	 * @param message
	 *            the message to print.
	 */
	private static void logSent(String message) {
		if (Log.getMinLevel() <= 0) {
			System.out.println(hideCookies(message));
		}
		// Counts each line plus one byte for its terminator, so the totals are estimates.
		sentHeaderBytes += message.length() + 1;
	}

	/**
	 * Log an HTTP header line received. Maintains the statistic for total bytes
	 * received.
	 * 
	 * @param message
	 *            the message to print.
	 */
	private static void logReceived(String message) {
		if (Log.getMinLevel() <= 0) {
			System.out.println(hideCookies(message));
		}
		receivedHeaderBytes += message.length() + 1;
	}

	/**
	 * Hides the value of a cookie header line before it is printed.
	 * 
	 * @param line
	 *            the header line.
	 * @return the line to print.
	 */
	private static String hideCookies(String line) {
		String lower = line.toLowerCase();
		if (lower.startsWith("cookie:") || lower.startsWith("x-mr-cookie:") || lower.startsWith("set-cookie:")
				|| lower.startsWith("x-mr-set-cookie:")) {
			// Only printed output is masked: "Cookie: a=b" prints as "Cookie: ***". The byte count
			// still uses the full line.
			return line.substring(0, line.indexOf(':') + 1) + " ***";
		}
		return line;
	}

	/**
	 * Writes a MIDP request line to the connection and logs the request.
	 * 
	 * @param connection
	 *            the HTTP connection to write to.
	 * @param method
	 *            the method (GET or POST).
	 * @param path
	 *            the path and query string to access.
	 */
	private static void writeRequestLine(HttpConnection connection, String method, String path) throws IOException {
		// Only the method reaches the connection; the full request line is built just for the log
		// and byte count.
		connection.setRequestMethod(method);
		logSent(method + ' ' + (path.startsWith("/") ? path : "/" + path) + " HTTP/1.1");
	}

	/**
	 * Writes a header to the connection and logs the request.
	 * 
	 * @param connection
	 *            the connection to write a header to.
	 * @param name
	 *            the name of the header.
	 * @param value
	 *            the value of the header.
	 */
	private static void writeHeader(HttpConnection connection, String name, String value) throws IOException {
		connection.setRequestProperty(name, value);
		logSent(name + ": " + value);
	}

	/**
	 * Splits a cookie header into individual cookies. Rejoins cookies split
	 * incorrectly on the date.
	 * 
	 * @param header
	 *            the header to split.
	 * @return the parts of that header.
	 */
	private static String[] splitCookieHeader(String header) {
		// An Expires value has a comma after the weekday, so a split on ',' breaks it in two. That
		// part is rejoined with the next one, and the next is set to null. Callers must skip null
		// entries.
		String[] returnValue = NinePatchImage.split(header, ',');
		for (int part = 0; part < returnValue.length; part++) {
			if (returnValue[part].toLowerCase().indexOf("expires=") != -1) {
				// This part needs to be conjoined.
				returnValue[part] = returnValue[part] + ',' + returnValue[part + 1];
				returnValue[part + 1] = null;
				part++;
			}
		}
		return returnValue;
	}

	/**
	 * Execute a request. Sends encoded parameters just like GET or POST with no
	 * body. If a body is given, sends using POST. Otherwise, sends using GET.
	 * Handles following redirects.
	 * 
	 * @param params
	 *            the parameters of the header.
	 * @param url
	 *            the base URL to request.
	 * @param content
	 *            the body, if any, to send.
	 * @param contentType
	 *            the type of content.
	 * @return the initial successful connection.
	 */
	public static HttpConnection execute(PropertyTable params, ParsedUrl url, InputStream content, String contentType) {
		try {
			boolean usedCache = false;
			int redirectCount = 0;
			HttpConnection connection;
			/*
			 * We loop when we get redirects
			 */
			while (true) {
				/*
				 * Ensure that the protocol is correct.
				 */
				if (!url.protocol.equals("http") && !url.protocol.equals("https")) {
					throw new IllegalArgumentException("Unsupported protocol (" + url.protocol + ")");
				}
				/*
				 * If it's a cache hit, we skip execution to avoid overhead.
				 */
				connection = HttpCache.getCached(url, usedCache);
				if (connection != null) {
					return connection;
				}
				/*
				 * Establish the connection and start the request.
				 */
				try {
					SecurityPolicy.checkPermission("com.solvarex.mobin.net.HttpClient.connect");
					connection = (HttpConnection) Connector.open(url.toString(), Connector.READ_WRITE, true);
				} catch (SecurityException se) {
					if (warningMessage != null && !warningShown) {
						App.showAlert(warningMessage, AlertType.WARNING, false);
						warningShown = true;
					}
					// Attempt to return cached version, even if expired.
					connection = HttpCache.getCached(url, true);
					if (connection != null) {
						return connection;
					}
					throw new IOException("Internet access denied by user");
				}
				try {
					/*
					 * Write the requests and headers into HTTP lines.
					 */
					Enumeration defaultParams = requestHeaders.keys();
					while (defaultParams.hasMoreElements()) {
						String name = (String) defaultParams.nextElement();
						writeHeader(connection, name, requestHeaders.getProperty(name));
					}
					if (params != null) {
						Enumeration paramNames = params.keys();
						while (paramNames.hasMoreElements()) {
							String name = (String) paramNames.nextElement();
							writeHeader(connection, name, params.getProperty(name));
						}
					}
					// Request headers go out in this order: defaults, per-call params, date, cache
					// validators, then cookies.
					writeHeader(connection, "date", HttpDate.formatHttpDate(App.currentTimeMillis()));
					/*
					 * Handle caching using modified-since
					 */
					long modified = HttpCache.getLastModified(url);
					if (modified != 0l) {
						writeHeader(connection, "if-modified-since", HttpDate.formatHttpDate(modified));
					}
					String etag = HttpCache.getEtag(url);
					if (etag != null) {
						writeHeader(connection, "if-none-match", etag);
					}
					Cookie[] cookies = CookieStore.getCookies(url);
					if (cookies != null) {
						// The first cookie's custom flag picks the header name for the whole list.
						writeHeader(connection, cookies[0].custom ? "x-mr-cookie" : "cookie", Cookie.toHeader(cookies));
					}
					if (content != null) {
						writeRequestLine(connection, "POST", url.getPathAndQuery());
						writeHeader(connection, "content-type", contentType != null ? contentType
								: "application/octet-stream");
						// The body is written before getResponseCode, which sends the request.
						// "transfer-encoding" and, below, "content-length" and "host" are only
						// logged and counted, never set on the connection.
						OutputStream output = connection.openOutputStream();
						try {
							sentBodyBytes += App.copy(content, output);
						} finally {
							output.close();
						}
						logSent("transfer-encoding: chunked");
					} else {
						writeRequestLine(connection, "GET", url.getPathAndQuery());
						logSent("content-length: 0");
					}
					logSent("host: " + url.getAuthority());
					// The blank line ends the logged header block and counts one byte.
					logSent("");
					/*
					 * Parse the response line from the server
					 */
					int responseCode;
					String responseMessage;
					try {
						responseCode = connection.getResponseCode();
						responseMessage = connection.getResponseMessage();
					} catch (IOException ioe) {			
						if (errorMessage != null && !errorShown) {
							App.showAlert(errorMessage, AlertType.ERROR, false);
							errorShown = true;
						}
						throw ioe;
					}
					logReceived("HTTP/1.1 " + responseCode + " " + responseMessage);
					/*
					 * Read all the headers
					 */
					for (int headerIndex = 0;; headerIndex++) {
						// Header indexes run from 0 until the key is null.
						String headerKey = connection.getHeaderFieldKey(headerIndex);
						if (headerKey == null) {
							break;
						}
						String headerValue = connection.getHeaderField(headerIndex);
						String headerKeyLower = headerKey.toLowerCase();
						logReceived(headerKeyLower + ": " + headerValue);
						if (headerKeyLower.equals("x-mr-set-cookie") || headerKeyLower.equals("set-cookie")) {
							try {
								String[] cookieStrings = splitCookieHeader(headerValue);
								for (int cookie = 0; cookie < cookieStrings.length; cookie++) {
									if (cookieStrings[cookie] == null) {
										/*
										 * This is a filler cookie inserted to avoid
										 * splitting on a date string.
										 */
										continue;
									}
									// "; custom" marks cookies from x-mr-set-cookie so they can be
									// sent back under x-mr-cookie.
									CookieStore.storeCookie(url, new Cookie(cookieStrings[cookie]
											+ (headerKeyLower.equals("x-mr-set-cookie") ? "; custom" : "")));
								}
							} catch (Exception e) {
								// A bad cookie is logged and skipped so it cannot fail the whole
								// response.
								Log.warn(e);
							}
						}
					}
					logReceived("");
					/*
					 * Check for commonly occurring pathologies
					 */
					String transferType = connection.getHeaderField("transfer-encoding");
					if (transferType != null && transferType.equals("chunked")) {
						Log.warn("Received chunked content for URL " + url);
					}
					// -1 means unknown length. Only a 200 body is buffered in memory; other
					// replies are closed or thrown below.
					int contentLength = (int) connection.getLength();
					if (contentLength != -1) {
						receivedBodyBytes += contentLength;
					} else {
						if (responseCode == HttpConnection.HTTP_OK) {
							/*
							 * Buffer the content, even though this may be slow
							 */
							Log.warn("Missing content-length for URL " + url);
							connection = new BufferedHttpConnection(connection);
							receivedBodyBytes += (int) connection.getLength();
						}
					}
					if (responseCode != HttpConnection.HTTP_OK) {
						/*
						 * We only proceed in the case of a successful response.
						 * This handles all the error cases. If we get a 304, we
						 * update the cache date and return the expired result.
						 * Otherwise, we report the error.
						 */
						try {
							if (responseCode == HttpConnection.HTTP_NOT_MODIFIED) {
								HttpCache.updateCached(url, connection);
								// The next pass reads the refreshed cache entry with the same
								// expired-allowed flag.
								usedCache = true;
							} else {
								// 300-307 are redirects except 305 and 306; 304 was handled above.
								// Every other status except 200 throws, including 201 and 204, and so
								// does a 307 after a POST, whose body cannot be sent again.
								if (responseCode < HttpConnection.HTTP_MULT_CHOICE
										|| responseCode > HttpConnection.HTTP_TEMP_REDIRECT
										|| responseCode == HttpConnection.HTTP_USE_PROXY
										|| responseCode == 306
										|| content != null && responseCode == HttpConnection.HTTP_TEMP_REDIRECT) {
									throw new HttpStatusException(responseCode, responseMessage);
								}
								/*
								 * We got a redirect. Go around.
								 */
								if (++redirectCount > 10) {
									throw new IOException("Too many redirects");
								}
								String location = connection.getHeaderField("location");
								if (location == null) {
									throw new IOException("Missing location");
								}
								// A location starting with '/' keeps the current protocol, host
								// and port; anything else is parsed as a full URL.
								if (location.startsWith("/")) {
									url = new ParsedUrl(url.protocol, url.host, url.port, location);
								} else {
									url = new ParsedUrl(location);
								}
								// The body was read out by the first request: the new location is
								// fetched with GET, as browsers do after a POST.
								content = null;
							}
						} catch (Throwable t) {
							try {
								connection.close();
							} catch (IOException ee) {
								// Ignored
							}
							throw t;
						}
						try {
							connection.close();
						} catch (IOException ee) {
							// Ignored
						}
						continue;
					}
					/*
					 * Did the server lie about the content headers?
					 */
					String contentEncoding = connection.getEncoding();
					if (contentEncoding != null && contentEncoding.equals("gzip")) {
						Log.warn("Received gzip content for URL " + url);
						/*
						 * We only automatically decode successful content. Errors we
						 * let the caller process.
						 */
						connection = new HttpInputConnection(connection);
					}
					// POST replies and replies with no expiration go straight to the caller.
					// Otherwise the caller gets what the cache returns, which may be another
					// connection object.
					if (connection.getExpiration() == 0l || content != null) {
						/*
						 * We are not interested in caching this connection
						 */
						return connection;
					}
					return HttpCache.storeConnection(url, connection);
				} catch (IOException e) {
					/*
					 * We're not done with this connection, so clean up if there was
					 * an error. Otherwise, the caller closes it when it's done.
					 */
					try {
						connection.close();
					} catch (IOException ee) {
						// Ignored
					}
					throw e;
				}
			}
		} catch (Throwable t) {
			// IOException and other checked exceptions leave undeclared.
			throw rethrow(t);
		}
	}

	/**
	 * Returns the number of bytes sent so far in HTTP requests.
	 * 
	 * @return the number of bytes sent in HTTP requests.
	 */
	public static int getSentCount() {
		// int totals wrap past Integer.MAX_VALUE.
		return sentHeaderBytes + sentBodyBytes;
	}

	/**
	 * Returns the number of bytes received so far in HTTP requests. This only
	 * includes uncached responses because cached responses do not result in
	 * HTTP traffic.
	 * 
	 * @return the number of bytes received in HTTP requests.
	 */
	public static int getReceivedCount() {
		return receivedHeaderBytes + receivedBodyBytes;
	}

	/**
	 * Throws the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so checked exceptions pass without a
		// throws clause. The return type lets callers write "throw rethrow(e)" so the compiler
		// treats the path as ended.
		throw (T) thrown;
	}
}
