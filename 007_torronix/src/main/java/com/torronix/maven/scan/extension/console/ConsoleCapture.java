/*
 * Once the Maven execution request arrives, System.out and System.err are redirected into
 * per-thread line-buffering streams. Each captured line is echoed to the saved original stream and
 * then turned, on the worker, into a styled-text output event. A shared map from thread id to the
 * running mojo execution is kept current by mojo start and end events, so each line can be
 * attributed to the goal whose thread printed it. The SLF4J SimpleLogger is re-initialized so it
 * writes through the new streams. restoreStreams undoes the logger setting and the stream swap.
 */
package com.torronix.maven.scan.extension.console;

import com.torronix.maven.extension.internal.dep.com.google.common.base.Charsets;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableList;
import com.torronix.maven.extension.internal.dep.com.google.common.collect.ImmutableMap;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.AnsiParser;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.TextAttributes;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.TextColor;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.Visitor;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.token.BoldOff;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.token.BoldOn;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.token.ForegroundColor;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.token.Text;
import com.torronix.maven.extension.internal.dep.net.rubygrapefruit.ansi.token.Token;
import com.torronix.maven.scan.extension.session.events.listener.EventListenerContext;
import com.torronix.maven.scan.extension.session.events.listener.EventHandlerRegistry;
import com.torronix.maven.scan.extension.session.events.mojo.MojoExecution;
import com.torronix.maven.scan.extension.session.events.mojo.MojoExecutionId;
import com.torronix.maven.scan.extension.session.events.mojo.MojoExecutionIdFactory;
import com.torronix.maven.scan.extension.session.events.mojo.MojoExecutionIdStore;
import com.torronix.maven.scan.extension.session.events.mojo.ParentAwareMojoExecutionId;
import com.torronix.scan.eventmodel.MvnOutputStyledText_1_0;
import com.torronix.scan.eventmodel.output.MvnOutputOwnerRefType_1;
import com.torronix.scan.eventmodel.output.MvnOutputOwnerRef_1_0;
import com.torronix.scan.eventmodel.output.MvnOutputSpan_1_0;
import com.torronix.scan.plugin.internal.event.EventSink;
import com.torronix.scan.plugin.internal.event.clock.EventClock;
import com.torronix.scan.plugin.internal.event.clock.Timestamp;
import com.torronix.scan.plugin.internal.worker.Worker;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.maven.execution.ExecutionEvent;
import org.apache.maven.execution.MavenExecutionRequest;

public final class ConsoleCapture {

    /**
     * One parser is shared across all lines, but each line gets its own visitor, so span state is
     * never carried from one line to the next.
     */
    private static final AnsiParser ansiParser = new AnsiParser();
    /**
     * These hold the streams that were in place before capture. The capture handlers read them on
     * every write, and once they are reset to null, output goes straight to whatever System.out or
     * System.err is at that moment.
     */
    private static PrintStream originalOut;
    private static PrintStream originalErr;
    /**
     * Holds the SimpleLogger cacheOutputStream property as it was before capture. It is null when
     * the property was unset, and in that case restoreStreams leaves the forced false value in
     * place.
     */
    private static String savedLoggerCache;


