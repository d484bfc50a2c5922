// Stand-in for the host platform's Logger, over java.util.logging; error() logs and never throws.
package com.intellij.openapi.diagnostic;

import java.util.logging.Level;

public class Logger {
  static {
    // Unless a format was given at start-up, sets the JDK's SimpleFormatter format for the whole
    // process: level, logger name, message, then any stack trace.
    if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
      System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
    }
  }

  private final java.util.logging.Logger delegate;

  protected Logger(String name) { delegate = java.util.logging.Logger.getLogger(name); }

  public static Logger getInstance(Class<?> cl) { return new Logger(cl.getName()); }

  public static Logger getInstance(String category) { return new Logger(category); }

  public boolean isDebugEnabled() { return delegate.isLoggable(Level.FINE); }

  public boolean isTraceEnabled() { return delegate.isLoggable(Level.FINER); }

  public void trace(String message) { delegate.log(Level.FINER, message); }

  public void trace(Throwable t) { delegate.log(Level.FINER, String.valueOf(t), t); }

  public void debug(String message) { delegate.log(Level.FINE, message); }

  public void debug(Throwable t) { delegate.log(Level.FINE, String.valueOf(t), t); }

  public void debug(String message, Throwable t) { delegate.log(Level.FINE, message, t); }

  public void info(String message) { delegate.log(Level.INFO, message); }

  public void warn(String message) { delegate.log(Level.WARNING, message); }

  public void warn(Throwable t) { delegate.log(Level.WARNING, String.valueOf(t), t); }

  public void warn(String message, Throwable t) { delegate.log(Level.WARNING, message, t); }

  public void error(String message) { delegate.log(Level.SEVERE, message); }

  public void error(Throwable t) { delegate.log(Level.SEVERE, String.valueOf(t), t); }

  public void error(String message, Throwable t) { delegate.log(Level.SEVERE, message, t); }
}
