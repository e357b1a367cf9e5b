/*
 * Orders NormalizationIdentifier values by path type, then ignore mode, then normalize mode. Each
 * step uses a Guava explicit ordering that is reversed, so values listed first sort last. INSTANCE
 * is the combined comparator FingerprintCollector uses to order properties before merging them.
 */
package com.torronix.maven.testdistribution.extension.testselection;

import com.torronix.maven.common.fingerprint.normalization.NormalizationIdentifier;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.Ordering;

import java.util.Comparator;

public class NormalizationOrdering implements Comparator {

    /**
     * After reversal, ascending order runs from COMPILE_CLASSPATH to ABSOLUTE_PATH: comparing
     * CLASSPATH with ABSOLUTE_PATH is negative, since the explicit ordering ranks them 4 and 0
     * before reversal. A path type missing from this list makes the comparison throw.
     */
    static final Ordering<NormalizationIdentifier.PathType> PATH_TYPE_ORDERING = Ordering.explicit(
        NormalizationIdentifier.PathType.ABSOLUTE_PATH,
        NormalizationIdentifier.PathType.RELATIVE_PATH,
        NormalizationIdentifier.PathType.NAME_ONLY,
        NormalizationIdentifier.PathType.IGNORED_PATH,
        NormalizationIdentifier.PathType.CLASSPATH,
        NormalizationIdentifier.PathType.COMPILE_CLASSPATH
    ).reverse();

    /**
     * The same pattern applies here: IGNORE sorts before DEFAULT, and in the next ordering
     * NORMALIZE sorts before DEFAULT.
     */
    static final Ordering<NormalizationIdentifier.IgnoreMode> IGNORE_ORDERING = Ordering.explicit(
        NormalizationIdentifier.IgnoreMode.DEFAULT,
        NormalizationIdentifier.IgnoreMode.IGNORE
    ).reverse();

    static final Ordering<NormalizationIdentifier.NormalizeMode> NORMALIZE_ORDERING = Ordering.explicit(
        NormalizationIdentifier.NormalizeMode.DEFAULT,
        NormalizationIdentifier.NormalizeMode.NORMALIZE
    ).reverse();

    public static final Comparator<NormalizationIdentifier> PATH_TYPE_COMPARATOR = Comparator.comparing(rule -> rule.pathType, PATH_TYPE_ORDERING);

    public static final Comparator<NormalizationIdentifier> IGNORE_COMPARATOR = Comparator.comparing(rule -> rule.ignoreMode, IGNORE_ORDERING);

    public static final Comparator<NormalizationIdentifier> NORMALIZE_COMPARATOR = Comparator.comparing(rule -> rule.normalizeMode, NORMALIZE_ORDERING);

    static final NormalizationOrdering INSTANCE = new NormalizationOrdering();

    private final Comparator<NormalizationIdentifier> comparator;

    private NormalizationOrdering() {
        // Later comparators only break ties left by earlier ones, so path type dominates.
        this.comparator = PATH_TYPE_COMPARATOR
            .thenComparing(IGNORE_COMPARATOR)
            .thenComparing(NORMALIZE_COMPARATOR);
    }

    public int compareByRules(NormalizationIdentifier normalization1, NormalizationIdentifier normalization2) {
        return comparator.compare(normalization1, normalization2);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByRules((NormalizationIdentifier) o1, (NormalizationIdentifier) o2);
    }
}
