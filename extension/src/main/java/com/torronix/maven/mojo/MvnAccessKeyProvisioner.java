package com.torronix.maven.mojo;

/**
 * Provisions an access key for the build scan server and saves it.
 */
public interface MvnAccessKeyProvisioner {

    void provision();

}
