/*
 * Converts between Unix permission modes and what the default file system supports. When POSIX
 * attributes are available, the nine owner, group and others bits map one to one onto
 * PosixFilePermission values through a shared table. On DOS-style file systems only the read-only
 * flag is stored, tied to the owner write bit. Otherwise reading falls back to fixed modes and
 * writing changes nothing. Which path is taken is decided once, when the class loads.
 */
package com.torronix.maven.cache.extension.wiring;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class FileModes {

    private enum Permission {
        /**
         * Each constant sets the same bit for owner and group only, so the DOS mode built from all
         * three is 0770 and others never get any bit.
         */
        EXECUTE(0110), WRITE(0220), READ(0440);

        private int mode;

        Permission(int mode) {
            this.mode = mode;
        }
    }

    /**
     * Filled once by the static block and read in both conversion directions. Each permission has
     * its own single bit, for example OWNER_READ 0400 and OTHERS_EXECUTE 01.
     */
    private static Map<PosixFilePermission, Integer> permissionBits = new EnumMap<PosixFilePermission, Integer>(PosixFilePermission.class);

    static {
        permissionBits.put(PosixFilePermission.OWNER_EXECUTE, 0100);
        permissionBits.put(PosixFilePermission.OWNER_WRITE, 0200);
        permissionBits.put(PosixFilePermission.OWNER_READ, 0400);
        permissionBits.put(PosixFilePermission.GROUP_EXECUTE, 010);
        permissionBits.put(PosixFilePermission.GROUP_WRITE, 020);
        permissionBits.put(PosixFilePermission.GROUP_READ, 040);
        permissionBits.put(PosixFilePermission.OTHERS_EXECUTE, 01);
        permissionBits.put(PosixFilePermission.OTHERS_WRITE, 02);
        permissionBits.put(PosixFilePermission.OTHERS_READ, 04);
    }

    /**
     * Checked once against the default file system, so getUnixMode and applyUnixMode take the same
     * branch for as long as the class is loaded.
     */
    private static final boolean posixSupported = FileSystems.getDefault().supportedFileAttributeViews().contains("posix");
    private static final boolean dosSupported = FileSystems.getDefault().supportedFileAttributeViews().contains("dos");

    /**
     * Applies the specified mode to a file.
     * In general, only the lower 9 bits are important and those map to the permissions for user, group and world.
     *
     * @param file the file to apply mode to
     * @param mode the mode to apply
     */
    static void applyUnixMode(File file, int mode) throws IOException {
        // POSIX is preferred when both views exist; with neither, the method returns without
        // changing the file.
        if (posixSupported) {
            Files.setPosixFilePermissions(file.toPath(), toPosixPermissions(mode));
        } else if (dosSupported) {
            DosFileAttributeView attributeView = Files.getFileAttributeView(file.toPath(), DosFileAttributeView.class);
            // Only the owner write bit counts here: 0644 leaves the file writable, while 0444 or
            // 0555 make it read-only.
            boolean readonly = (mode & permissionBits.get(PosixFilePermission.OWNER_WRITE)) == 0;
            attributeView.setReadOnly(readonly);
        }
    }

    /**
     * Converts a unix mode value into java nio {@link PosixFilePermission}s.
     */
    private static Set<PosixFilePermission> toPosixPermissions(int mode) {
        Set<PosixFilePermission> permissions = new HashSet<>();
        for (Map.Entry<PosixFilePermission, Integer> permission : permissionBits.entrySet()) {
            // A bit set in mode adds its permission; for 0754 this yields owner read, write and
            // execute, group read and execute, and others read. Bits above the lowest nine are
            // ignored.
            if ((mode & permission.getValue()) != 0) {
                permissions.add(permission.getKey());
            }
        }
        return permissions;
    }

    static int getUnixMode(File f) {
        if (f == null) {
            throw new NullPointerException("File is null.");
        }
        // A missing file is rejected here, before any of the three readers runs.
        if (!f.exists()) {
            throw new IllegalArgumentException("File " + f + " does not exist.");
        }
        return posixSupported ? readPosixMode(f) : dosSupported ? getDosMode(f) : defaultMode(f);
    }

    private static int defaultMode(File f) {
        // Without any permission view, directories report 0755 and files 0644.
        return f.isDirectory() ? 0755 : 0644;
    }

    private static int readPosixMode(File f) {
        try {
            Set<PosixFilePermission> posixFilePermissions = Files.getPosixFilePermissions(f.toPath());
            int mode = 0;
            for (Map.Entry<PosixFilePermission, Integer> permission : permissionBits.entrySet()) {
                if (posixFilePermissions.contains(permission.getKey())) {
                    // Adding works like OR because each table value is a distinct bit; owner read
                    // and write plus group read give 0400 + 0200 + 040 = 0640.
                    mode += permission.getValue();
                }
            }
            return mode;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Set<Permission> getDosPermissions(File f) {
        Set<Permission> permissions = EnumSet.allOf(Permission.class);
        if (readDosAttributes(f).isReadOnly()) {
            // A read-only file drops WRITE, turning 0770 into 0550.
            permissions.remove(Permission.WRITE);
        }
        return permissions;
    }

    private static DosFileAttributes readDosAttributes(File f) {
        try {
            return Files.getFileAttributeView(f.toPath(), DosFileAttributeView.class).readAttributes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Integer getDosMode(File f) {
        int mode = 0;
        for (Permission permission : getDosPermissions(f)) {
            mode += permission.mode;
        }
        return mode;
    }
}
