/*
 * Acts as one PrintStream shared by many threads while keeping each thread's output apart. Every
 * print, println, write, format and append call is forwarded to a PrintStream owned by the calling
 * thread. That stream is created lazily over a LineBufferingOutputStream feeding the shared
 * handler, so a thread's partial line is never merged with another thread's text in one handler
 * call. Close and flush act only on the calling thread's stream, so each thread must flush or
 * close to deliver a trailing partial line.
 */
package com.torronix.output;

import com.torronix.maven.extension.internal.dep.org.apache.commons.io.output.NullOutputStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

@SuppressFBWarnings(value = "SECFSM", justification = "The affected methods can't be changed, as they are coming from the PrintStream class and they need to be overridden")
public final class ThreadLocalPrintStream extends PrintStream {
    /**
     * Every thread's LineBufferingOutputStream shares this handler, so it receives text from
     * whichever threads flush or end a line, possibly at the same time.
     */
    private final OutputHandler handler;
    /**
     * Holds one inner stream per thread, set on first write and cleared by close. The field is per
     * instance, so two ThreadLocalPrintStreams keep separate streams for the same thread.
     */
    private final ThreadLocal<PrintStream> streams = new ThreadLocal<>();

    public ThreadLocalPrintStream(OutputHandler handler) {
        // The superclass stream is a null sink, so anything reaching it is discarded.
        super(NullOutputStream.NULL_OUTPUT_STREAM, true);
        this.handler = handler;
    }

    private PrintStream getOrCreateStream() {
        PrintStream printStream = streams.get();
        if (printStream == null) {
            // No autoflush on the inner stream. Text reaches the handler only at a line end, at
            // the size limit, or on flush or close of this thread's stream.
            printStream = new PrintStream(new LineBufferingOutputStream(handler));
            streams.set(printStream);
        }
        return printStream;
    }

    /**
     * Unlike getOrCreateStream, this returns null for a thread that has not written since its last
     * close, so close and flush can do nothing without allocating a stream.
     */
    private PrintStream getStream() {
        return streams.get();
    }

    /**
     * Returns this rather than the inner stream, so chained calls keep going through the
     * per-thread lookup.
     */
    @Override
    public PrintStream append(CharSequence csq) {
        getOrCreateStream().append(csq);
        return this;
    }

    @Override
    public PrintStream append(char c) {
        getOrCreateStream().append(c);
        return this;
    }

    @Override
    public PrintStream append(CharSequence csq, int start, int end) {
        getOrCreateStream().append(csq, start, end);
        return this;
    }

    @Override
    public boolean checkError() {
        // Creates this thread's stream if it has none, so the result reflects only the calling
        // thread's stream.
        return getOrCreateStream().checkError();
    }

    @Override
    public void close() {
        // Affects only the calling thread. The entry is cleared before closing, and the next write
        // on this thread creates a fresh stream.
        PrintStream currentStream = getStream();
        if (currentStream != null) {
            streams.set(null);
            currentStream.close();
        }
    }

    @Override
    public void flush() {
        // Does not create a stream, so flushing from a thread that never wrote does nothing.
        PrintStream stream = getStream();
        if (stream != null) {
            stream.flush();
        }
    }

    @Override
    public PrintStream format(String format, Object... args) {
        getOrCreateStream().format(format, args);
        return this;
    }

    @Override
    public PrintStream format(Locale l, String format, Object... args) {
        getOrCreateStream().format(l, format, args);
        return this;
    }

    /**
     * A print call that ends in no line end leaves its text in this thread's buffer until a later
     * line end, flush or close.
     */
    @Override
    public void print(boolean b) {
        getOrCreateStream().print(b);
    }

    @Override
    public void print(char c) {
        getOrCreateStream().print(c);
    }

    @Override
    public void print(double d) {
        getOrCreateStream().print(d);
    }

    @Override
    public void print(float f) {
        getOrCreateStream().print(f);
    }

    @Override
    public void print(int i) {
        getOrCreateStream().print(i);
    }

    @Override
    public void print(long l) {
        getOrCreateStream().print(l);
    }

    @Override
    public void print(Object obj) {
        getOrCreateStream().print(obj);
    }

    @Override
    public void print(char[] s) {
        getOrCreateStream().print(s);
    }

    @Override
    public void print(String s) {
        getOrCreateStream().print(s);
    }

    @Override
    public PrintStream printf(String format, Object... args) {
        // Like format, the formatted text is handed to the handler only once it ends with a line
        // end.
        getOrCreateStream().printf(format, args);
        return this;
    }

    @Override
    public PrintStream printf(Locale l, String format, Object... args) {
        getOrCreateStream().printf(l, format, args);
        return this;
    }

    /**
     * Writes the platform line separator. Its last byte matches what LineBufferingOutputStream
     * treats as a line end, so the whole buffered line is handed to the handler.
     */
    @Override
    public void println() {
        getOrCreateStream().println();
    }

    @Override
    public void println(boolean x) {
        getOrCreateStream().println(x);
    }

    @Override
    public void println(char x) {
        getOrCreateStream().println(x);
    }

    @Override
    public void println(char[] x) {
        getOrCreateStream().println(x);
    }

    @Override
    public void println(double x) {
        getOrCreateStream().println(x);
    }

    @Override
    public void println(float x) {
        getOrCreateStream().println(x);
    }

    @Override
    public void println(int x) {
        getOrCreateStream().println(x);
    }

    @Override
    public void println(long x) {
        getOrCreateStream().println(x);
    }

    @Override
    public void println(Object x) {
        getOrCreateStream().println(x);
    }

    @Override
    public void println(String x) {
        getOrCreateStream().println(x);
    }

    /**
     * The byte goes through the inner PrintStream to the line buffer, where a single '\n' byte is
     * enough to deliver the buffered text.
     */
    @Override
    public void write(int b) {
        getOrCreateStream().write(b);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        getOrCreateStream().write(buf, off, len);
    }

    /**
     * The throws clause matches the inherited signature. PrintStream's own write methods record
     * I/O errors for checkError instead of throwing them.
     */
    @Override
    public void write(byte[] b) throws IOException {
        getOrCreateStream().write(b);
    }
}
