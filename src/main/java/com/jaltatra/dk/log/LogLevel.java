/*
 * Runtime annotation on a class or method that sets the lowest level Logger lets through there;
 * the default is DEBUG.
 */
package com.jaltatra.dk.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface LogLevel {
  int value() default LogEvent.Level.DEBUG;
}