    /**
     * Registers two listeners: a synchronous one on the execution request that swaps the system
     * streams, and one on execution events that tracks which mojo each thread is running. Nothing
     * is redirected until the request event fires.
     */
    public static void install(
            EventSink sink,
            EventHandlerRegistry eventRegistry,
            EventClock eventClock,
            Worker worker,
            EventListenerContext eventListenerContext,
            MojoExecutionIdStore mojoExecutionIdStore
    ) {
        // Keyed by Thread id. It is written by event listeners and read from worker tasks, hence
        // the concurrent map. A thread with no entry is outside any mojo, and its output gets no
        // owner.
        final Map<Long, ParentAwareMojoExecutionId> threadToMojoExecutionId = new ConcurrentHashMap<>();
        eventRegistry
                .registerSync(MavenExecutionRequest.class, (event, timestamp, context) -> {
                    // The original must be saved before setOut replaces it. The handler lambda
                    // reads originalOut at each write, not when the lambda is created.
                    originalOut = System.out;
                    // Each captured line is passed along with the saved original, for echoing, and
                    // the current System.out. The current System.out is used only after
                    // restoreStreams has cleared originalOut.
                    ThreadLocalPrintStream tempOut = new ThreadLocalPrintStream(s -> emitConsoleText(sink, eventClock, worker, eventListenerContext, mojoExecutionIdStore, threadToMojoExecutionId, s, originalOut, System.out));
                    System.setOut(tempOut);
                    originalErr = System.err;
                    // Works the same way as stdout, with errors echoed to the saved System.err.
                    ThreadLocalPrintStream tempErr = new ThreadLocalPrintStream(s -> emitConsoleText(sink, eventClock, worker, eventListenerContext, mojoExecutionIdStore, threadToMojoExecutionId, s, originalErr, System.err));
                    System.setErr(tempErr);

                    // Make sure that the SimpleLogger does not cache the previous System stream.
                    savedLoggerCache = System.getProperty("org.slf4j.simpleLogger.cacheOutputStream");
                    // Runs after both setOut and setErr, so the re-initialized logger picks up the
                    // capturing streams. The old property value was read first so that it can be
                    // restored later.
                    reinitializeLogger(false);
                })
                .register(ExecutionEvent.class, MojoEvent::fromEvent, (event, timestamp, context) -> {
                    // fromEvent yields only the six types below, each tagged with the id of the
                    // thread that delivered it. A start maps that thread to its mojo. Any of the
                    // five end or failure types clears the entry, so later output from that thread
                    // is unowned.
                    switch (event.eventType) {
                        case MojoStarted:
                            // The execution is resolved through the store at start time. Only its
                            // parent-aware id is kept, and ownerRef resolves that id again for
                            // every line.
                            threadToMojoExecutionId.put(event.threadId, resolveMojoExecution(event.mojoExecutionId, mojoExecutionIdStore, context).parentAwareId());
                            break;
                        case MojoFailed:
                        case MojoSucceeded:
                        case ForkFailed:
                        case ProjectFailed:
                        case ForkedProjectFailed:
                            threadToMojoExecutionId.remove(event.threadId);
                            break;
                    }
                });
    }


    /**
     * Runs on the writing thread for each captured line. With no saved original it just prints to
     * the given stream. Otherwise it echoes to the original at once and defers event creation to
     * the worker.
     */
    private static void emitConsoleText(
            EventSink sink,
            EventClock eventClock,
            Worker worker,
            EventListenerContext eventListenerContext,
            MojoExecutionIdStore mojoExecutionIdStore,
            Map<Long, ParentAwareMojoExecutionId> threadToMojoExecutionId,
            String text,
            PrintStream oldStream,
            PrintStream stream
    ) {
        // This is true once restoreStreams has cleared the saved stream. Late writes through a
        // retained capturing stream then still reach the console but produce no event.
        if (oldStream == null) {
            stream.print(text);
        } else {
            // Echoing happens before, and independently of, the filtering in emitOutputEvent, so
            // TeamCity and debug lines still appear on the console.
            oldStream.print(text);
            // Time and thread are captured here on the writing thread. Inside the worker task,
            // Thread.currentThread would be the worker's own thread, and the clock would read the
            // time the task ran.
            Timestamp outputTimestamp = eventClock.now();
            long threadId = Thread.currentThread().getId();
            worker.submit(() -> {
                // The owner is looked up only when the task runs, using the thread id captured
                // above.
                MvnOutputOwnerRef_1_0 outputOwner = ownerRef(Long.valueOf(threadId), eventListenerContext, mojoExecutionIdStore, threadToMojoExecutionId);
                emitOutputEvent(sink, outputTimestamp, text, outputOwner);
            });
        }
    }

    /**
     * Parses the ANSI escape sequences in one captured line into styled spans and emits them with
     * the owner reference. TeamCity service messages and debug lines are skipped.
     */
    private static void emitOutputEvent(
            EventSink sink,
            Timestamp timestamp,
            String text,
            MvnOutputOwnerRef_1_0 outputOwner
    ) {
        // ignore TeamCity service messages
        if (text.startsWith("##teamcity[")) {
            return;
        }

        // ignore debug messages
        if (text.startsWith("[DEBUG]")) {
            return;
        }

        final AnsiSpanVisitor ansiTokenVisitor = new AnsiSpanVisitor();

        try {
            // The text is encoded as UTF-8 and the parser is given the same charset name, so both
            // sides agree. The visitor collects spans as tokens arrive.
            ansiParser.newParser(Charsets.UTF_8.displayName(), ansiTokenVisitor).write(text.getBytes(Charsets.UTF_8));
        } catch (IOException ex) {
            throw new RuntimeException("Cannot parse console log line.", ex);
        }

        // Spans are null when the line held no non-empty text, for example a line made only of
        // escape sequences.
        sink.emit(timestamp, new MvnOutputStyledText_1_0(ansiTokenVisitor.takeSpans(), outputOwner));
    }

