/*
 * Single-method contract for checking a collection of redirect URIs; returns nothing.
 */
package org.jalvovia.redirect;

import java.net.URI;
import java.util.Collection;

@FunctionalInterface
public interface RedirectValidator {

    void validateRedirects(Collection<URI> redirectLocationList);
}
