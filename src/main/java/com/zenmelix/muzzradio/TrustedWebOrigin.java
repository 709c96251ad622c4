/*
 * Decides whether two URL strings share one origin. Both must parse and have a scheme and host,
 * schemes and hosts must match ignoring case, and ports must match once defaults are filled in.
 * Null input is treated as "", and any parse failure yields false rather than an exception.
 */
package com.zenmelix.muzzradio;

import java.net.URI;

/**
 * Exact-match guard comparing scheme, host and effective port of two URLs.
 */
final class TrustedWebOrigin {
    private TrustedWebOrigin() {}

    static boolean matches(String rawExpectedUrl, String rawCandidateUrl) {
        try {
            URI expected = new URI(rawExpectedUrl == null ? "" : rawExpectedUrl.trim());
            URI candidate = new URI(rawCandidateUrl == null ? "" : rawCandidateUrl.trim());
            return expected.getScheme() != null && expected.getHost() != null
                && candidate.getScheme() != null && candidate.getHost() != null
                && expected.getScheme().equalsIgnoreCase(candidate.getScheme())
                && expected.getHost().equalsIgnoreCase(candidate.getHost())
                && effectivePort(expected) == effectivePort(candidate);
        } catch (Exception invalidUrl) {
            return false;
        }
    }

    private static int effectivePort(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        if ("https".equalsIgnoreCase(uri.getScheme())) return 443;
        if ("http".equalsIgnoreCase(uri.getScheme())) return 80;
        return -1;
    }
}
