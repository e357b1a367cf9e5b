package com.torronix.maven.extension.api.scan;

import java.net.InetAddress;
import java.util.List;
import java.util.function.Function;

/**
 * Replaces identifying data with the result of a function before it is captured in the build scan.
 */
public interface BuildScanDataObfuscation {

    /**
     * Sets the function applied to the name of the user running the build.
     *
     * @param obfuscator the function
     */
    void username(Function<? super String, ? extends String> obfuscator);

    /**
     * Sets the function applied to the host name of the machine running the build.
     *
     * @param obfuscator the function
     */
    void hostname(Function<? super String, ? extends String> obfuscator);

    /**
     * Sets the function applied to the IP addresses of the machine running the build.
     *
     * @param obfuscator the function
     */
    void ipAddresses(Function<? super List<InetAddress>, ? extends List<String>> obfuscator);

}
