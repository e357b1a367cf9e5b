/*
 * Supplies redirect validators: a shared do-nothing one, and one passing each location that fails
 * isAllowed to a caller-given consumer.
 */
package org.jalvovia.redirect;

import java.net.URI;
import java.util.Collection;
import java.util.Objects;
import java.util.function.Consumer;

public class RedirectValidators {
    /**
     * No-op validator implementation.
     * Every redirect is automatically allowed.
     */
    public static class NoOpRedirectValidator implements RedirectValidator {

        public static final NoOpRedirectValidator INSTANCE = new NoOpRedirectValidator();

        @Override
        public void validateRedirects(Collection<URI> redirectLocationList) {
            // do nothing
        }
    }

    public static RedirectValidator insecureRedirectValidator(Consumer<URI> insecureRedirect) {
        Objects.requireNonNull(insecureRedirect, "insecureRedirect must not be null");
        return redirectLocations -> redirectLocations.stream().filter(url -> !isAllowed(url)).forEach(insecureRedirect);
    }

    // Loopback redirects and any scheme other than plain http are allowed.
    public static boolean isAllowed(URI url) {
        // Exact host text match, so localhost or ::1 don't qualify here.
        if ("127.0.0.1".equals(url.getHost())) {
            return true;
        }

        String scheme = url.getScheme();
        // A null scheme, as in a relative URI, also counts as allowed.
        return !"http".equalsIgnoreCase(scheme);
    }
}
