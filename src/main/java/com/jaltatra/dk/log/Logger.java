/*
 * Static logging front end. Each public level method finds the frame that called into Logger,
 * checks any LogLevel annotation on that class or method, builds a LogEvent and hands it to every
 * registered appender. The tag and the appender list are shared static state, so output appears
 * only after appenders are registered; with none, events are built and dropped. Only leak hands a
 * Throwable to the two-argument append.
 */
package com.jaltatra.dk.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.jaltatra.dk.log.appender.LogAppender;
import com.jaltatra.dk.utils.ReflectUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class Logger {

  private static final String MEMORY_LEAK_MESSAGE = "Possible memory leak found";

  private Logger() {}

  private static        String      sLogTag   = "LOGGER";

  /**
   * Appenders are kept in registration order, and each enabled event reaches them in that order.
   */
  private static final List<LogAppender> sAppenders = new ArrayList<LogAppender>();

  public static void setLogTag(String tag) {
    // A null or empty tag is ignored and the previous tag is kept.
    if(TextUtils.isEmpty(tag) == false) sLogTag = tag;
  }

  public static void registerAppender(LogAppender appender) {
    // A null appender, or one already present by equals, is skipped, so no appender receives the
    // same event twice.
    if(appender != null && sAppenders.contains(appender) == false) sAppenders.add(appender);
  }

  public static void loadTagFromContext(Context context) {
    if(context != null) {
      PackageManager pm = context.getPackageManager();
      try {
        // The application's label becomes the tag; a failed lookup of the app's own package is
        // rethrown unchecked, and a null context changes nothing.
        ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        setLogTag(String.valueOf(ai.loadLabel(pm)));
      } catch(PackageManager.NameNotFoundException e) {
        throw new RuntimeException(e);
      }
    }
  }

  public static void debug(Object message) {
    log(LogEvent.Level.DEBUG, sAppenders, message);
  }

  public static void info(Object message) {
    log(LogEvent.Level.INFO, sAppenders, message);
  }

  public static void warn(Object message) {
    log(LogEvent.Level.WARN, sAppenders, message);
  }

  /**
   * The throwable goes in as the message, so appenders get String.valueOf(t) through the
   * one-argument append rather than a stack trace; error(Throwable) does the same.
   */
  public static void warn(Throwable t) {
    log(LogEvent.Level.WARN, sAppenders, t);
  }

  public static void error(Object message) {
    log(LogEvent.Level.ERROR, sAppenders, message);
  }

  public static void error(Throwable t) {
    log(LogEvent.Level.ERROR, sAppenders, t);
  }

  public static void leak(String message, Throwable t) {
    // A null or empty message is replaced by the default leak text; this is the only entry point
    // that passes a throwable on as the error.
    log(LogEvent.Level.LEAK, sAppenders, TextUtils.isEmpty(message) ? MEMORY_LEAK_MESSAGE : message, t);
  }

  private static void log(int level, List<LogAppender> appenders, Object message) {
    log(level, appenders, message, null);
  }

  private static void log(int level, List<LogAppender> appenders, Object message, Throwable error) {
    StackTraceElement caller = getCaller();
    try {
      // The caller's class is loaded by name so its annotations can be read; if loading fails, the
      // failure goes to Logcat under the current tag and the event is dropped.
      if (isEnabled(Class.forName(caller.getClassName()), caller.getMethodName(), level)) {
        LogEvent event = makeLogEvent(level, caller, message);
        for(LogAppender appender : appenders) {
          if (error != null) appender.append(event, error);
          else appender.append(event);
        }
      }
    } catch (ClassNotFoundException e) {
      Log.e(sLogTag, e.getMessage(), e);
    }
  }

  private static boolean isEnabled(Class<?> klass, String method, int level) {
    Method caller = ReflectUtils.getMethodByNameOrNull(klass, method);
    // The class annotation is checked first and, if present, decides alone; the method annotation
    // counts only when the class has none, and with neither the level is enabled. Example: a class
    // marked WARN calling info gives 1 >= 2, false, so the event is dropped.
    for(LogLevel logLevel : new LogLevel[] { klass.getAnnotation(LogLevel.class),
        caller != null?caller.getAnnotation(LogLevel.class):null })
      if(logLevel != null) return level >= logLevel.value();
    return true;
  }

  private static LogEvent makeLogEvent(int level, StackTraceElement caller, Object message) {
    // String.valueOf turns a null message into the text "null".
    return new LogEvent.Builder().setLevel(level)
                                 .setTag(sLogTag)
                                 .setThreadName(Thread.currentThread().getName())
                                 .loadInfo(caller)
                                 .setMessage(String.valueOf(message))
                                 .build();
  }

  // The calling frame is the first one past the Logger frames on the stack, whichever public
  // entry point was used (leak reaches log one frame sooner than the others).
  private static StackTraceElement getCaller() {
    final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
    final String logCurrentClass  = Logger.class.getName();
    for(int i = 1, len = trace.length; i < len; ++i)
      if (trace[i - 1].getClassName().equals(logCurrentClass) && !trace[i].getClassName().equals(logCurrentClass))
        return trace[i];
    return null;
  }
}
