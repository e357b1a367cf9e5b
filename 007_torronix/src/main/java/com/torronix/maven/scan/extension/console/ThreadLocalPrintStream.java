/*
 * A PrintStream that keeps a separate inner PrintStream for each thread, each feeding its own
 * LineCaptureOutputStream. Partial lines from concurrent threads are therefore buffered apart and
 * reach the shared handler as whole lines. The base class writes to a null output stream, and the
 * print, write, format and append overrides forward to the calling thread's stream, which is
 * created on first use. Flush and close act only on the calling thread's existing stream.
 */
package com.torronix.maven.scan.extension.console;

import com.torronix.maven.extension.internal.dep.org.apache.commons.io.output.NullOutputStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

@SuppressFBWarnings(value = "SECFSM", justification = "The affected methods can't be changed, as they are coming from the PrintStream class and they need to be overridden")
public final class ThreadLocalPrintStream extends PrintStream {

    /**
     * Holds one inner stream per thread, created by streamForThread. close clears the calling
     * thread's slot, so a later write starts a fresh stream.
     */
    private final ThreadLocal<PrintStream> threadStream = new ThreadLocal<>();
    /**
     * Shared by every per-thread stream, so its methods are called from many threads.
     */
    private final OutputHandler2 handler;

    ThreadLocalPrintStream(OutputHandler2 handler) {
        // The base stream writes to a null sink; real output goes through the per-thread streams.
        super(NullOutputStream.NULL_OUTPUT_STREAM, true);
        this.handler = handler;
    }

    /**
     * Lazily creates the calling thread's stream. The inner PrintStream has no autoflush, but it
     * passes bytes straight to the LineCaptureOutputStream, which hands text on at each line end
     * or once 1 MiB has accumulated.
     */
    private PrintStream streamForThread() {
        PrintStream stream = threadStream.get();
        if (stream == null) {
            stream = new PrintStream(new LineCaptureOutputStream(handler));
            threadStream.set(stream);
        }

        return stream;
    }

    /**
     * Looks up the stream without creating one, so flush and close on a thread that never wrote do
     * not allocate a stream.
     */
    private PrintStream existingStream() {
        return threadStream.get();
    }

    /**
     * Returns this wrapper rather than the inner stream, so chained calls keep going through the
     * per-thread routing.
     */
    @Override
    public PrintStream append(CharSequence csq) {
        streamForThread().append(csq);
        return this;
    }

    @Override
    public PrintStream append(char c) {
        streamForThread().append(c);
        return this;
    }

    @Override
    public PrintStream append(CharSequence csq, int start, int end) {
        streamForThread().append(csq, start, end);
        return this;
    }

    /**
     * Creates the thread's stream if it is absent, so the result reflects only that thread's error
     * state.
     */
    @Override
    public boolean checkError() {
        return streamForThread().checkError();
    }

    /**
     * Closes only the calling thread's stream, whose LineCaptureOutputStream flushes any remaining
     * text and then calls handler.onClose. With no stream, onClose is called directly. Partial
     * lines buffered by other threads are not flushed.
     */
    @Override
    public void close() {
        PrintStream closeStream = existingStream();
        if (closeStream != null) {
            // The slot is cleared before closing, so any later write on this thread gets a new
            // stream instead of the closed one.
            threadStream.set(null);
            closeStream.close();
        }
        else {
            handler.onClose();
        }
    }

    /**
     * Hands the calling thread's partial line, if any, to the handler through
     * LineCaptureOutputStream.flush. Other threads are untouched.
     */
    @Override
    public void flush() {
        PrintStream flushStream = existingStream();
        if (flushStream != null) {
            flushStream.flush();
        }
    }

    /**
     * Formatting happens in the thread's own stream; returning this keeps chained calls on the
     * wrapper.
     */
    @Override
    public PrintStream format(String format, Object... args) {
        streamForThread().format(format, args);
        return this;
    }

    @Override
    public PrintStream format(Locale l, String format, Object... args) {
        streamForThread().format(l, format, args);
        return this;
    }

    @Override
    public void print(boolean b) {
        streamForThread().print(b);
    }

    @Override
    public void print(char c) {
        streamForThread().print(c);
    }

    @Override
    public void print(double d) {
        streamForThread().print(d);
    }

    @Override
    public void print(float f) {
        streamForThread().print(f);
    }

    @Override
    public void print(int i) {
        streamForThread().print(i);
    }

    @Override
    public void print(long l) {
        streamForThread().print(l);
    }

    @Override
    public void print(Object obj) {
        streamForThread().print(obj);
    }

    @Override
    public void print(char[] s) {
        streamForThread().print(s);
    }

    @Override
    public void print(String s) {
        streamForThread().print(s);
    }

    @Override
    public PrintStream printf(String format, Object... args) {
        streamForThread().printf(format, args);
        return this;
    }

    @Override
    public PrintStream printf(Locale l, String format, Object... args) {
        streamForThread().printf(l, format, args);
        return this;
    }

    @Override
    public void println() {
        streamForThread().println();
    }

    @Override
    public void println(boolean x) {
        streamForThread().println(x);
    }

    @Override
    public void println(char x) {
        streamForThread().println(x);
    }

    @Override
    public void println(char[] x) {
        streamForThread().println(x);
    }

    @Override
    public void println(double x) {
        streamForThread().println(x);
    }

    @Override
    public void println(float x) {
        streamForThread().println(x);
    }

    @Override
    public void println(int x) {
        streamForThread().println(x);
    }

    @Override
    public void println(long x) {
        streamForThread().println(x);
    }

    @Override
    public void println(Object x) {
        streamForThread().println(x);
    }

    @Override
    public void println(String x) {
        streamForThread().println(x);
    }

    /**
     * Single bytes go to the same per-thread stream as text, so mixed byte and text output stays
     * in order within a thread.
     */
    @Override
    public void write(int b) {
        streamForThread().write(b);
    }

    @Override
    public void write(byte[] buf, int off, int len) {
        streamForThread().write(buf, off, len);
    }

    @Override
    public void write(byte[] b) throws IOException {
        streamForThread().write(b);
    }
}
