package com.torronix.maven.mojo;

import javax.inject.Inject;

import org.apache.maven.plugin.AbstractMojo;

/**
 * The provision-access-key goal (com.torronix:gradle-enterprise-maven-extension:&lt;version&gt;:provision-access-key,
 * described in META-INF/maven/plugin.xml). The work is done by the extension's MvnAccessKeyProvisioner, so the key
 * goes to the server and keys.properties the extension itself uses.
 */
public final class ProvisionAccessKeyMojo extends AbstractMojo {

    private final MvnAccessKeyProvisioner accessKeyProvisioner;

    @Inject
    public ProvisionAccessKeyMojo(MvnAccessKeyProvisioner accessKeyProvisioner) {
        this.accessKeyProvisioner = accessKeyProvisioner;
    }

    @Override
    public void execute() {
        accessKeyProvisioner.provision();
    }
}
