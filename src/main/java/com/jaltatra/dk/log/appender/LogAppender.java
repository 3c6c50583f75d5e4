package com.jaltatra.dk.log.appender;

import com.jaltatra.dk.log.LogEvent;

/**
 * Receives events from Logger; the second form also carries a throwable.
 */
public interface LogAppender {
  public void append(LogEvent event);
  public void append(LogEvent event, Throwable error);
}
