/*
 * Server settings for the remote cache, plus one fixed credentials holder.
 */
package com.torronix.maven.common.configuration.model;

@SuppressWarnings("NullAway")
public class RemoteBuildCacheServerConfiguration extends ServerConfiguration {
    public final Credentials credentials = new Credentials();
}
