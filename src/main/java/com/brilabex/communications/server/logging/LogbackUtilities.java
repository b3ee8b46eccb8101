package com.brilabex.communications.server.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.LevelFilter;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.spi.FilterReply;
import ch.qos.logback.core.util.StatusPrinter;

import com.brilabex.common.utils.PathUtilities;

import java.io.File;

/**
 * Utility methods to support using Logback, to facilitate centralized configuration of messaging layout and destination file.
 * 
 * 
 */
public class LogbackUtilities {
  
  /**
   * Names, extensions and patterns used for log files
   */
  public class Constants {
    public static final String LOGGER_DELIM = ".";
    
    public static final String LOG_EXTENSION = ".log";
    public static final String LOG_ARCHIVE_DIR = "archives";
    public static final String LOGBACK_CONFIG_FILE = "logback.xml";
    
    /**
     * The size limit within one time period. Going past it starts a new archive with the next %i.
     */
    public static final String MAX_FILE_SIZE = "100MB";
    /**
     * %d is the rolling date and %i is the size index within that date. Both are needed by
     * SizeAndTimeBasedFNATP.
     */
    public static final String ROLLING_PATTERN = ".%d.%i";
  } 
  
  /**
   * <p>Check for an external (file-based) configuration in a file named: "logback.xml".  If it exists,
   * loads that file as the logging configuration</p>
   * 
   * @param logbackConfigDirectory - absolute directory to search
   * @param loggerContext - Logback Context to configure
   * @return true if an external configuration was loaded
   */
  public static boolean checkExternalConfiguration(String logbackConfigDirectory, LoggerContext loggerContext) {
    boolean externalLoggingLoaded = false;
    // With a null directory, File uses "logback.xml" relative to the working directory.
    File loggingConfigFile = new File(logbackConfigDirectory, Constants.LOGBACK_CONFIG_FILE);
    
    if (loggingConfigFile.exists()) {
      
      /**
       * Load the configuration from the external file
       */
      try {
        // The context is not reset first, so loggers and appenders set up earlier remain alongside
        // those the file defines.
        JoranConfigurator configurator = new JoranConfigurator(); 
        configurator.setContext(loggerContext); 
        configurator.doConfigure(loggingConfigFile.getAbsoluteFile()); 
        // Set only if doConfigure completed without a JoranException.
        externalLoggingLoaded = true; 
      }
      catch (JoranException je) {
        /**
         * Errors are reported by the status printer below
         */
      }       

      /**
       * Internal status will print any errors
       */
      StatusPrinter.printInCaseOfErrorsOrWarnings(loggerContext); 
      // Printed whenever the file exists, even if loading failed.
      System.out.printf("External logging configuration found [file: %s], loading Logback configuration...\n", loggingConfigFile.getAbsoluteFile());
    }
    
    // Returns false both when the file is absent and when it failed to load.
    return externalLoggingLoaded;
  }
  
  /**
   * <p>Create a RollingFileAppender for Logback</p>
   * 
   * @param loggerContext - Logger context from Logback that serves as a container for all log output source Loggers
   * @param layoutPattern - string pattern for formatting messages
   * @param rootLoggingDirectory - directory to store log files (keep separate for each type of message logger, e.g. HTTP vs. Protocol)
   * @param logName - name for the log file (excluding the ".log" extension)
   * @param maxFileHistory - number of archived files to keep
   * @return appender to manage file rollover and updates
   * 
   * @throws Exception if an unexpected error occurs
   */
  public static RollingFileAppender<ILoggingEvent> createRollingFileAppender(  LoggerContext loggerContext, 
                                                                                     String layoutPattern, 
                                                                                     String rootLoggingDirectory, 
                                                                                     String logName, 
                                                                                     int maxFileHistory) throws Exception {

    // Without a filter, every level the logger passes is written.
    return createRollingFileAppender(loggerContext, null, layoutPattern, rootLoggingDirectory, logName, maxFileHistory);
  }
  
