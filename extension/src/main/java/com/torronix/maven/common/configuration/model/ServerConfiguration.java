/*
 * Raw server settings; allowUntrusted is a Boolean, so an unset value stays null, which
 * GradleEnterpriseServerConfiguration.from treats as false.
 */
package com.torronix.maven.common.configuration.model;

import java.net.URI;

public class ServerConfiguration {

    public String id;

    public URI url;

    public Boolean allowUntrusted;

}
