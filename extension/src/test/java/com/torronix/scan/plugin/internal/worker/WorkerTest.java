package com.torronix.scan.plugin.internal.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class WorkerTest {

    @Test
    public void workRunsInOrderAndFailuresOfSubmittedWorkAreHandedBackOnStop() throws InterruptedException {
        Worker worker = new Worker();
        List<String> done = Collections.synchronizedList(new ArrayList<>());
        RuntimeException submittedFailure = new RuntimeException("submitted");
        worker.submit(() -> done.add("first"));
        worker.submit(() -> {
            throw submittedFailure;
        });
        assertEquals("[first]", worker.run(() -> done.toString()));
        try {
            worker.run(() -> {
                throw new IllegalStateException("run");
            });
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("run", expected.getMessage());
        }

        List<Throwable> failures = worker.stop();
        assertEquals(1, failures.size());
        assertSame(submittedFailure, failures.get(0));
        assertTrue(worker.isStopped());
        worker.submit(() -> done.add("late"));
        assertEquals(1, done.size());
    }
}
