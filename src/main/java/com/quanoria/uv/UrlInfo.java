/*
 * Splits a URL into host, port and optional user and password, and records where the user info
 * sits so the URL can be rebuilt without it.
 */
package com.quanoria.uv;

/**
 * The parts of a URL "scheme://[user[:password]@]host[:port][/path]".
 */
public final class UrlInfo {

	private final String url;
	public final String host;
	public final int    port;
	public final String username;
	public final String password;

	private final int authorizationStart;
	private final int authorizationEnd;

	private UrlInfo(final String url, final String host, final int port, final String username, final String password, final int authorizationStart, final int authorizationEnd) {
		this.url = url;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		this.authorizationStart = authorizationStart;
		this.authorizationEnd = authorizationEnd;
	}

	/**
	 * @throws IllegalArgumentException if the URL has no scheme or a bad port.
	 */
	public static UrlInfo parseUrl(final String url, final int defaultPort) {
		final int start = url.indexOf("://");
		if (start < 0) {
			throw new IllegalArgumentException("Invalid URL: "+url);
		}

		final int authorityStart = start+3;
		int authorityEnd = authorityStart;
		// The authority ends at the first '/', '?' or '#', or at the end of the string.
		while (authorityEnd < url.length() && "/?#".indexOf(url.charAt(authorityEnd)) < 0) {
			authorityEnd++;
		}

		// The search runs back from the end of the authority, so an '@' in the path is ignored; a
		// hit before authorityStart means there is no user info.
		final int at = url.lastIndexOf('@', authorityEnd-1);
		String username = null;
		String password = null;
		int hostStart = authorityStart;
		if (at >= authorityStart) {
			final String userInfo = url.substring(authorityStart, at);
			final int colon = userInfo.indexOf(':');
			username = colon < 0 ? userInfo : userInfo.substring(0, colon);
			password = colon < 0 ? null : userInfo.substring(colon+1);
			hostStart = at+1;
		}

		final String hostPort = url.substring(hostStart, authorityEnd);
		final int portColon = hostPort.lastIndexOf(':');
		String host = hostPort;
		int port = defaultPort;
		// The port colon must come after any ']' so that colons inside an IPv6 literal are
		// skipped. With "[::1]:8554", the last ':' is at 5 and the ']' at 4, so the port is 8554.
		// With "[::1]", the last ':' is at 2, before the ']', so the default port applies.
		if (portColon >= 0 && portColon > hostPort.lastIndexOf(']')) {
			host = hostPort.substring(0, portColon);
			try {
				port = Integer.parseInt(hostPort.substring(portColon+1));
			} catch (final NumberFormatException e) {
				throw new IllegalArgumentException("Invalid port in URL: "+url, e);
			}
		}

		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length()-1);
		}

		// Without user info the start is -1; otherwise the end is just past the '@'.
		return new UrlInfo(url, host, port, username, password, at >= authorityStart ? authorityStart : -1, hostStart);
	}

	/**
	 * @return the URL without its "user[:password]@" part.
	 */
	public String getUrlWithoutAuthorization() {
		return authorizationStart < 0 ? url : url.substring(0, authorizationStart)+url.substring(authorizationEnd);
	}
}
