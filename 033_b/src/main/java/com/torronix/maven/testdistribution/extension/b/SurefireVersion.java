/*
 * Orders Surefire versions, including milestone and snapshot qualifiers. The numeric part is
 * compared first with the a_4 comparator; when that part is equal, compareQualifiers decides.
 * compareQualifiers ranks a missing qualifier above any present one, orders milestone qualifiers
 * numerically and otherwise uses case-insensitive text order. compareTo also accepts a version
 * string, which it parses first.
 */
package com.torronix.maven.testdistribution.extension.b;

import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SurefireVersion implements Comparable<Object> {

    private static final String MILESTONE_GROUP = "milestone";
    private static final String SNAPSHOT_GROUP = "snapshot";
    /**
     * The whole qualifier must match, e.g. "M6" or "M6-SNAPSHOT"; the digits and the optional
     * snapshot suffix are captured in named groups.
     */
    private static final Pattern MILESTONE_VERSION_PATTERN =
        Pattern.compile("M" + '(' + "?<" + MILESTONE_GROUP + '>' + "\\d+" + ')' + '(' + "?<" + SNAPSHOT_GROUP + '>' + "-SNAPSHOT" + ')' + '?');
    /**
     * The qualifier only breaks ties when the numeric parts compare equal.
     */
    private static final Comparator<SurefireVersion> QUALIFIER_CONSIDERING_COMPARATOR =
        Comparator.comparing(SurefireVersion::getVersionNumber, com.torronix.enterprise.version.b.a_4)
            .thenComparing(SurefireVersion::getQualifier, SurefireVersion::compareQualifiers);

    private final com.torronix.enterprise.version.b versionNumber;

    public static SurefireVersion of(String version) {
        return of(com.torronix.enterprise.version.b.a(version));
    }

    public static SurefireVersion of(com.torronix.enterprise.version.b versionNumber) {
        return new SurefireVersion(versionNumber);
    }

    private SurefireVersion(com.torronix.enterprise.version.b versionNumber) {
        this.versionNumber = versionNumber;
    }

    private com.torronix.enterprise.version.b getVersionNumber() {
        return versionNumber;
    }

    @com.torronix.c.b
    private String getQualifier() {
        return versionNumber.e();
    }

    @Override
    public int compareTo(Object o) {
        // Allows comparing with a plain string such as "3.0.0-M5", which is parsed on every call.
        return QUALIFIER_CONSIDERING_COMPARATOR.compare(this, getSurefireVersion(o));
    }

    private static SurefireVersion getSurefireVersion(final Object version) {
        final SurefireVersion compareTo;
        if (version instanceof SurefireVersion) {
            compareTo = (SurefireVersion) version;
        } else if (version instanceof String) {
            compareTo = SurefireVersion.of((String) version);
        } else {
            // Any other argument type is rejected rather than given an arbitrary order.
            throw new IllegalArgumentException("Can't compare " + version.getClass().getSimpleName() + " with " + SurefireVersion.class.getSimpleName());
        }
        return compareTo;
    }

    private static int compareQualifiers(@com.torronix.c.b String o1, @com.torronix.c.b String o2) {
        if (o1 == null) {
            // A version without a qualifier sorts after a qualified one with the same number, e.g.
            // 3.0.0 above 3.0.0-M6.
            return o2 == null ? 0 : +1;
        }
        if (o2 == null) {
            return -1;
        }

        final Matcher m1 = MILESTONE_VERSION_PATTERN.matcher(o1);
        final Matcher m2 = MILESTONE_VERSION_PATTERN.matcher(o2);
        // Both qualifiers must be milestones; a mix such as "M5" against "RC1" uses text order,
        // where "m5" sorts before "rc1".
        if (m1.matches() && m2.matches()) {
            return compareMilestoneQualifiers(m1, m2);
        } else {
            return compareQualifiersLexicographically(o1, o2);
        }
    }

    private static int compareMilestoneQualifiers(final Matcher m1, final Matcher m2) {
        final int milestone1 = Integer.parseInt(m1.group(MILESTONE_GROUP));
        final int milestone2 = Integer.parseInt(m2.group(MILESTONE_GROUP));
        if (milestone1 == milestone2) {
            // same milestone, check for snapshot
            if (m1.group(SNAPSHOT_GROUP) == null) {
                // Example: M6 against M6-SNAPSHOT gives +1, and two snapshots of the same
                // milestone compare equal.
                return m2.group(SNAPSHOT_GROUP) == null ? 0 : +1;
            }
            return m2.group(SNAPSHOT_GROUP) == null ? -1 : 0;
        } else {
            // Numeric comparison puts M10 above M9, which text order would reverse.
            return Integer.compare(milestone1, milestone2);
        }
    }

    private static int compareQualifiersLexicographically(String o1, String o2) {
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        return o1.toLowerCase(Locale.ROOT).compareTo(o2.toLowerCase(Locale.ROOT));
    }
}