    /**
     * Returns null when the thread has no running mojo. Otherwise it returns a GOAL reference to
     * the execution resolved from the stored parent-aware id.
     */
    private static MvnOutputOwnerRef_1_0 ownerRef(Long threadId, EventListenerContext context, MojoExecutionIdStore mojoExecutionIdStore, Map<Long, ParentAwareMojoExecutionId> threadToMojoExecutionId) {
        ParentAwareMojoExecutionId parentAwareMojoExecutionId = threadToMojoExecutionId.get(threadId);
        return parentAwareMojoExecutionId != null ? new MvnOutputOwnerRef_1_0(
                MvnOutputOwnerRefType_1.GOAL,
                resolveMojoExecution(parentAwareMojoExecutionId.executionId, mojoExecutionIdStore, context).id()
        ) : null;
    }

    /**
     * Sets the cacheOutputStream property, then calls SimpleLogger's static declared init method
     * by reflection so the new value is read. The class is loaded through this class's own loader.
     * Any failure, such as the class being absent, is rethrown unchecked.
     */
    private static void reinitializeLogger(boolean enableCache) {
        System.setProperty("org.slf4j.simpleLogger.cacheOutputStream", Boolean.toString(enableCache));

        try {
            // use reflection to force SimpleLogger to read the new properties
            Method m = ConsoleCapture.class.getClassLoader().loadClass("org.slf4j.impl.SimpleLogger").getDeclaredMethod("init");
            m.setAccessible(true);
            m.invoke(null);
        } catch (Exception exception) {
            throw new RuntimeException("Cannot reinitialize SLF4J to reroute the System.out to capture the console log.", exception);
        }
    }

    /**
     * The SLF4J setting is restored on the calling thread. The stream swap and the closing are
     * queued as a worker task through submitLast.
     */
    public static void restoreStreams(Worker worker) {
        if (savedLoggerCache != null) {
            // Restore the original SLF4J cache setting
            reinitializeLogger(Boolean.parseBoolean(savedLoggerCache));
        }

        worker.submitLast(() -> {
            PrintStream localOut = System.out;
            PrintStream localErr = System.err;
            // The originals go back before the capturing streams are closed, so output written
            // after this point no longer passes through them.
            System.setOut(originalOut);
            System.setErr(originalErr);
            // Closing reaches only the worker thread's own buffered stream. If that thread never
            // wrote, closing just signals the handler.
            localOut.close();
            localErr.close();
            // Clearing these switches the capture handlers to plain pass-through for any later
            // writes.
            originalOut = null;
            originalErr = null;
        });
    }

    /**
     * A factory is built from the context and store on every call, and it resolves the id to its
     * execution.
     */
    private static MojoExecution resolveMojoExecution(MojoExecutionId mojoExecutionId, MojoExecutionIdStore mojoExecutionIdStore, EventListenerContext context) {
        return MojoExecutionIdFactory.from(context, mojoExecutionIdStore).resolve(mojoExecutionId);
    }

    /**
     * A snapshot of a mojo lifecycle event plus the thread that delivered it, as consumed by the
     * ExecutionEvent listener in install.
     */
    private static final class MojoEvent {

        private final long threadId;
        private final ExecutionEvent.Type eventType;
        private final MojoExecutionId mojoExecutionId;

        private MojoEvent(long threadId, ExecutionEvent.Type eventType, MojoExecutionId mojoExecutionId) {
            this.threadId = threadId;
            this.eventType = eventType;
            this.mojoExecutionId = mojoExecutionId;
        }

        public static MojoEvent of(long threadId, ExecutionEvent.Type eventType, MojoExecutionId mojoExecutionId) {
            return new MojoEvent(threadId, eventType, mojoExecutionId);
        }

        /**
         * Only the start and end or failure types map to a value. Every other type is empty, so
         * those types never reach install's switch. The thread id is read here, on the thread
         * delivering the event.
         */
        public static Optional<MojoEvent> fromEvent(ExecutionEvent event) {
            switch (event.getType()) {
                case MojoStarted:
                case MojoFailed:
                case MojoSucceeded:
                case ForkFailed:
                case ProjectFailed:
                case ForkedProjectFailed:
                    // For a MojoStarted delivered on thread 17, this yields (17, MojoStarted, an
                    // id built from the event's project and mojo execution).
                    return Optional.of(of(Thread.currentThread().getId(), event.getType(), MojoExecutionId.of(event.getProject(), event.getMojoExecution())));
                default:
                    return Optional.empty();
            }
        }

    }

    /**
     * Turns the ANSI token stream of one line into spans of plain text with style names. Only bold
     * and foreground colour are tracked; all other tokens are ignored.
     */
    private static final class AnsiSpanVisitor implements Visitor {

