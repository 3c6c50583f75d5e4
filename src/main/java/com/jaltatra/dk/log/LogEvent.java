/*
 * Immutable record of one log entry. A Builder collects the level, thread name, tag, message and
 * the caller's class, method and line, and build copies them into a LogEvent whose getters only
 * read them back. Level holds integer severities in which a higher value is more severe, with
 * DISABLED above every real level.
 */
package com.jaltatra.dk.log;

public final class LogEvent {

  private final int    mLevel;
  private final int    mLineNumber;
  private final String mThreadName;
  private final String mCallerName;
  private final String mMethodName;
  private final String mTag;
  private final String mMessage;

  /**
   * Values are copied out of the builder, so changing or reusing the builder later does not alter
   * an event already built.
   */
  private LogEvent(Builder builder) {
    mLevel = builder.mLevel;
    mThreadName = builder.mThreadName;
    mCallerName = builder.mCallerName;
    mMethodName = builder.mMethodName;
    mLineNumber = builder.mLineNumber;
    mTag = builder.mTag;
    mMessage = builder.mMessage;
  }

  public int getLevel() {
    return mLevel;
  }

  public String getThreadName() {
    return mThreadName;
  }

  public String getCallerName() {
    return mCallerName;
  }

  public String getMethodName() {
    return mMethodName;
  }

  public int getLineNumber() {
    return mLineNumber;
  }

  public String getTag() {
    return mTag;
  }

  public String getMessage() {
    return mMessage;
  }

  public static class Level {

    public static final int DEBUG    = 0x00;
    public static final int INFO     = 0x01;
    public static final int WARN     = 0x02;
    public static final int ERROR    = 0x03;
    public static final int LEAK     = 0x04;

    /**
     * Used as a LogLevel value, it sits above every level here, so Logger's check level >= value
     * fails for all of them.
     */
    public static final int DISABLED = 0x7F;
  }

  public static class Builder {

    private int    mLevel;
    private int    mLineNumber;
    private String mThreadName;
    private String mCallerName;
    private String mMethodName;
    private String mTag;
    private String mMessage;

    public Builder setLevel(int level) {
      mLevel = level;
      return this;
    }

    public Builder setThreadName(String name) {
      mThreadName = name;
      return this;
    }

    public Builder setTag(String tag) {
      mTag = tag;
      return this;
    }

    public Builder setMessage(String message) {
      mMessage = message;
      return this;
    }

    /**
     * Takes the caller's class, method and line from one stack frame; a null frame throws
     * NullPointerException.
     */
    public Builder loadInfo(StackTraceElement ste) {
      mCallerName = ste.getClassName();
      mMethodName = ste.getMethodName();
      mLineNumber = ste.getLineNumber();
      return this;
    }

    public LogEvent build() {
      return new LogEvent(this);
    }
  }
}
