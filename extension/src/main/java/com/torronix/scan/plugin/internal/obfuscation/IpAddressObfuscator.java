/*
 * Turns a list of InetAddress values into strings. The default function maps each address to its
 * getHostAddress text, keeping order and size, and a replacement may be installed once.
 */
package com.torronix.scan.plugin.internal.obfuscation;

import com.torronix.scan.plugin.internal.FeedbackReporter;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class IpAddressObfuscator extends Obfuscator<List<InetAddress>, List<String>> {

    IpAddressObfuscator(FeedbackReporter feedbackReporter, boolean logWarningWord) {
        super(feedbackReporter, logWarningWord, "IP addresses", input -> {
            // Null input stays null, and validate accepts a null result too.
            if (input == null) {
                return null;
            }
            List<String> output = new ArrayList<String>(input.size());
            for (InetAddress inetAddress : input) {
                output.add(inetAddress.getHostAddress());
            }
            return output;
        });
    }

    @Override
    protected void validate(List<String> obfuscated) {
        if (obfuscated != null) {
            for (String address : obfuscated) {
                if (address == null) {
                    throw new IllegalStateException("Obfuscated list of IP addresses contains a null element.");
                }
            }
        }
    }

}
