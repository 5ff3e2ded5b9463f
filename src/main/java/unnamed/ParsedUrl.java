package unnamed;

/**
 * Holds the parts of an absolute URL; protocol, path and query are public and read directly by
 * callers.
 */
public final class ParsedUrl {

    /**
     * Parses the specified absolute URL into a
     * <code>ParsedUrl</code> representation.
     *
     * @param  url  the absolute URL to parse
     *
     * @throws  InvalidUrlException
     *          If the specified URL cannot be parsed
     *          into a <code>ParsedUrl</code>
     */
    public ParsedUrl(String url) {
        // Any failure below, such as a missing "://", a null url or a non-numeric port, becomes an
        // InvalidUrlException.
        try {
            // find the protocol separator
            int protocolEnd = url.indexOf("://");
            
            // find the path delimiter, excluding the protocol separator
            int pathIndex = url.indexOf('/', protocolEnd + 3);
            
            // find the query delimiter
            int queryIndex = url.indexOf('?', protocolEnd + 3);
            
            // the authority ends at whichever of the path delimiter
            // and the query delimiter comes first
            if ((pathIndex == -1)
                    || ((queryIndex != -1)
                            && (queryIndex < pathIndex)))
            {
                // If no '/' exists this sets pathIndex to the query index, which may itself be -1.
                pathIndex = queryIndex;
            }

            // find the fragment delimiter
            int fragmentIndex = url.indexOf('#', protocolEnd + 3);
            
            // a fragment delimiter ends the authority if it comes
            // before the path/query delimiter
            if ((pathIndex == -1)
                    || ((fragmentIndex != -1)
                            && (fragmentIndex < pathIndex)))
            {
                pathIndex = fragmentIndex;
            }
            
            String authority;
            String pathQueryFragment;
            // A pathIndex of -1 means the authority runs to the end and path, query and fragment
            // are all empty.
            if (pathIndex != -1) {
                authority = url.substring(protocolEnd + 3, pathIndex);
                pathQueryFragment = url.substring(pathIndex);
            }
            else {
                authority = url.substring(protocolEnd + 3);
                pathQueryFragment = "";
            }

            // protocolEnd is -1 when "://" is absent, so this substring throws and the constructor
            // reports the url as invalid.
            protocol = url.substring(0, protocolEnd);

            int userIndex = authority.indexOf('@');
            // The port colon is searched only after the '@', so a ':' inside the user info is not
            // taken as the port separator.
            int portIndex = authority.indexOf(':', userIndex + 1);

            userInfo = (userIndex != -1)
                        ? authority.substring(0, userIndex)
                        : null;
            // With no '@', userIndex is -1 and userIndex + 1 is 0, so the host starts at the
            // beginning of the authority.
            host = (portIndex != -1)
                    ? authority.substring(userIndex + 1, portIndex)
                    : authority.substring(userIndex + 1);
            // Example: authority "u@h:8080" gives user info "u", host "h" and port 8080; without a
            // colon the port is -1.
            port = (portIndex != -1)
                    ? Integer.parseInt(authority.substring(portIndex + 1))
                    : -1;

            parsePathQuery(pathQueryFragment);
        }
        catch (Exception e) {
            throw new InvalidUrlException(url);
        }
    }

    /**
     * Sets path, query and fragment; an empty input gives an empty path with a null query and
     * fragment.
     */
    private void parsePathQuery(String pathQueryFragment) {
        int queryIndex = pathQueryFragment.indexOf('?');
        int fragmentIndex = pathQueryFragment.indexOf('#');
        // A '?' after the '#' belongs to the fragment, so the query is dropped; a missing '?' is
        // -1 and never passes this check.
        if ((fragmentIndex != -1)
                && (fragmentIndex < queryIndex))
        {
            queryIndex = -1;
        }
        
        // without a query delimiter this is the path up to the fragment
        String query = (fragmentIndex != -1)
                        ? pathQueryFragment.substring(queryIndex + 1, fragmentIndex)
                        : pathQueryFragment.substring(queryIndex + 1);
        // Example: "/a?b#c" gives path "/a", query "b" and fragment "c"; "/a#c" gives path "/a"
        // and a null query.
        path = (queryIndex != -1)
                ? pathQueryFragment.substring(0, queryIndex)
                : query;
        this.query = (queryIndex != -1)
                    ? query
                    : null;
        fragment = (fragmentIndex != -1)
                    ? pathQueryFragment.substring(fragmentIndex + 1)
                    : null;
    }

    /**
     * Constructs a <code>ParsedUrl</code> from the
     * specified parameters.
     *
     * @param  protocol  the protocol for this URL
     * @param  host      the host for this URL
     * @param  port      the port for this URL
     * @param  pathQuery  the file path and query string for this URL
     */
    public ParsedUrl(String protocol, String host, int port, String pathQuery)
            throws InvalidUrlException
    {
        // User info is always null on this path, so toString never prints an '@' for such a URL.
        try {
            this.protocol = protocol;
            userInfo = null;
            this.host = host;
            this.port = port;

            parsePathQuery(pathQuery);
        }
        catch (Exception e) {
            // The message is rebuilt from the fields because no full URL string was passed in.
            throw new InvalidUrlException(this.protocol + "://" + getAuthority() + pathQuery);
        }
    }

    /**
     * Returns the combination of host and port for this URL.
     * Note that this includes only the host and optional port information.
     * The protocol, userInfo, query, path, and fragment are not included.
     *
     * @return  the combination of host and port for this URL
     */
    public final String getAuthority() {
        String authority = host;
        if (port != -1) {
            authority += ":" + port;
        }
        return authority;
    }

    /**
     * Returns the combination of path and query, with
     * a leading '?' delimiter if <code>query</code> is
     * non-null.
     *
     * @return  the combination of path and query
     */
    public final String getPathAndQuery() {
        String pathAndQuery = path;
        if (query != null) {
            pathAndQuery += "?" + query;
        }
        return pathAndQuery;
    }
    
    /**
     * The result should match the parsed input, except that an empty user info before '@' is kept
     * and printed again.
     */
    public final String toString() {
        String ret = this.protocol + "://";
        if (this.userInfo != null) {
            ret += this.userInfo + "@";
        }
        ret += this.host;
        if (port != -1) {
            ret += ":" + port;
        }
        ret += path;
        if (query != null) {
            ret += "?" + query;
        }
        if (fragment != null) {
            ret += "#" + fragment;
        }
        return ret;
    }

    public String protocol;
    private String userInfo;
    String host;
    int port;
    public String path;
    public String query;
    String fragment;
}
