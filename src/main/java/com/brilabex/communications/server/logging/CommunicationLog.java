package com.brilabex.communications.server.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.brilabex.common.utils.StringUtilities;

import java.util.Iterator;

import org.slf4j.LoggerFactory;

/**
 * Provides access to set-up and teardown communication logging. Supports accessing a sublogger, e.g. to isolate
 * messages with a particular prefix. The main log is written to a file named:
 * "CommunicationLog.log"
 * 
 * 
 */
public class CommunicationLog {

  /**
   * Log name and message prefixes
   */
  public static class Constants {
    /**
     * "CommunicationLog" names the top-level logger, its appender and its file, and is the parent
     * name of every sublogger.
     */
    public static final String LOG_NAME = CommunicationLog.class.getSimpleName();
    
    /** 
     * The prefix indicating a log message that is about a connection
     */
    public static final String CONNECTION_PREFIX = "(CONNECTION)";

    /** 
     * The prefix indicating a log message that includes message metadata
     */
    public static final String MESSAGE_PREFIX = "(MESSAGE)";

  }

  /**
   * The logback Logger instance
   */
  private Logger _logger = null;

  /**
   * Singleton reference for the communication log
   */
  private static CommunicationLog _INSTANCE = null;

  /**
   * <p>Return singleton instance for the communication logging utilities</p>
   * 
   *  @return - singleton instance
   */
  public static synchronized CommunicationLog getInstance() {
    // Returns null until create has run. Each later create replaces the instance.
    return _INSTANCE;
  }

  /**
   * <p>Setter for the main Logger instance</p>
   * 
   * @param value - Logger instance
   */
  protected void setLogger(Logger value) {
    _logger = value;
  }

  /**
   * <p>Return configured top level CommunicationLog Logger</p>
   * 
   * @see #getLogger(String)
   * 
   * @return configured Logger instance for the CommunicationLog
   */
  public Logger getLogger() {
    // The empty name selects the stored top-level logger rather than doing a factory lookup.
    return getLogger("");
  }

  /**
   * <p>Return configured Logger by sublogger name</p>
   * 
   * @param clazz - Class whose name is used as the sublogger name
   * 
   * @return configured Logger instance
   */
  public Logger getLogger(Class<?> clazz) {
    return getLogger(clazz.getName());
  }

  /**
   * <p>Return configured Logger by sublogger name</p>
   * 
   * @param sublogger - Name of the sublogger; if empty, the top level logger is returned
   * 
   * @return configured Logger instance
   */
  public Logger getLogger(String sublogger) {
    String loggerName = Constants.LOG_NAME;
    Logger logger = _logger;

    // A named sublogger is a logback child of LOG_NAME. For example, getLogger(Foo.class) gives
    // "CommunicationLog.<Foo's full name>". It inherits the INFO level, and its events reach the
    // parent's file appender.
    if (StringUtilities.isNonEmpty(sublogger)) {
      loggerName = loggerName + "." + sublogger;
      logger = (Logger) LoggerFactory.getLogger(loggerName);
    }

    return logger;
  }

  /**
   * <p>Create new CommunicationLog using default settings</p>
   * 
   * @param loggerContext - Logback Context under which to create Loggers
   * @param layout - layout pattern for output
   * @param rootLoggingDirectory - root directory for log files
   * @param maxFileHistory - max number of archive files (max history)
   * @throws Exception if the appender cannot be created
   */
  public static void create(LoggerContext loggerContext, String layout, String rootLoggingDirectory, int maxFileHistory) throws Exception {
    CommunicationLog log = new CommunicationLog();

    RollingFileAppender<ILoggingEvent> appender = LogbackUtilities.createRollingFileAppender(loggerContext, 
                                                                                                  layout, 
                                                                                                  rootLoggingDirectory, 
                                                                                                  Constants.LOG_NAME, 
                                                                                                  maxFileHistory);
    // Started before attaching, so the first events are not sent to a stopped appender.
    appender.start();

    Logger logger = (Logger) LoggerFactory.getLogger(Constants.LOG_NAME);
    // Keeps communication entries out of the root logger's appenders and files.
    logger.setAdditive(false);
    logger.setLevel(Level.INFO);
    logger.addAppender(appender);
    log.setLogger(logger);

    _INSTANCE = log;
  }

  /**
   * Stops all appenders of the top level logger
   */
  public void close() {

    // Only the top-level logger's appenders are stopped. Subloggers write through these same
    // appenders, so they stop too. The appenders stay attached.
    for (Iterator<Appender<ILoggingEvent>> appenders = this.getLogger().iteratorForAppenders(); appenders.hasNext();) {
      Appender<ILoggingEvent> appender = appenders.next();

      try {
        appender.stop();
      }
      catch (Exception eStop) {
        // Send error to console, since the logging is being shut down
        String msg = "Error stopping appenders for " + Constants.LOG_NAME + " : " + eStop.getMessage();
        // A failure on one appender does not prevent stopping the rest.
        System.err.println(msg);
      }

    }

  }
}
