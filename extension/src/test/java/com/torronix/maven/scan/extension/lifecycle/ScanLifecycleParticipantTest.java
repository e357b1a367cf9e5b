package com.torronix.maven.scan.extension.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torronix.maven.common.configuration.StorageDirectoryProvider;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.maven.MavenExecutionException;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScanLifecycleParticipantTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearStorageDirectory() {
        System.clearProperty("gradle.enterprise.storage.directory");
    }

    @Test
    public void aMalformedKeyInTheKeysFileFailsTheBuild() throws IOException {
        System.setProperty("gradle.enterprise.storage.directory", tmp.getRoot().getPath());
        File keys = new File(tmp.getRoot(), "keys.properties");
        Files.write(keys.toPath(), "other=k1\nlocalhost=\n".getBytes(StandardCharsets.UTF_8));

        ScanLifecycleParticipant participant = new ScanLifecycleParticipant(new StorageDirectoryProvider());
        try {
            participant.afterProjectsRead(null);
            fail();
        } catch (MavenExecutionException e) {
            assertEquals("Failed to parse " + keys.getAbsolutePath() + ": entry 2 is malformed (expected format: 'server-host=access-key').", e.getMessage());
        }
    }
}
