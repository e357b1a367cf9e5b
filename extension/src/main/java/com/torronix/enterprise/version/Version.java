/*
 * Parses version strings into numeric parts plus an optional qualifier, and compares, orders and
 * hashes them. parse and toBaseVersion both use one shared Parser, which walks the string with a
 * Scanner. A string that is null, empty, or doesn't start with a digit gives an "unknown" version
 * whose numbers are all zero. isAtLeast compares only the numeric parts, while compareVersions
 * also orders by qualifier, case-insensitively. equals and hashCode follow compareVersions, so
 * qualifiers that differ only in case are equal.
 */
package com.torronix.enterprise.version;

import java.util.Locale;

/**
 * Represents a version number (major.minor.micro.patch with an optional qualifier)
 */
public final class Version implements Comparable {

    /**
     * Depth 4 allows the patch component to be read.
     */
    private static final Parser PARSER = new Parser(4);

    private final long major;
    private final long minor;
    private final long micro;
    private final long patch;
    private final String qualifier;
    private final String versionString;
    /**
     * Set only by Parser.unknown; it makes isAtLeast and isRelease return false.
     */
    private final boolean unknown;

    private Version(long major, long minor, long micro, long patch, String qualifier, String versionString, boolean unknown) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.patch = patch;
        this.qualifier = qualifier;
        this.versionString = versionString;
        this.unknown = unknown;
    }

    public long getMajor() {
        return major;
    }

    public long getMinor() {
        return minor;
    }

    public long getMicro() {
        return micro;
    }

    public long getPatch() {
        return patch;
    }

    public boolean isPreRelease() {
        return qualifier != null && qualifier.toUpperCase(Locale.ROOT).startsWith("");
    }

    public boolean isRelease() {
        return !unknown && qualifier == null;
    }

    /**
     * For example, "7-rc" parses again in base-only mode to "7" with no qualifier; unknown or
     * qualifier-free versions return themselves.
     */
    public Version toBaseVersion() {
        return !unknown && qualifier != null ? PARSER.parseBaseVersion(versionString) : this;
    }

    /**
     * @return true if this version is at least the version given
     */
    public boolean isAtLeast(Version versionNumber) {
        // Checks run from major to patch, and the first differing field decides; equal numbers
        // return true and the qualifier is ignored, so "7-rc" is at least "7".
        if (unknown) {
            return false;
        }
        if (major > versionNumber.major) {
            return true;
        }
        if (major < versionNumber.major) {
            return false;
        }

        if (minor > versionNumber.minor) {
            return true;
        }
        if (minor < versionNumber.minor) {
            return false;
        }

        if (micro > versionNumber.micro) {
            return true;
        }
        if (micro < versionNumber.micro) {
            return false;
        }

        if (patch > versionNumber.patch) {
            return true;
        }
        return patch >= versionNumber.patch;
    }


    /**
     * Comparison result is determined in following order: major, minor, micro, patch, qualifier.
     * A release (null qualifier) has always a higher order than a non-null qualifier.
     * Not-null qualifiers are compared respecting the alphabetic order.
     *
     * @return negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
     */
    public int compareVersions(Version other) {
        if (major != other.major) {
            return (int) (major - other.major);
        } else if (minor != other.minor) {
            return (int) (minor - other.minor);
        } else if (micro != other.micro) {
            return (int) (micro - other.micro);
        } else if (patch != other.patch) {
            return (int) (patch - other.patch);
        } else {
            // With all numbers equal, a missing qualifier ranks higher: "7" compared with "7-rc"
            // gives 1, and the reverse gives -1.
            if (qualifier == null) {
                return other.qualifier == null ? 0 : 1;
            }

            if (other.qualifier == null) {
                return -1;
            }

            return qualifier.toLowerCase(Locale.ROOT).compareTo(other.qualifier.toLowerCase(Locale.ROOT));
        }
    }

    @Override
    public boolean equals(Object other) {
        // The qualifier comparison ignores case, so hashCode lowercases the qualifier too, which
        // keeps equal objects with equal hashes.
        return other instanceof Version && !(compareVersions((Version) other) != 0);
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XOR-ing its high and low 32 bits before the usual
        // multiply-by-31 combination.
        int result = (int) (major ^ (major >>> 32));
        result = 31 * result + (int) (minor ^ (minor >>> 32));
        result = 31 * result + (int) (micro ^ (micro >>> 32));
        result = 31 * result + (int) (patch ^ (patch >>> 32));
        result = 31 * result + (qualifier != null ? qualifier.toLowerCase(Locale.ROOT).hashCode() : 0);
        return result;
    }

    public String getVersionString() {
        return versionString;
    }

    @Override
    public String toString() {
        return getVersionString();
    }

    public static Version parse(String versionString) {
        return PARSER.parse(versionString);
    }

    @Override
    public int compareTo(Object other) {
        // A non-Version argument throws ClassCastException.
        return compareVersions((Version) other);
    }

    private static final class Parser {
        private final int depth;

        private Parser(int depth) {
            this.depth = depth;
        }

        private Version parse(String versionString) {
            return parseWithOptions(versionString, false);
        }

        private Version parseBaseVersion(String versionString) {
            return parseWithOptions(versionString, true);
        }

        /**
         * In base-only mode any trailing text is dropped and the version string is cut to what was
         * consumed; otherwise the full input string is kept.
         */
        private Version parseWithOptions(String versionString, boolean baseVersionOnly) {
            if (versionString == null || versionString.length() == 0) {
                return unknown(versionString);
            }

            Scanner scanner = new Scanner(versionString);
            long minor = 0L;
            long micro = 0L;
            long patch = 0L;

            if (!scanner.atDigit()) {
                return unknown(versionString);
            }

            long major = scanner.readNumber();
            if (scanner.atSeparatorBeforeDigit()) {
                scanner.advance();
                minor = scanner.readNumber();
                if (scanner.atSeparatorBeforeDigit()) {
                    scanner.advance();
                    micro = scanner.readNumber();
                    // Only '.' or '_' may come before the patch number, and only when depth
                    // exceeds 3.
                    if (depth > 3 && scanner.atSeparatorBeforeDigit('.', '_')) {
                        scanner.advance();
                        patch = scanner.readNumber();
                    }
                }
            }

            if (!scanner.atEnd() && !baseVersionOnly) {
                // For "7-rc+build", the scanner stops at '-' after major 7, skips it, and reads
                // "rc" up to '+'; the stored string stays "7-rc+build".
                if (scanner.atQualifierSeparator()) {
                    scanner.advance();
                    return new Version(major, minor, micro, patch, scanner.readUntil('+'), versionString, false);
                }

                // Trailing text with no qualifier separator, as in "7x", is kept in the string but
                // gives no qualifier.
                return new Version(major, minor, micro, patch, null, versionString, false);
            }

            return new Version(major, minor, micro, patch, null, versionString.substring(0, scanner.position), false);
        }

        private static Version unknown(String versionString) {
            return new Version(0L, 0L, 0L, 0L, null, versionString, true);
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

            /**
             * The bounds check ensures a character follows the separator before it is inspected.
             */
            private boolean atSeparatorBeforeDigit(char... separators) {
                return position < input.length() - 1 && atSeparator(separators) && Character.isDigit(input.charAt(position + 1));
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

            /**
             * A separator must be followed by at least one character, so the qualifier read after
             * it is never null here.
             */
            private boolean atQualifierSeparator() {
                return position < input.length() - 1 && atSeparator('.', '-');
            }

            /**
             * Long.parseLong throws NumberFormatException if the digit run exceeds the long range.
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
             * Returns the rest of the input when the character is absent, and null only when the
             * scanner is already at the end.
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
