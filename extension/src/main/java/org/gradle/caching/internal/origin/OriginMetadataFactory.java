package org.gradle.caching.internal.origin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.gradle.caching.internal.CacheableEntity;
import org.gradle.internal.remote.internal.inet.InetAddressFactory;

/**
 * Writes and reads the origin of an entry as a properties file: the entity, the build that made
 * it, its root directory, user, operating system, host, creation time and execution time.
 */
public class OriginMetadataFactory {
    private static final String IDENTITY = "identity";
    private static final String BUILD_INVOCATION_ID = "buildInvocationId";
    private static final String ROOT_DIR = "rootDir";
    private static final String USER_NAME = "userName";
    private static final String OPERATING_SYSTEM = "operatingSystem";
    private static final String HOST_NAME = "hostName";
    private static final String CREATION_TIME = "creationTime";
    private static final String EXECUTION_TIME = "executionTime";

    private final InetAddressFactory inetAddressFactory;
    private final File rootDir;
    private final String userName;
    private final String operatingSystem;
    private final String buildInvocationId;

    public OriginMetadataFactory(InetAddressFactory inetAddressFactory, File rootDir, String userName, String operatingSystem, String buildInvocationId) {
        this.inetAddressFactory = inetAddressFactory;
        this.rootDir = rootDir;
        this.userName = userName;
        this.operatingSystem = operatingSystem;
        this.buildInvocationId = buildInvocationId;
    }

    public OriginWriter createWriter(CacheableEntity entity, long executionTime) {
        return output -> {
            Properties properties = new Properties();
            properties.setProperty(IDENTITY, entity.getIdentity());
            properties.setProperty(BUILD_INVOCATION_ID, buildInvocationId);
            properties.setProperty(ROOT_DIR, rootDir.getAbsolutePath());
            properties.setProperty(USER_NAME, String.valueOf(userName));
            properties.setProperty(OPERATING_SYSTEM, operatingSystem);
            properties.setProperty(HOST_NAME, String.valueOf(inetAddressFactory.getHostname()));
            properties.setProperty(CREATION_TIME, Long.toString(System.currentTimeMillis()));
            properties.setProperty(EXECUTION_TIME, Long.toString(executionTime));
            properties.store(output, null);
        };
    }

    /**
     * The reader fails when the entry lacks the build or the execution time. An entry made by
     * another entity with the same key is accepted, as the key alone decides.
     */
    public OriginReader createReader() {
        return input -> {
            Properties properties = new Properties();
            properties.load(input);
            String invocationId = properties.getProperty(BUILD_INVOCATION_ID);
            String executionTime = properties.getProperty(EXECUTION_TIME);
            if (invocationId == null || executionTime == null) {
                throw new IllegalStateException("Cached result format error, no origin metadata was found.");
            }
            return new OriginMetadata(invocationId, Long.parseLong(executionTime));
        };
    }

    public interface OriginWriter {
        void execute(OutputStream output) throws IOException;
    }

    public interface OriginReader {
        OriginMetadata execute(InputStream input) throws IOException;
    }
}
