/*
 * Decides whether a reactive request may skip authentication, using settings bound under the auth
 * prefix. The private filter tries a global skip switch, then a trusted internal source header,
 * then exact paths, then wildcard patterns, then file suffixes, in that order. It returns true at
 * the first rule that matches.
 */
package com.miroro.aloha.auth.whitelist;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.AntPathMatcher;

public class WhiteList4File implements IWhiteList {

    @Autowired
    private WhiteListConfigProperties whiteListConfigProperties;

    /**
     * 判定是否在白名单中
     */
    @Override
    public boolean white(ServerHttpRequest request) {
        return whiteFilter(request);
    }
    private static final AntPathMatcher ANTPATHMATCHER = new AntPathMatcher();
    private boolean whiteFilter(ServerHttpRequest request) {
        if (whiteListConfigProperties.isSkipAuthCheck()) {
            return true;
        }

        String source = request.getHeaders().getFirst("aloha-source");
        // The source header is believed only from a caller inside the network that reaches us directly.
        InetSocketAddress caller = request.getRemoteAddress();
        // Trust needs the exact header value, no forwarding header, and a loopback or
        // private-range remote address; a missing address fails this rule.
        if ("message-center".equals(source) && request.getHeaders().getFirst("X-Forwarded-For") == null
                && caller != null && caller.getAddress() != null
                && (caller.getAddress().isLoopbackAddress() || caller.getAddress().isSiteLocalAddress())) {
            return true;
        }

        URI uri = request.getURI();
        List<String> ignoreUrls = whiteListConfigProperties.getIgnoreUrls();
        if (CollectionUtils.isNotEmpty(ignoreUrls) && ignoreUrls.contains(uri.getRawPath())) {
            return true;
        }

        if (CollectionUtils.isNotEmpty(ignoreUrls)) {
            for (String igUrl : ignoreUrls) {
                if (igUrl.contains("*") && ANTPATHMATCHER.match(igUrl, uri.getRawPath())) {
                    return true;
                }
            }
        }

        List<String> ignoreSuffixs = whiteListConfigProperties.getIgnoreSuffixs();
        String url = uri.getRawPath();
        int dotIndex = url.lastIndexOf(".");
        String suffix = null;
        if(dotIndex > -1){
            // Text after the last dot anywhere in the path is lowercased, so /static/App.JS yields
            // js. Configured suffixes therefore need to be lowercase and written without the dot.
            suffix = url.substring(dotIndex + 1).toLowerCase();
        }
        return CollectionUtils.isNotEmpty(ignoreSuffixs) && ignoreSuffixs.contains(suffix);
    }

}