        /**
         * Style names for the sixteen standard and bright colours. The default colour is never
         * looked up, because appendText skips it.
         */
        private static final Map<TextColor, String> colorNames = ImmutableMap.<TextColor, String>builder()
                .put(TextColor.BLACK, "black")
                .put(TextColor.BRIGHT_BLACK, "bright-black")
                .put(TextColor.RED, "red")
                .put(TextColor.BRIGHT_RED, "bright-red")
                .put(TextColor.GREEN, "green")
                .put(TextColor.BRIGHT_GREEN, "bright-green")
                .put(TextColor.YELLOW, "yellow")
                .put(TextColor.BRIGHT_YELLOW, "bright-yellow")
                .put(TextColor.BLUE, "blue")
                .put(TextColor.BRIGHT_BLUE, "bright-blue")
                .put(TextColor.MAGENTA, "magenta")
                .put(TextColor.BRIGHT_MAGENTA, "bright-magenta")
                .put(TextColor.CYAN, "cyan")
                .put(TextColor.BRIGHT_CYAN, "bright-cyan")
                .put(TextColor.WHITE, "white")
                .put(TextColor.BRIGHT_WHITE, "bright-white")
                .build();


        /**
         * The current style, starting plain. It changes only when a bold or colour token actually
         * differs from it.
         */
        private TextAttributes attributes = TextAttributes.NORMAL;
        /**
         * Text of the span being built, which is at most one Text token because each is flushed
         * right away. It is null when nothing is pending.
         */
        private String pendingText;
        /**
         * Style names for pendingText, or null for unstyled text. Bold is always listed before the
         * colour name.
         */
        private List<String> pendingStyles;
        /**
         * Spans collected so far, in output order. It stays null until the first non-empty text
         * arrives.
         */
        private List<MvnOutputSpan_1_0> spans;

        @Override
        public void visit(Token token) {
            // Each Text token is appended and flushed at once, so it is never merged with the next
            // one. Example: BoldOn, ForegroundColor RED, Text "ERROR", BoldOff, Text " done" gives
            // the spans ("ERROR", [bold, red]) and (" done", [red]).
            if (token instanceof Text) {
                final Text text = (Text)token;
                appendText(text.getText());
                flushSpan();
            }
            else if (token instanceof BoldOn) {
                if (attributes.isBold()) {
                    // we are already bold
                } else {
                    // Flushing before the change keeps any pending text under the old style. Right
                    // after a Text token nothing is pending, so in that case this only clears
                    // pendingStyles.
                    flushSpan();
                    attributes = attributes.boldOn();
                }
            }
            else if (token instanceof BoldOff) {
                if (!attributes.isBold()) {
                    // we are already not bold
                } else {
                    flushSpan();
                    attributes = attributes.boldOff();
                }
            }
            else if (token instanceof ForegroundColor) {
                final ForegroundColor foregroundColor = (ForegroundColor)token;
                if (attributes.getColor().equals(foregroundColor.getColor())) {
                    // we are already this color
                } else {
                    flushSpan();
                    attributes = attributes.color(foregroundColor.getColor());
                }
            }
        }

        /**
         * Copies the spans into an immutable list, or returns null when no span was produced.
         */
        private List<MvnOutputSpan_1_0> takeSpans() {
            return spans != null ? ImmutableList.copyOf(spans) : null;
        }

        /**
         * Empty text is dropped and creates no span. Styles are taken from the attributes current
         * at this moment.
         */
        private void appendText(String text) {
            if (text.isEmpty()) {
                return;
            }
            // This replaces rather than appends. Because visit flushes after every Text token, no
            // text is lost.
            pendingText = text;
            if (attributes.isBold()) {
                if (pendingStyles == null) {
                    pendingStyles = new ArrayList<String>();
                }
                pendingStyles.add("bold");
            }
            if (!attributes.getColor().isDefault()) {
                if (pendingStyles == null) {
                    pendingStyles = new ArrayList<String>();
                }
                pendingStyles.add(colorNames.get(attributes.getColor()));
            }
        }

        /**
         * Moves the pending text and its styles into spans and clears both. Styles are cleared
         * even when no text was pending, so stale styles cannot attach to later text.
         */
        private void flushSpan() {
            if (pendingText != null) {
                if (spans == null) {
                    spans = new ArrayList<MvnOutputSpan_1_0>();
                }
                spans.add(new MvnOutputSpan_1_0(pendingText, pendingStyles));
                pendingText = null;
            }
            pendingStyles = null;
        }

    }

}
