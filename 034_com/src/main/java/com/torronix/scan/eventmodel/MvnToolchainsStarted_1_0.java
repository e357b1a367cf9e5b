/*
 * Event record with no fields; toString always returns the fixed text MvnToolchainsStarted_1_0{}.
 */
package com.torronix.scan.eventmodel;

@MavenVersion
@MavenExtensionVersion
public class MvnToolchainsStarted_1_0 implements EventData {
    @Override
    public String toString() {
        return "MvnToolchainsStarted_1_0{}";
    }
}
