/*
 * Checks which Logger calls reach a registered appender and what they carry. An @LogLevel on the
 * calling class wins over one on the method, and a method's own level applies when its class has
 * none. Only leak hands its throwable to the appender. A recording appender is registered before
 * each test and stores each event, with the throwable or null, in a static list that setUp clears.
 */
package com.jaltatra.dk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.jaltatra.dk.log.appender.LogAppender;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /** Records what reaches an appender: the event and the separate throwable, if any. */
    static final List<Object[]> sEvents = new ArrayList<Object[]>();

    static final LogAppender RECORDER = new LogAppender() {
        @Override
        public void append(LogEvent event) {
            sEvents.add(new Object[]{event, null});
        }

        @Override
        public void append(LogEvent event, Throwable error) {
            sEvents.add(new Object[]{event, error});
        }
    };

    /**
     * The class level ERROR overrides the method's DEBUG, so warn is dropped and only error is
     * recorded.
     */
    @LogLevel(LogEvent.Level.ERROR)
    static class ErrorsOnly {
        @LogLevel(LogEvent.Level.DEBUG)
        static void logAll() {
            Logger.warn("warn");
            Logger.error("error");
        }
    }

    /**
     * DISABLED drops every call, even leak.
     */
    @LogLevel(LogEvent.Level.DISABLED)
    static class Silent {
        static void logAll() {
            Logger.error("error");
            Logger.leak("leak", new RuntimeException());
        }
    }

    static class Plain {
        /**
         * The class has no level, so the method's WARN lets warn through and drops debug and info.
         */
        @LogLevel(LogEvent.Level.WARN)
        static void warnAndUp() {
            Logger.debug("debug");
            Logger.info("info");
            Logger.warn("warn");
        }

        static void leak(Throwable t) {
            // A null message is allowed; the event then carries a fixed text instead.
            Logger.leak(null, t);
        }

        static void error(Throwable t) {
            Logger.error(t);
        }
    }

    @Before
    public void setUp() {
        Logger.registerAppender(RECORDER);
        sEvents.clear();
    }

    private static LogEvent event(int i) {
        return (LogEvent) sEvents.get(i)[0];
    }

    @Test
    public void levelsFollowClassAnnotationOverMethodThenMethod() {
        ErrorsOnly.logAll();
        Silent.logAll();
        Plain.warnAndUp();

        // One event comes from ErrorsOnly, none from Silent and one from Plain, which makes two.
        assertEquals(2, sEvents.size());
        assertEquals("error", event(0).getMessage());
        assertEquals("logAll", event(0).getMethodName());
        // The caller is the class whose method called Logger, given as Class.getName, so a nested
        // class shows with its binary name.
        assertEquals(ErrorsOnly.class.getName(), event(0).getCallerName());
        assertEquals("warn", event(1).getMessage());
        assertEquals(LogEvent.Level.WARN, event(1).getLevel());
    }

    @Test
    public void onlyLeakHandsTheThrowableToAppenders() {
        RuntimeException failure = new RuntimeException("boom");
        Plain.error(failure);
        Plain.leak(failure);

        assertEquals(2, sEvents.size());
        assertNull(sEvents.get(0)[1]);
        // error(Throwable) turns the throwable into its String.valueOf text as the message and
        // passes no throwable.
        assertEquals(String.valueOf(failure), event(0).getMessage());
        assertSame(failure, sEvents.get(1)[1]);
        assertEquals(LogEvent.Level.LEAK, event(1).getLevel());
        assertEquals("Possible memory leak found", event(1).getMessage());
        // The method name is that of the caller, Plain.leak, and the class name confirms it.
        assertEquals("leak", event(1).getMethodName());
        assertEquals(Plain.class.getName(), event(1).getCallerName());
    }
}
