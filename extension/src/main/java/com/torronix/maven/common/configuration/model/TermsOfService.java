/*
 * Terms-of-service URL and acceptance; accept is a Boolean, so an unanswered choice stays null
 * rather than false.
 */
package com.torronix.maven.common.configuration.model;

import java.net.URI;

public class TermsOfService {

    public URI url;

    public Boolean accept;

}
