/*
 * Event record with no fields; toString always returns the fixed text MvnToolchainsFinished_1_0{}.
 */
package com.torronix.scan.eventmodel;

@MavenVersion
@MavenExtensionVersion
public class MvnToolchainsFinished_1_0 implements EventData {
    @Override
    public String toString() {
        return "MvnToolchainsFinished_1_0{}";
    }
}