  /**
   * <p>Create a RollingFileAppender for Logback</p>
   * 
   * @param loggerContext - Logger context from Logback that serves as a container for all log output source Loggers
   * @param filter - optional filter
   * @param layoutPattern - string pattern for formatting messages
   * @param rootLoggingDirectory - directory to store log files (keep separate for each type of message logger, e.g. HTTP vs. Protocol)
   * @param logName - name for the log file (excluding the ".log" extension)
   * @param maxFileHistory - number of archived files to keep
   * @return appender to manage file rollover and updates
   * 
   * @throws Exception if an unexpected error occurs
   */
  public static RollingFileAppender<ILoggingEvent> createRollingFileAppender(  LoggerContext loggerContext, 
                                                                                     LevelFilter filter, 
                                                                                     String layoutPattern, 
                                                                                     String rootLoggingDirectory, 
                                                                                     String logName, 
                                                                                     int maxFileHistory) throws Exception {
    String logFile = getLogFilePath(rootLoggingDirectory, logName);

    PatternLayoutEncoder appenderLayout = new PatternLayoutEncoder();
    appenderLayout.setContext(loggerContext);
    appenderLayout.setPattern(layoutPattern);
    // The encoder must be started before the appender uses it.
    appenderLayout.start();

    RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
    appender.setContext(loggerContext);
    appender.setName(logName);
    appender.setFile(logFile);
    appender.setAppend(true);
    appender.setEncoder(appenderLayout);
    // A filter from createLevelFilter limits the file to exactly one level.
    if (filter != null) {
      appender.addFilter(filter);
    }

    // This policy rolls at each %d period boundary, and also when the active file exceeds
    // MAX_FILE_SIZE within a period.
    SizeAndTimeBasedFNATP<ILoggingEvent> sizeBasedPolicy = new SizeAndTimeBasedFNATP<ILoggingEvent>();
    sizeBasedPolicy.setMaxFileSize(Constants.MAX_FILE_SIZE);

    TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<ILoggingEvent>();
    policy.setContext(loggerContext);
    policy.setFileNamePattern(getArchiveFileNamePattern(rootLoggingDirectory, logName));
    // Logback counts maxHistory in %d periods, not files. Size rolls can therefore keep several
    // files per retained period.
    policy.setMaxHistory(maxFileHistory);
    policy.setTimeBasedFileNamingAndTriggeringPolicy(sizeBasedPolicy);

    // The policy needs its parent appender to know the active file before it is started.
    policy.setParent(appender);
    policy.start();

    appender.setRollingPolicy(policy);
    
    // The appender is returned unstarted, so the caller must start it, as CommunicationLog.create
    // does.
    return appender;
  }
  
  /**
   * <p>Create a level filter that will accept messages <em>only</em> of a particular level.  Rejects all other levels.</p>
   * <p><strong>Note: </strong> must be added to a logger before this filter will have any effect</p>
   * 
   * @param level - level of messages to accept
   * @return Logback LevelFilter (i.e. Filter that is Level aware)
   */
  public static LevelFilter createLevelFilter(Level level) {
    LevelFilter filter = new LevelFilter();
    filter.setLevel(level);
    filter.setOnMatch(FilterReply.ACCEPT);
    filter.setOnMismatch(FilterReply.DENY);
    // An unstarted filter would not take part in filtering.
    filter.start();
    
    return filter;
  }
  
  /**
   * <p>Return path for the log file</p>
   *
   * @param rootLoggingDirectory - top level operating system path in which to store all logging file(s)
   * @param name - name of the log file
   * @return file path as a string
   * @throws Exception if an unexpected error occurs
   */
  public static String getLogFilePath(String rootLoggingDirectory, String name) throws Exception {
    StringBuilder buffer = new StringBuilder();
    // Example: root "/data/logs" with name "CommunicationLog" gives
    // "/data/logs/CommunicationLog.log" before scrub.
    buffer.append(rootLoggingDirectory).append(File.separator);
    buffer.append(name).append(Constants.LOG_EXTENSION);

    return PathUtilities.scrub(buffer.toString());
  }

  /**
   * <p>Return path for archive directory</p>
   *
   * @param rootLoggingDirectory - top level operating system path in which to store all logging file(s)
   * @return directory path as a string
   * @throws Exception if an unexpected error occurs
   */
  public static String getArchiveDirectory(String rootLoggingDirectory) throws Exception {
    // This result is not scrubbed. Only the archive pattern built from it is.
    StringBuilder buffer = new StringBuilder();
    buffer.append(rootLoggingDirectory).append(File.separator);
    buffer.append(Constants.LOG_ARCHIVE_DIR);
    return buffer.toString();
  }
  
  /**
   * <p>Return file name pattern for the log file archive</p>
   *
   * @param rootLoggingDirectory - operating system path in which to store all logging file(s)
   * @param name - name of the log file
   * @return file name pattern as a string
   * @throws Exception if an unexpected error occurs
   */
  public static String getArchiveFileNamePattern(String rootLoggingDirectory, String name) throws Exception {
    // Example: root "/data/logs" with name "CommunicationLog" gives
    // "/data/logs/archives/CommunicationLog.%d.%i.log". Archives land in a subdirectory, away from
    // the active file.
    StringBuilder buffer = new StringBuilder(getArchiveDirectory(rootLoggingDirectory));
    buffer.append(File.separator);
    buffer.append(name);
    buffer.append(Constants.ROLLING_PATTERN);
    buffer.append(Constants.LOG_EXTENSION);
    
    return PathUtilities.scrub(buffer.toString());
  }
}
