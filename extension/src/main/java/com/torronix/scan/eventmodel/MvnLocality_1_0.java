/*
 * Event payload recording locale language, country and variant, a time zone id and the zone's
 * offset in milliseconds; the four strings are required.
 */
package com.torronix.scan.eventmodel;

import com.torronix.maven.extension.internal.dep.com.fasterxml.jackson.annotation.JsonCreator;

@MavenVersion
@MavenExtensionVersion
public class MvnLocality_1_0 implements EventData {

    public final String localeLanguage;
    public final String localeCountry;
    public final String localeVariant;
    public final String timeZoneId;
    /**
     * The offset is an int of milliseconds; for example, UTC+05:30 is 19,800,000 ms, well inside
     * the int range.
     */
    public final int timeZoneOffsetMillis;

    @JsonCreator
    public MvnLocality_1_0(String localeLanguage, String localeCountry, String localeVariant, String timeZoneId, int timeZoneOffsetMillis) {
        this.localeLanguage = Preconditions.checkNotNull(localeLanguage);
        this.localeCountry = Preconditions.checkNotNull(localeCountry);
        this.localeVariant = Preconditions.checkNotNull(localeVariant);
        this.timeZoneId = Preconditions.checkNotNull(timeZoneId);
        this.timeZoneOffsetMillis = timeZoneOffsetMillis;
    }

}
