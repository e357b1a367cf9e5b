package com.torronix.maven.scan.extension.fileref;

import static org.junit.Assert.assertEquals;

import com.torronix.scan.eventmodel.fileref.MvnFileRefRootType_1;
import com.torronix.scan.eventmodel.fileref.MvnFileRef_1_0;

import java.io.File;

import org.junit.Test;

public class FileRefFactoryTest {

    @Test
    public void aFileIsReferencedFromTheDeepestRootHoldingIt() {
        File workspace = new File("build-root").getAbsoluteFile();
        File repository = new File(workspace, ".m2/repository");
        FileRefFactory factory = (FileRefFactory) FileRefFactory.builder().workspace(workspace).mavenLocalRepository(repository).create();

        assertEquals(new MvnFileRef_1_0(MvnFileRefRootType_1.WORKSPACE, "src/main/A.java"), factory.create(new File(workspace, "src/main/A.java")));
        assertEquals(new MvnFileRef_1_0(MvnFileRefRootType_1.MAVEN_LOCAL_REPOSITORY, "g/a/1/a-1.jar"), factory.create(new File(repository, "g/a/1/a-1.jar")));
        File outside = new File("build-root-2/B.java").getAbsoluteFile();
        assertEquals(new MvnFileRef_1_0(MvnFileRefRootType_1.ABSOLUTE, outside.getPath()), factory.create(outside));
    }
}
