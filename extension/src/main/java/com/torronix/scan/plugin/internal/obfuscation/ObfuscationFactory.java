package com.torronix.scan.plugin.internal.obfuscation;

/**
 * A factory used to create an instance of a build scan data specific obfuscator.
 *
 * @param <T> the output of this factory
 */
public interface ObfuscationFactory<T> {

    /**
     * Receives the holder's three functions, including any replacement already set on them.
     */
    T create(UsernameObfuscator usernameObfuscator, HostnameObfuscator hostnameObfuscator, IpAddressObfuscator ipAddressObfuscator);
}
