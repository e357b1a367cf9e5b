/*
 * Holds a parsed version as major, minor, micro and patch numbers, an optional qualifier and the
 * source string, and orders and compares such versions. A shared Parser walks a fresh Scanner over
 * each input. Input that is null, empty or does not start with a digit becomes an unknown version
 * with every part zero. Ordering, equality and hashing use the numeric parts and the case-folded
 * qualifier, never the unknown flag.
 */
package com.torronix.scan.version;

/**
 * A value class representing a parsed version.
 */
final class VersionNumber implements Comparable {

    private final static Parser defaultParser = new Parser(4);

    /**
     * An unknown version is never a release and never at least any version.
     */
    private final boolean unknown;
    private final long major;
    private final long minor;
    private final long micro;
    private final long patch;
    /**
     * Null when there is none; otherwise the text after a dot or dash, cut at the first plus sign.
     */
    private final String qualifier;
    /**
     * The whole input, except that a base version keeps only the consumed numeric prefix, for
     * example 7 from 7-rc.
     */
    private final String versionString;

    private VersionNumber(long major, long minor, long micro, long patch, String qualifier, String versionString, boolean unknown) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.patch = patch;
        this.qualifier = qualifier;
        this.versionString = versionString;
        this.unknown = unknown;
    }

    public boolean hasQualifier() {
        return qualifier != null && qualifier.toUpperCase().startsWith("");
    }

    /**
     * Text after the numbers that starts with neither a dot nor a dash, as in 7x, leaves the
     * qualifier null, so 7x still counts as a release.
     */
    public boolean isRelease() {
        return !unknown && qualifier == null;
    }

    /**
     * Versions with no qualifier, and unknown ones, return themselves. Otherwise the string is
     * parsed again keeping only the numeric prefix, so 7-rc gives 7.
     */
    public VersionNumber baseVersion() {
        if (unknown || qualifier == null) {
            return this;
        }
        return defaultParser.parseBaseVersion(versionString);
    }

    /**
     * Returns at the first differing part, from major down to patch. If all parts are equal the
     * result is true, so qualifiers are ignored and 7-beta is at least 7. The argument's unknown
     * flag is not checked.
     */
    public boolean isAtLeast(VersionNumber version) {
        if (unknown) {
            return false;
        }
        if (major > version.major) {
            return true;
        }
        if (major < version.major) {
            return false;
        }
        if (minor > version.minor) {
            return true;
        }
        if (minor < version.minor) {
            return false;
        }
        if (micro > version.micro) {
            return true;
        }
        if (micro < version.micro) {
            return false;
        }
        if (patch > version.patch) {
            return true;
        }
        return (patch >= version.patch);
    }

    /**
     * After the numeric parts, a missing qualifier sorts after any qualifier, so 7 is later than
     * 7-rc. Two qualifiers compare case-insensitively as plain strings, so rc10 sorts before rc9.
     */
    public int compareVersions(VersionNumber other) {
        if (major != other.major) {
            return (int) (major - other.major);
        }
        if (minor != other.minor) {
            return (int) (minor - other.minor);
        }
        if (micro != other.micro) {
            return (int) (micro - other.micro);
        }
        if (patch != other.patch) {
            return (int) (patch - other.patch);
        }
        // No qualifier is always later - 1.0 > 1.0-beta
        if (qualifier == null) {
            return other.qualifier == null ? 0 : 1;
        }
        if (other.qualifier == null) {
            return -1;
        }
        return qualifier.toLowerCase().compareTo(other.qualifier.toLowerCase());
    }

    @Override
    public boolean equals(Object other) {
        // Equality goes through compareVersions, so the case of the qualifier never affects it.
        return other instanceof VersionNumber && compareVersions((VersionNumber) other) == 0;
    }

    @Override
    public int hashCode() {
        // Folds each long's high and low halves as Long.hashCode does, and lowercases the
        // qualifier, which keeps hashes consistent with the case-insensitive equals.
        int result = (int) (major ^ (major >>> 32));
        result = 31 * result + (int) (minor ^ (minor >>> 32));
        result = 31 * result + (int) (micro ^ (micro >>> 32));
        result = 31 * result + (int) (patch ^ (patch >>> 32));
        result = 31 * result + (qualifier != null ? qualifier.toLowerCase().hashCode() : 0);
        return result;
    }

    public String getVersionString() {
        return versionString;
    }

    @Override
    public String toString() {
        return getVersionString();
    }

    public static VersionNumber parse(String versionString) {
        return defaultParser.parse(versionString);
    }

    @Override
    public int compareTo(Object other) {
        return compareVersions((VersionNumber)other);
    }

    private static final class Parser {

        private final int depth;

        /**
         * @param depth the number of numeric parts to consider
         */
        private Parser(int depth) {
            this.depth = depth;
        }

        private VersionNumber parse(String versionString) {
            return parseVersion(versionString, false);
        }

        private VersionNumber parseBaseVersion(String versionString) {
            return parseVersion(versionString, true);
        }

        private VersionNumber parseVersion(String versionString, boolean baseVersionOnly) {
            // A null input stays null as the version string, so toString then returns null.
            if (versionString == null || versionString.length() == 0) {
                return unknownVersion(versionString);
            }

            Scanner scanner = new Scanner(versionString);

            long major = 0;
            long minor = 0;
            long micro = 0;
            long patch = 0;

            if (!scanner.atDigit()) {
                return unknownVersion(versionString);
            }
            // A digit run too long for a long makes Long.parseLong throw NumberFormatException out
            // of parse.
            major = scanner.readNumber();
            if (scanner.atDigitAfterSeparator()) {
                scanner.advance();
                minor = scanner.readNumber();
                if (scanner.atDigitAfterSeparator()) {
                    scanner.advance();
                    micro = scanner.readNumber();
                    if (depth > 3 && scanner.atDigitAfterSeparator('.', '_')) {
                        scanner.advance();
                        patch = scanner.readNumber();
                    }
                }
            }

            // At the end of input, or when a base version is wanted, any qualifier is dropped and
            // only the consumed prefix is kept as the string.
            if (scanner.atEnd() || baseVersionOnly) {
                final String applicablePartOfVersionString = versionString.substring(0, scanner.position);
                return new VersionNumber(major, minor, micro, patch, null, applicablePartOfVersionString, false);
            }

            // A dot or dash that is not the last character starts the qualifier, which is read up
            // to a plus sign. So 7-rc+b gives qualifier rc with the whole string kept, while 7-
            // falls through with no qualifier.
            if (scanner.atDotOrDash()) {
                scanner.advance();
                return new VersionNumber(major, minor, micro, patch, scanner.readUntil('+'), versionString, false);
            }

            return new VersionNumber(major, minor, micro, patch, null, versionString, false);
        }

        /**
         * With every part zero and no qualifier, an unknown version ties with a parsed 0 in
         * compareVersions and equals.
         */
        private static VersionNumber unknownVersion(String versionString) {
            return new VersionNumber(0, 0, 0, 0, null, versionString, true);
        }

        private static final class Scanner {
            private final String input;
            private int position;

            private Scanner(String input) {
                this.input = input;
            }

            private boolean atDigit() {
                return position < input.length() && Character.isDigit(input.charAt(position));
            }

            private boolean atDigitAfterSeparator(char... separators) {
                return position < input.length() - 1
                        && atSeparator(separators) && Character.isDigit(input.charAt(position + 1));
            }

            private boolean atSeparator(char... separators) {
                char current = input.charAt(position);
                for (char separator : separators) {
                    if (current == separator) {
                        return true;
                    }
                }
                return false;
            }

            private boolean atDotOrDash() {
                return position < input.length() - 1 && atSeparator('.', '-');
            }

            /**
             * Leaves position on the first non-digit. Callers check for a digit first, since an
             * empty run would make parseLong throw.
             */
            private long readNumber() {
                int start = position;
                while (atDigit()) {
                    position++;
                }
                return Long.parseLong(input.substring(start, position));
            }

            private boolean atEnd() {
                return position == input.length();
            }

            private void advance() {
                position++;
            }

            /**
             * Reads from position up to but not including ch, or to the end when ch is absent.
             * Returns null at the end of input and leaves position unchanged.
             */
            private String readUntil(char ch) {
                if (position == input.length()) {
                    return null;
                }
                int until = position;
                while (until < input.length() && input.charAt(until) != ch) {
                    until++;
                }
                return input.substring(position, until);
            }
        }
    }
}
