package com.torronix.maven.common.proxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Built from a proxy's nonProxyHosts setting ("|" or "," separated host names, "*" as wildcard,
 * case-insensitive). It matches the hosts that go through the proxy, i.e. none of those listed.
 */
final class NonProxyMatcher {

    private final List<Pattern> nonProxyHosts;

    private NonProxyMatcher(List<Pattern> nonProxyHosts) {
        this.nonProxyHosts = nonProxyHosts;
    }

    static NonProxyMatcher of(String nonProxyHosts) {
        List<Pattern> patterns = new ArrayList<>();
        if (nonProxyHosts != null) {
            for (String host : nonProxyHosts.split("[|,]")) {
                String trimmed = host.trim().toLowerCase(Locale.ROOT);
                if (!trimmed.isEmpty()) {
                    patterns.add(Pattern.compile(Pattern.quote(trimmed).replace("*", "\\E.*\\Q")));
                }
            }
        }
        return new NonProxyMatcher(patterns);
    }

    boolean matches(String host) {
        if (host == null) {
            return true;
        }
        String lowerCaseHost = host.toLowerCase(Locale.ROOT);
        return nonProxyHosts.stream().noneMatch(p -> p.matcher(lowerCaseHost).matches());
    }

}
