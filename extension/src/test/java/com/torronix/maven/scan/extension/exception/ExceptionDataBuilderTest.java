package com.torronix.maven.scan.extension.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torronix.maven.scan.extension.fileref.FileRefFactory;
import com.torronix.maven.scan.extension.internal.listener.system.AttachmentRegistryImpl;
import com.torronix.scan.eventmodel.MvnExceptionData_1_0;
import com.torronix.scan.eventmodel.exception.MvnException_1_0;
import com.torronix.scan.eventmodel.exception.MvnStackFrame_1_0;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class ExceptionDataBuilderTest {

    @Test
    public void exceptionsAndTheirCausesAreKeptOnceWithTheirStackTraces() {
        AttachmentRegistryImpl attachments = new AttachmentRegistryImpl();
        attachments.attach(FileRefFactory.builder().workspace(new File("ws")).mavenLocalRepository(new File("repo")).create());
        ExceptionDataBuilder builder = ExceptionDataBuilder.forContext(attachments);
        RuntimeException failure = new RuntimeException("outer", new IOException("inner"));

        Long id = builder.build(failure);
        assertEquals(id, builder.build(failure));
        assertNull(builder.build(null));

        MvnExceptionData_1_0 data = (MvnExceptionData_1_0) builder.toEventData();
        assertEquals(2, data.exceptions.size());
        MvnException_1_0 outer = data.exceptions.get(id);
        assertEquals("outer", outer.message);
        MvnException_1_0 inner = data.exceptions.get(outer.causes.get(0));
        assertEquals(IOException.class.getName(), inner.className);
        assertTrue(inner.causes.isEmpty());
        for (long frameId : data.stackTraces.get(outer.stackTrace).stackFrames) {
            assertTrue(data.stackFrames.containsKey(frameId));
        }
        MvnStackFrame_1_0 top = data.stackFrames.get(data.stackTraces.get(outer.stackTrace).stackFrames.get(0));
        assertEquals(getClass().getName(), top.className);
        assertEquals("exceptionsAndTheirCausesAreKeptOnceWithTheirStackTraces", top.methodName);
    }
}
