/*
 * Field-less EventData marker; it keeps Object's identity-based equals and hashCode.
 */
package com.torronix.scan.eventmodel;

@MavenVersion
@MavenExtensionVersion
public class MvnToolchainsFinished_1_0 implements EventData {
}
