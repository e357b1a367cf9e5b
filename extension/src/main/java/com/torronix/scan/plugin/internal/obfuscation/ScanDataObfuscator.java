/*
 * Creates the username, hostname and IP address masking functions together and exposes them as
 * plain Functions that callers can apply. It hands all three to a factory when build is called,
 * and all three share the given FeedbackReporter and warning-word flag.
 */
package com.torronix.scan.plugin.internal.obfuscation;

import com.torronix.scan.plugin.internal.FeedbackReporter;

import java.net.InetAddress;
import java.util.List;
import java.util.function.Function;

/**
 * Holder for all build scan related obfuscators.
 *
 * @param <T> the return type of the {@link ObfuscationFactory}
 */
public final class ScanDataObfuscator<T> {

    private final UsernameObfuscator usernameObfuscator;
    private final HostnameObfuscator hostnameObfuscator;
    private final IpAddressObfuscator ipAddressObfuscator;
    private final ObfuscationFactory<T> obfuscationFactory;

    /**
     * Each instance owns its own three functions; the IP one defaults to host-address strings, and
     * the other two return their input unchanged.
     */
    public ScanDataObfuscator(FeedbackReporter feedbackReporter, boolean logWarningWord, ObfuscationFactory<T> buildScanDataObfuscationFactory) {
        usernameObfuscator = new UsernameObfuscator(feedbackReporter, logWarningWord);
        hostnameObfuscator = new HostnameObfuscator(feedbackReporter, logWarningWord);
        ipAddressObfuscator = new IpAddressObfuscator(feedbackReporter, logWarningWord);
        this.obfuscationFactory = buildScanDataObfuscationFactory;
    }

    public Function<String, String> getUsernameObfuscator() {
        return usernameObfuscator;
    }

    public Function<String, String> getHostnameObfuscator() {
        return hostnameObfuscator;
    }

    public Function<List<InetAddress>, List<String>> getIpAddressObfuscator() {
        return ipAddressObfuscator;
    }

    /**
     * The factory gets the same objects the getters return, not copies, so replacements set on
     * them are visible through it.
     */
    public T build() {
        return obfuscationFactory.create(usernameObfuscator, hostnameObfuscator, ipAddressObfuscator);
    }
}
