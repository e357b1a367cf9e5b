package com.torronix.scan.plugin.internal.spool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torronix.scan.eventmodel.MvnProjectStarted_1_0;
import com.torronix.scan.eventmodel.MvnTestStarted_1_0;
import com.torronix.scan.plugin.internal.events.EventRecorder;
import com.torronix.scan.plugin.internal.events.EventStream;
import com.torronix.scan.plugin.internal.logging.NullLogger;
import com.torronix.scan.plugin.internal.timestamp.DefaultTimestamps;
import com.torronix.scan.plugin.internal.timestamp.EventTimestamp;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpoolerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordedEventsAreSpooledInTheBinaryLayoutAndReadBack() throws IOException {
        Spooler spooler = Spooler.create(tmp.getRoot(), NullLogger::new);
        EventRecorder recorder = new EventRecorder(spooler);
        DefaultTimestamps timestamps = new DefaultTimestamps();
        EventTimestamp first = timestamps.next();
        recorder.record(first, new MvnProjectStarted_1_0(7));
        EventTimestamp second = timestamps.nextForTime(1234567L);
        recorder.record(second, new MvnTestStarted_1_0(1, 300, "näme", "a.B"));
        recorder.recordNullable(timestamps.next(), null);

        EventStream stream = spooler.close();
        assertEquals(1, new File(tmp.getRoot(), "spool").listFiles().length);
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(stream.open()))) {
            assertEvent(in, "MvnProjectStarted", first.normalized, null, first.ordinal, "{\"id\":7}");
            assertEvent(in, "MvnTestStarted", second.normalized, 1234567L, second.ordinal,
                "{\"className\":\"a.B\",\"goalId\":1,\"id\":300,\"name\":\"näme\"}");
            assertEquals(-1, in.read());
        }
        stream.close();
        assertEquals(0, new File(tmp.getRoot(), "spool").listFiles().length);
    }

    @Test
    public void aClosedSpoolerCannotBeClosedAgainAndDropsLaterEvents() {
        Spooler spooler = Spooler.create(tmp.getRoot(), NullLogger::new);
        spooler.close();
        new EventRecorder(spooler).record(new DefaultTimestamps().next(), new MvnProjectStarted_1_0(1));
        try {
            spooler.close();
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("previous errors"));
        }
    }

    private static void assertEvent(DataInputStream in, String category, long timestamp, Long actual, int ordinal, String json) throws IOException {
        int length = (int) readVarLong(in);
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < length; i++) {
            name.append((char) readVarLong(in));
        }
        assertEquals(category, name.toString());
        assertEquals(1, in.readShort());
        assertEquals(0, in.readShort());
        assertEquals(timestamp, readVarLong(in));
        boolean hasActual = in.readBoolean();
        assertEquals(actual != null, hasActual);
        if (hasActual) {
            assertEquals((long) actual, readVarLong(in));
        }
        assertEquals(ordinal, readVarLong(in));
        byte[] bytes = new byte[(int) readVarLong(in)];
        in.readFully(bytes);
        assertEquals(json, new String(bytes, StandardCharsets.UTF_8));
    }

    private static long readVarLong(InputStream in) throws IOException {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            assertFalse(b < 0);
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }
}
