/*
 * Holds a terms URI and a boxed acceptance flag, which stays null until assigned.
 */
package com.torronix.maven.configuration.model;

import java.net.URI;

public class TermsOfService {

    public URI url;
    public Boolean accept;

}
