/*
 * Writes LogEvents to Android Logcat, mapping each level to the matching Log priority and tagging
 * each line with the event tag and the caller's simple class name, method and line.
 */
package com.jaltatra.dk.log.appender;

import android.util.Log;

import com.jaltatra.dk.log.LogEvent;

public class LogCatAppender implements LogAppender {

  @Override
  public void append(LogEvent e) {
    switch(e.getLevel()) {
      // DEBUG and any other level not listed, such as DISABLED, are written at debug priority.
      default:
        Log.d(makeTag(e), e.getMessage());
        break;
      case LogEvent.Level.INFO:
        Log.i(makeTag(e), e.getMessage());
        break;
      case LogEvent.Level.WARN:
        Log.w(makeTag(e), e.getMessage());
        break;
      case LogEvent.Level.ERROR:
      case LogEvent.Level.LEAK:
        Log.e(makeTag(e), e.getMessage());
        break;
    }
  }

  @Override
  public void append(LogEvent e, Throwable t) {
    // Only the stack trace is written, not the message; for DEBUG or INFO nothing is printed.
    switch(e.getLevel()) {
      case LogEvent.Level.WARN:
        Log.w(makeTag(e), Log.getStackTraceString(t));
        break;
      case LogEvent.Level.ERROR:
      case LogEvent.Level.LEAK:
        Log.e(makeTag(e), Log.getStackTraceString(t));
        break;
    }
  }

  protected String makeTag(LogEvent e) {
    String callerName = e.getCallerName();
    return '[' + e.getTag() + ']' + ' ' + callerName.substring(callerName.lastIndexOf('.') + 1, callerName.length()) +
                               ':' + e.getMethodName() +
                               ':' + e.getLineNumber();
  }
}
