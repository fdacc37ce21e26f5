/*
 * Classifies URLs by prefix and host: blank pages, a share link, and whether a URL is allowed by a
 * fixed prefix list or host list.
 */
package net.zalsarix.app;

import android.net.Uri;

public class UrlMatcher {
    /**
     * A prefix check, so about:blank followed by a fragment also counts as blank.
     */
    public boolean isBlank(String url) {
        return url.startsWith("about:blank");
    }

    public boolean isFacebookShare(String url) {
        return url.startsWith("https://www.facebook.com/sharer");
    }

    /**
     * Three fixed prefixes are accepted without a host check; the third needs an &url= parameter
     * as well. Other URLs need a host matching one of three domains, and a URL without a host is
     * refused.
     */
    public boolean isAllowed(String url) {
        if (url.startsWith("https://traffic.outbrain.com/")) {
            return true;
        }
        if (url.startsWith("https://click.plista.com/")) {
            return true;
        }
        if (url.startsWith("https://trc.taboola.com/newsgroupmedia") && url.contains("&url=")) {
            return true;
        }
        Uri uri = Uri.parse(url);
        if (uri.getHost() == null) {
            return false;
        }
        if (hostMatches(uri.getHost(), "newsgroup.example")) {
            return true;
        }
        if (hostMatches(uri.getHost(), "newsgroup-media.example")) {
            return true;
        }
        if (hostMatches(uri.getHost(), "paypal.com")) {
            return true;
        }
        return false;
    }

    private boolean hostMatches(String host, String domain) {
        String h = host.toLowerCase();
        return h.equals(domain) || h.endsWith("." + domain);
    }
}
