/*
 * Classifies where an extension's classes were loaded from. detect takes a code source and class
 * loader key and reads the realm id when the loader is a Plexus ClassRealm. A file: location is
 * turned into a File and a file reference from FileRefFactory, and an application type is then
 * picked from the realm id and the reference's root and path. A missing, non-file or unparsable
 * location yields UNKNOWN with only the realm id filled in, so callers must allow a null fileRef
 * and file.
 */
package com.torronix.maven.scan.extension.internal.capture.extensiondetection;

import com.torronix.maven.scan.extension.internal.capture.fileref.FileRefFactory;
import com.torronix.nullability.Nullable;
import com.torronix.scan.eventmodel.maven.extensions.MvnExtensionApplicationType_1;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRefRootType_1;
import com.torronix.scan.eventmodel.maven.fileref.MvnFileRef_1_0;
import com.torronix.scan.plugin.internal.logging.BuildLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

import org.codehaus.plexus.classworlds.realm.ClassRealm;

final class CodeSourceDetector {

    private static final String PLEXUS_CORE_REALM_ID = "plexus.core";
    private static final String MAVEN_EXT_REALM_ID = "maven.ext";
    /**
     * These prefixes are matched with startsWith, so only the start of a realm id matters and the
     * rest of the id is ignored.
     */
    private static final String CORE_EXTENSION_PREFIX = "coreExtension>";
    private static final String EXTENSION_PREFIX = "extension>";
    private final FileRefFactory fileRefFactory;
    private final BuildLogger logger;

    CodeSourceDetector(FileRefFactory fileRefFactory, BuildLogger logger) {
        this.fileRefFactory = fileRefFactory;
        this.logger = logger;
    }

    @SuppressFBWarnings(value = "SECPTI", justification = "Locations of extension listeners are not provided by the user")
    DetectionResult detect(ExtensionCapture.CodeSourceKey codeSourceKey) {
        // The realm id is read before the location checks, so even the UNKNOWN results carry it
        // when the loader is a ClassRealm.
        @Nullable String realmId = realmIdOf(codeSourceKey.classLoader);
        @Nullable
        URL location = codeSourceKey.codeSource.getLocation();
        // A code source may have no location, and then there is nothing to resolve to a file.
        if (location == null) {
            return new DetectionResult(MvnExtensionApplicationType_1.UNKNOWN, realmId, null, null);
        }
        String protocol = location.getProtocol();
        // Only file: URLs can become a File below. For example, a jar: or http: location is
        // reported as UNKNOWN instead of reaching Paths.get.
        if (protocol == null || !protocol.equals("file")) {
            logger.debug("Extension protocol is invalid: " + protocol + ". Returning 'UNKNOWN'.");
            return new DetectionResult(MvnExtensionApplicationType_1.UNKNOWN, realmId, null, null);
        }
        try {
            // Going through toURI and Paths.get decodes escapes such as %20 in the path. Only
            // URISyntaxException is caught here, so unchecked failures from Paths.get or create
            // reach the caller.
            File file = Paths.get(location.toURI()).toFile();
            MvnFileRef_1_0 fileRef = fileRefFactory.create(file).toFileRef();
            return buildResult(fileRef, file, realmId);
        } catch (URISyntaxException e) {
            logger.debug("Extension location is invalid.", e);
            return new DetectionResult(MvnExtensionApplicationType_1.UNKNOWN, realmId, null, null);
        }
    }

    /**
     * Only reached for resolved file locations; it attaches the derived application type to the
     * reference and file.
     */
    private DetectionResult buildResult(MvnFileRef_1_0 location, File file, @Nullable String realmId) {
        return new DetectionResult(detectApplicationType(location, realmId), realmId, location, file);
    }

    /**
     * The checks run in a fixed order. The maven.ext realm wins over everything; a MAVEN_HOME root
     * is then judged by its relative path, and any other root by realm id. For example, MAVEN_HOME
     * with path lib/ext/x.jar on a Unix system gives LIB_EXT, while lib/x.jar gives CORE.
     */
    private MvnExtensionApplicationType_1 detectApplicationType(MvnFileRef_1_0 location, @Nullable String realmId) {
        if (MAVEN_EXT_REALM_ID.equals(realmId)) {
            return MvnExtensionApplicationType_1.MAVEN_EXT_CLASSPATH;
        }

        if (MvnFileRefRootType_1.MAVEN_HOME.equals(location.root)) {
            // This test must come before the plain lib test, since every lib/ext path also starts
            // with lib. The prefix is built with File.separator, so it matches only paths written
            // with the platform separator.
            if (location.path.startsWith("lib" + File.separator + "ext")) {
                return MvnExtensionApplicationType_1.LIB_EXT;
            }
            if (location.path.startsWith("lib")) {
                return MvnExtensionApplicationType_1.CORE;
            }
        } else {
            if (realmId != null && realmId.startsWith(CORE_EXTENSION_PREFIX)) {
                return MvnExtensionApplicationType_1.PROJECT;
            } else if (realmId != null && realmId.startsWith(EXTENSION_PREFIX)) {
                return MvnExtensionApplicationType_1.POM;
            } else if (PLEXUS_CORE_REALM_ID.equals(realmId)) {
                return MvnExtensionApplicationType_1.CORE;
            }
        }

        // Reached for a MAVEN_HOME file outside lib, for a non-home file whose realm matches no
        // id, and for a non-home file with a null realm id.
        logger.debug("Failed to detect the extension application type for location: " + location + ", realmId: " + realmId);
        return MvnExtensionApplicationType_1.UNKNOWN;
    }

    @Nullable
    private String realmIdOf(ClassLoader classLoader) {
        if (classLoader instanceof ClassRealm) {
            return ((ClassRealm) classLoader).getId();
        } else {
            logger.debug("Classloader is not an instance of ClassRealm: " + classLoader.getClass().getName());
            return null;
        }
    }

    /**
     * The applicationType is never null. The fileRef and file are null on every early UNKNOWN
     * return, and are taken from the resolved location otherwise.
     */
    static final class DetectionResult {
        final MvnExtensionApplicationType_1 applicationType;
        final @Nullable String realmId;
        final @Nullable MvnFileRef_1_0 fileRef;
        final @Nullable File file;

        DetectionResult(MvnExtensionApplicationType_1 applicationType, @Nullable String realmId, @Nullable MvnFileRef_1_0 fileRef, @Nullable File file) {
            this.applicationType = applicationType;
            this.realmId = realmId;
            this.fileRef = fileRef;
            this.file = file;
        }
    }
}
