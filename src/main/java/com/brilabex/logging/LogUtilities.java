/*
 * Builds and tears down the logback setup behind the platform's logs, and routes log calls to it.
 * initializeLoggerContext resets the shared LoggerContext, creates one size-and-time rolling file
 * appender per log type, binds them to the static loggers, then lets an external logback file
 * override the result; stopAppenders later shuts those loggers and the context down. Logger
 * lookups turn a LogType and an optional sub-name into a logback logger name, so the child loggers
 * they return inherit the appenders and levels of the configured static loggers. The static
 * helpers set MDC keys (user, object instance, configuration object) around each call so the
 * layout patterns can print them, and exception logging picks the application or error log from a
 * process-wide stack-tracing flag.
 */
package com.brilabex.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.TurboFilterList;
import ch.qos.logback.classic.turbo.MarkerFilter;
import ch.qos.logback.classic.turbo.TurboFilter;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.server.logging.CommunicationLog;
import com.brilabex.communications.server.logging.LogbackUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.ApplicationContext;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.utils.InstrumentationUtilities;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;
import java.util.Iterator;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/*
 * Static utility class for creating and configuring multiple slf4j Loggers based on the provided LogType. Loggers
 * are configured to roll log files daily or when the size becomes greater than a specified maximum. The
 * current log files are found in the logs directory and all rolled files are in its archives subdirectory.
 *
 */
public class LogUtilities {

	/**
	 * Created eagerly as the only instance; the private constructor keeps callers on getInstance.
	 */
	private static final LogUtilities INSTANCE = new LogUtilities();
	public static final String ROOT_LOGGER = "ROOT";
	public static final String APACHE_LOGGER = "org.apache";
	public static final String VYSPER_LOGGER = "org.apache.vysper";
	public static final String BRILABEX_ROOT_LOGGER = "com.brilabex";

	public static final String LOG_EXTENSION = ".log";
	public static final String LOG_ARCHIVE_DIR = "archives";
	/**
	 * Number of rollover periods kept; with the daily date token in ROLLING_PATTERN this means
	 * seven days of archives, and CommunicationLog receives the same limit.
	 */
	public static final int MAX_FILE_HISTORY = 7;
	public static final String MAX_FILE_SIZE = "100MB";
	/**
	 * Appended to archive names: %d is the date, which defaults to day granularity and so gives
	 * daily rollover, and %i is the index raised each time a file passes MAX_FILE_SIZE within one
	 * period, giving name.<day>.0.log, then name.<day>.1.log and so on.
	 */
	public static final String ROLLING_PATTERN = ".%d.%i";

	/**
	 * MDC keys read by the %X conversions in the layout patterns; values appear in the output only
	 * when stored under these exact keys.
	 */
	public static final String MDC_USER_ID = "userID";
	public static final String MDC_OBJ_INSTANCE = "objectInstance";
	public static final String MDC_CONFIG_OBJ = "configObject";

	public static final String DATE_PATTERN = "yyyy-MM-dd";
	/**
	 * %nopex keeps the stack trace out, so the application file gets only the one-line summary
	 * while the error file, which uses ERROR_LAYOUT_PATTERN with %rootException, gets the full
	 * trace.
	 */
	public static final String LAYOUT_PATTERN = "%date{yyyy-MM-dd HH:mm:ss.SSSZ} [L: %level] [O: %logger{8}] [I: %X{" + MDC_OBJ_INSTANCE + "}] [U: %X{" + MDC_USER_ID + "}] [S: %X{sessionID}] [T: %thread] %msg%nopex%n";
	public static final String ERROR_LAYOUT_PATTERN = "%date{yyyy-MM-dd HH:mm:ss.SSSZ} [L: %level] [O: %logger{8}] [I: %X{" + MDC_OBJ_INSTANCE + "}] [U: %X{" + MDC_USER_ID + "}] [S: %X{sessionID}] [T: %thread] %msg %rootException";
	/**
	 * Puts the MDC configuration object in the O: slot instead of the logger name, because every
	 * configuration event comes from the same logger and the changed entity is what tells them
	 * apart.
	 */
	public static final String CONFIGURATION_LAYOUT_PATTERN = "%date{yyyy-MM-dd HH:mm:ss.SSSZ} [L: %level] [O: %X{" + MDC_CONFIG_OBJ + "}] [I: %X{" + MDC_OBJ_INSTANCE + "}] [U: %X{" + MDC_USER_ID + "}] [S: %X{sessionID}] [T: %thread] %msg %ex{short}%n";
	
	/**
	 * Assigned by initializeLoggerContext and null until it has run; stopAppenders reads them.
	 */
	protected static Logger rootLogger;
	protected static Logger configurationLogger;
	protected static Logger securityLogger;
	protected static Logger scriptLogger;
	protected static Logger errorLogger;
	protected static Logger communicationLogger;


	/**
	 * Returns an instance of LogUtilities
	 *
	 * @see LogUtilities
	 */
	public static LogUtilities getInstance() {
		return(INSTANCE);
	}


	/**
	 * Convenience overloads that default context to the empty string and dumpStack to false.
	 */
	public static void logInstanceExceptionDetails(String instanceName, Class<?> loggerClass, Throwable x) {
		logInstanceExceptionDetails(instanceName, loggerClass, x, "", false);
	}

	public static void logInstanceExceptionDetails(String instanceName, Class<?> loggerClass, Throwable x, String context) {
		logInstanceExceptionDetails(instanceName, loggerClass, x, context, false);
	}

	public static void logInstanceExceptionDetails(String instanceName, Class<?> loggerClass, Throwable x, boolean dumpStack) {
		logInstanceExceptionDetails(instanceName, loggerClass, x, "", dumpStack);
	}

	/**
	 * The instance name sits in MDC only for this one event; the finally clause removes it even if
	 * logging throws, which also drops any value a caller had already put under the same key.
	 */
	public static void logInstanceExceptionDetails(String instanceName, Class<?> loggerClass, Throwable x, String context, boolean dumpStack) {
		try {
			MDC.put(MDC_OBJ_INSTANCE, instanceName);
			logExceptionDetails(loggerClass, x, context, dumpStack);
		} finally {
			MDC.remove(MDC_OBJ_INSTANCE);
		}
	}


	public static void logExceptionDetails(Class<?> loggerClass, Throwable x) {
		logExceptionDetails(loggerClass, x, "", false);
	}

	public static void logExceptionDetails(Class<?> loggerClass, Throwable x, String context) {
		logExceptionDetails(loggerClass, x, context, false);
	}

	public static void logExceptionDetails(Class<?> loggerClass, Throwable x, boolean dumpStack) {
		logExceptionDetails(loggerClass, x, "", dumpStack);
	}

	/**
	 * context must be non-null because its length is read; an empty context or a null or empty
	 * exception message only leaves out that bracket, and a null exception logs nothing at all.
	 */
	public static void logExceptionDetails(Class<?> loggerClass, Throwable x, String context, boolean dumpStack) {

		if (x != null) {
			Logger effectiveLogger = null;
			StringBuilder buffer = new StringBuilder();

			// With tracing off and dumpStack false the event goes to the application logger, whose
			// %nopex layout drops the trace; otherwise it goes to a child of the error logger,
			// which carries both the error and the application appenders, so the summary appears
			// in both files and only the error file shows the trace.
			if (!stackTracingIsEnabled() && !dumpStack) {
				effectiveLogger = getInstance().getApplicationLogger(loggerClass);
			} else {
				effectiveLogger = getInstance().getErrorLogger(loggerClass);
				// Example summary for dumpStack true, context "load" and message "boom": " (see
				// error log details) [context: load][message: boom]".
				buffer.append(" (see error log details) ");
			}

			if (context.length() > 0) {
				buffer.append("[context: ");
				buffer.append(context);
				buffer.append("]");
			}

			if (x.getMessage() != null && x.getMessage().length() > 0) {
				buffer.append("[message: ");
				buffer.append(x.getMessage());
				buffer.append("]");
			}

			String summary = buffer.toString();
			effectiveLogger.error(summary,x);
		}
	}


	/**
	 * Process-wide switch read by logExceptionDetails; changing it affects every thread.
	 */
	private static boolean _stackTracingIsEnabled = false;

	public static void enableStackTracing(boolean enable) {
		_stackTracingIsEnabled = enable;
	}

	protected static boolean stackTracingIsEnabled() {
		return _stackTracingIsEnabled;
	}


	public static void logInstanceError(String instanceName, org.slf4j.Logger logger, String msg) {
		// The cast makes params a null array rather than a one-element array holding null, so the
		// varargs overload takes its no-parameter branch.
		logInstanceError(instanceName, logger, msg, (Object[])null);
	}

	public static void logInstanceError(String instanceName, org.slf4j.Logger logger, String msg, Object... params) {
		try {
			MDC.put(MDC_OBJ_INSTANCE, instanceName);
			if(params != null) {
				logger.error(msg, params);
			} else {
				logger.error(msg);
			}
		} finally {
			MDC.remove(MDC_OBJ_INSTANCE);
		}
	}


	public static void logInstanceWarn(String instanceName, org.slf4j.Logger logger, String msg) {
		logInstanceWarn(instanceName, logger, msg, (Object[])null);
	}

	public static void logInstanceWarn(String instanceName, org.slf4j.Logger logger, String msg, Object... params) {
		try {
			MDC.put(MDC_OBJ_INSTANCE, instanceName);
			if(params != null) {
				logger.warn(msg, params);
			} else {
				logger.warn(msg);
			}
		} finally {
			MDC.remove(MDC_OBJ_INSTANCE);
		}
	}


	public static void logInstanceInfo(String instanceName, org.slf4j.Logger logger, String msg) {
		logInstanceInfo(instanceName, logger, msg, (Object[])null);
	}

	public static void logInstanceInfo(String instanceName, org.slf4j.Logger logger, String msg, Object... params) {
		try {
			MDC.put(MDC_OBJ_INSTANCE, instanceName);
			if(params != null) {
				logger.info(msg, params);
			} else {
				logger.info(msg);
			}
		} finally {
			MDC.remove(MDC_OBJ_INSTANCE);
		}
	}


	public static void logInstanceDebug(String instanceName, org.slf4j.Logger logger, String msg) {
		logInstanceDebug(instanceName, logger, msg, (Object[])null);
	}

	public static void logInstanceDebug(String instanceName, org.slf4j.Logger logger, String msg, Object... params) {
		try {
			MDC.put(MDC_OBJ_INSTANCE, instanceName);
			if(params != null) {
				logger.debug(msg, params);
			} else {
				logger.debug(msg);
			}
		} finally {
			MDC.remove(MDC_OBJ_INSTANCE);
		}
	}


	public static void logInstanceTrace(String instanceName, org.slf4j.Logger logger, String msg) {
		logInstanceTrace(instanceName, logger, msg, (Object[])null);
	}

	public static void logInstanceTrace(String instanceName, org.slf4j.Logger logger, String msg, Object... params) {
		try {
			MDC.put(MDC_OBJ_INSTANCE, instanceName);
			if(params != null) {
				logger.trace(msg, params);
			} else {
				logger.trace(msg);
			}
		} finally {
			MDC.remove(MDC_OBJ_INSTANCE);
		}
	}


	/**
	 * Block markers (begin, end, abort) carry no entity, so the reason and the action name fill
	 * the configuration-object and instance slots; other changes use the entity reference's type
	 * and name. The thread's security context supplies the user for this one event, and any user
	 * ID already in MDC is saved first and put back afterwards.
	 */
	public static void logConfigurationInfo(ConfigurationChange cc) {
		Logger configurationLogger = getInstance().getConfigurationLogger("");
		String obj;
		String instance;

		ConfigurationChangeAction action = cc.getConfigurationChangeAction();
		if (action == ConfigurationChangeAction.BEGIN_BLOCK_CHANGE ||
				action == ConfigurationChangeAction.END_BLOCK_CHANGE ||
				action == ConfigurationChangeAction.ABORT_BLOCK_CHANGE) {
			obj = cc.getReason();
			instance = action.name();
		} else {
			obj = cc.getEntityReference().getType().toString();
			instance = cc.getEntityReference().getName();
		}

		MDC.put(MDC_CONFIG_OBJ, obj);
		MDC.put(MDC_OBJ_INSTANCE, instance);

		// Saved so the caller's user ID survives the override below; a null or empty saved value
		// is not put back.
		String currentUserID = MDC.get(MDC_USER_ID);

		try {
			SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
			MDC.put(MDC_USER_ID, securityContext.getName());
			String msg = cc.toString();
			configurationLogger.info(msg);
			MDC.remove(MDC_CONFIG_OBJ);
			MDC.remove(MDC_OBJ_INSTANCE);
			MDC.remove(MDC_USER_ID);
		} finally {
			if (!StringUtilities.isNullOrEmpty(currentUserID)) {
				MDC.put(MDC_USER_ID, currentUserID);
			}
		}
	}

	/*
	 * stop the appenders for each of the RollingFileAppenders for each of our loggers
	 */
	protected void stopAppendersForLogger(Logger logger) {
		// Each appender is stopped on its own, so a failure is reported on stderr and the
		// remaining appenders are still stopped.
		Iterator<Appender<ILoggingEvent>> appenders = logger.iteratorForAppenders();

		while(appenders.hasNext()) {

			Appender<ILoggingEvent> appender = appenders.next();

			try {
				appender.stop();
			} catch(Exception eStop) {
				String msg = "Error stopping appenders for " + logger.getName() + " : " + eStop.getMessage();
				System.err.println(msg);
			}
		}
	}

	/*
	 * stop the appenders for each of the RollingFileAppenders that our loggers are using
	 */
	public void stopAppenders() {

		// The application appender is attached to both rootLogger and errorLogger, so it is
		// reached twice in this sequence.
		stopAppendersForLogger(rootLogger);
		stopAppendersForLogger(configurationLogger);
		stopAppendersForLogger(securityLogger);
		stopAppendersForLogger(scriptLogger);
		stopAppendersForLogger(errorLogger);

		// CommunicationLog builds its own logging setup, so it is closed through its own API
		// before the whole logger context is stopped.
		CommunicationLog.getInstance().close();
		LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
		loggerContext.stop();

	}

	public static void setLoggingContext(LoggingContext newLoggingContext) {
		// MDC is per thread, so this sets the user only for events logged later on the calling
		// thread.
		MDC.put(MDC_USER_ID,newLoggingContext.getUser());
	}

	/**
	 * Snapshot of the current thread's MDC user, which is null if none was set.
	 */
	public static LoggingContext getCurrentLoggingContext() {
		String user;

		user  = MDC.get(MDC_USER_ID);

		LoggingContext loggingContext = new LoggingContext(user);

		return(loggingContext);
	}

	public static void clearLoggingContext() {
		try {
			MDC.remove(MDC_USER_ID);
		} catch(Exception eRemove) {
		}
	}

	/**
	 * Must run before the static loggers are used; reset() discards the previous configuration and
	 * appenders, so a second call rebuilds everything from scratch. Appenders are started before
	 * they are attached, then loggers are wired, the console appender is added only when platform
	 * settings ask for it, default levels are applied, and the external logback file is checked
	 * last so its settings win.
	 */
	public void initializeLoggerContext() throws Exception {

		LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
		loggerContext.reset();

		/*
		 * add the marker TurboFilter to the logger context.
		 * It will only be added if not already there
		 */
		initializeFilters(loggerContext);

		// Each log type gets its own file under the logs directory; this appender serves the root
		// logger and also receives error-log events.
		RollingFileAppender<ILoggingEvent> applicationAppender = createBrilaBexRollingFileAppender(loggerContext, LAYOUT_PATTERN, LogType.ApplicationLog);
		applicationAppender.start();

		RollingFileAppender<ILoggingEvent> errorAppender = createBrilaBexRollingFileAppender(loggerContext, ERROR_LAYOUT_PATTERN, LogType.ErrorLog);
		errorAppender.start();

		RollingFileAppender<ILoggingEvent> securityAppender = createBrilaBexRollingFileAppender(loggerContext, LAYOUT_PATTERN, LogType.SecurityLog);
		securityAppender.start();

		RollingFileAppender<ILoggingEvent> configurationAppender = createBrilaBexRollingFileAppender(loggerContext, CONFIGURATION_LAYOUT_PATTERN, LogType.ConfigurationLog);
		configurationAppender.start();

		RollingFileAppender<ILoggingEvent> scriptAppender = createBrilaBexRollingFileAppender(loggerContext, LAYOUT_PATTERN, LogType.ScriptLog);
		scriptAppender.start();

		rootLogger = (Logger)LoggerFactory.getLogger(ROOT_LOGGER);
		rootLogger.setLevel(Level.INFO);
		rootLogger.addAppender(applicationAppender);

		errorLogger = (Logger)LoggerFactory.getLogger(LogType.toLogName(LogType.ErrorLog));
		// Non-additive so events on the error, security, script and configuration loggers do not
		// also climb to the root appenders; the error logger is given the application appender
		// directly instead.
		errorLogger.setAdditive(false);
		errorLogger.setLevel(Level.ALL);
		errorLogger.addAppender(errorAppender);
		errorLogger.addAppender(applicationAppender);

		securityLogger = (Logger)LoggerFactory.getLogger(LogType.toLogName(LogType.SecurityLog));
		securityLogger.setAdditive(false);
		securityLogger.setLevel(Level.ALL);
		securityLogger.addAppender(securityAppender);

		scriptLogger = (Logger)LoggerFactory.getLogger(LogType.toLogName(LogType.ScriptLog));
		scriptLogger.setAdditive(false);
		scriptLogger.setLevel(Level.ALL);
		scriptLogger.addAppender(scriptAppender);

		configurationLogger = (Logger)LoggerFactory.getLogger(LogType.toLogName(LogType.ConfigurationLog));
		configurationLogger.setAdditive(false);
		configurationLogger.setLevel(Level.ALL);
		configurationLogger.addAppender(configurationAppender);

		//NOTE: the Communication Log is treated as a special case and is set up by CommunicationLog itself.
		ApplicationContext appContext = ApplicationContext.getInstance();
		String rootLoggingDirectory = appContext.getLogsDirectory();
		// Passes the logs directory, the standard pattern and the history limit; the communication
		// logger itself is set up inside CommunicationLog.
		CommunicationLog.create(loggerContext, LAYOUT_PATTERN, rootLoggingDirectory, MAX_FILE_HISTORY);

		/*
		 * Check if console logging is enabled.
		 */
		boolean enableConsole = PlatformSettings.getInstance().enableSystemLogging();
		if( enableConsole) {
			ConsoleAppender<ILoggingEvent> consoleAppender;

			consoleAppender = new ConsoleAppender<ILoggingEvent>();
			PatternLayoutEncoder layout = new PatternLayoutEncoder();

			layout.setContext(loggerContext);
			layout.setPattern(LAYOUT_PATTERN);
			layout.start();

			consoleAppender.setContext(loggerContext);
			consoleAppender.setEncoder(layout);;
			consoleAppender.start();

			// Console output is attached only to the root, error and script loggers, so security
			// and configuration events stay in their files.
			rootLogger.addAppender(consoleAppender);
			errorLogger.addAppender(consoleAppender);
			scriptLogger.addAppender(consoleAppender);

			Logger logger = getApplicationLogger(LogUtilities.class);
			// Logged after the console appender is attached, so this message itself reaches the
			// console.
			logger.info("Console logging is enabled");
		}

		// Applies INFO to root again and lowers the whole org hierarchy, the Apache and Vysper
		// loggers included, to WARN.
		setInitialLoggerLevels();

		String logbackConfigDirectory = PlatformSettings.getConfigurationLocation();

		// Runs last so an external file can override the levels and appenders set above; the
		// banner then lists the non-root loggers that carry an explicit level.
		boolean externalLoggingLoaded = LogbackUtilities.checkExternalConfiguration(logbackConfigDirectory, loggerContext);
		if(externalLoggingLoaded) {

			System.out.println("*****************************************************************************************");
			System.out.println("*                       EXTERNAL LOGBACK CONFIGURATION LOADED                           *");
			System.out.println();
			System.out.println("\tcurrent loggers that are defined (internal and external):\n");

			for(Logger l : loggerContext.getLoggerList()) {

				//only log the ones that we have set
				if(l.getName() != ROOT_LOGGER && l.getLevel() != null) {
					System.out.println( "\tlogger[ " + "name: " + l.getName() + ", level: " + l.getLevel().toString() + "]" );
				}
			}

			System.out.println();
			System.out.println( "*            This should only be used for debugging/troubleshooting purposes!           *");
			System.out.println( "*****************************************************************************************");
		}
	}


	/*
	 * Add the MarkerFilter for denying messages that are part of the instrumentation
	 * logging.
	 */
	private void initializeFilters(LoggerContext loggerContext) {
		boolean markerFound = false;

		String markerName = InstrumentationUtilities.LOG_MARKER_NAME;

		TurboFilterList filters = loggerContext.getTurboFilterList();
	    for (TurboFilter tf : filters) {
	      // Matched by name because the filter is named after its marker; when a filter with that
	      // name is already present, nothing is added.
	      if (tf.getName().equals(markerName)) {
	    	  markerFound = true;
	    	  break;
	      }
	    }

	    if (!markerFound) {
	      MarkerFilter instrumentationFilter = new MarkerFilter();
	      instrumentationFilter.setName(markerName);
	      instrumentationFilter.setMarker(markerName);
	      // DENY on a marker match drops instrumentation events for every logger before any level
	      // check; events without the marker get a neutral answer and are judged as usual.
	      instrumentationFilter.setOnMatch("DENY");
	      instrumentationFilter.start();
	      loggerContext.addTurboFilter(instrumentationFilter);
	    }
	}


	private void setInitialLoggerLevels() {

		Logger rootLogger = (Logger)LoggerFactory.getLogger(ROOT_LOGGER);
		rootLogger.setLevel(Level.INFO);

		// Set on the org ancestor, so any org.* logger without a level of its own inherits WARN.
		Logger orgLogger = (Logger)LoggerFactory.getLogger("org");
		orgLogger.setLevel(Level.WARN);
	}

	public static void setLoggerLevel(String className, Level logLevel) {
		// Goes through getApplicationLogger, so className is used directly as the logger name; an
		// empty string targets com.brilabex.
		Logger logger = getInstance().getApplicationLogger(className);
		logger.setLevel(logLevel);
	}


	/**
	 * Returns an appender that is not yet started, with its rolling policy already started, so the
	 * caller must start it. The time-based policy rolls by date, the nested SizeAndTimeBasedFNATP
	 * also rolls whenever the active file exceeds MAX_FILE_SIZE, and MAX_FILE_HISTORY periods are
	 * kept.
	 */
	private RollingFileAppender<ILoggingEvent> createBrilaBexRollingFileAppender(LoggerContext loggerContext, String layoutPattern, LogType logType) throws Exception {
		final String logName = LogType.toLogName(logType);
		final String logFile = getLogFilePath(logName);

		PatternLayoutEncoder layout = new PatternLayoutEncoder();
		layout.setContext(loggerContext);
		layout.setPattern(layoutPattern);
		layout.start();

		RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
		appender.setContext(loggerContext);
		appender.setName(logName);
		appender.setFile(logFile);
		appender.setAppend(true);
		appender.setEncoder(layout);

		SizeAndTimeBasedFNATP<ILoggingEvent> sizeBasedPolicy = new SizeAndTimeBasedFNATP<>();

		sizeBasedPolicy.setMaxFileSize(MAX_FILE_SIZE);

		TimeBasedRollingPolicy<ILoggingEvent> timeBasedPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
		timeBasedPolicy.setContext(loggerContext);
		timeBasedPolicy.setFileNamePattern(getArchiveFileNamePattern(logName));
		timeBasedPolicy.setMaxHistory(MAX_FILE_HISTORY);
		timeBasedPolicy.setTimeBasedFileNamingAndTriggeringPolicy(sizeBasedPolicy);

		// Linked to its appender before start() so the policy knows which file it rolls.
		timeBasedPolicy.setParent(appender);
		timeBasedPolicy.start();

		appender.setRollingPolicy(timeBasedPolicy);

		return(appender);
	}


	public String getLogFilePathFromType(LogType logType) throws Exception {
		String logName = LogType.toLogName(logType);
		String logFile = getLogFilePath(logName);

		return(logFile);

	}

	/**
	 * Example: logs directory L and name n give L/n.log, which is then passed through
	 * PathUtilities.scrub.
	 */
	public String getLogFilePath(String name) throws Exception {
		ApplicationContext appContext = ApplicationContext.getInstance();
		String logsRoot = appContext.getLogsDirectory();
		StringBuilder buffer = new StringBuilder();
		buffer.append(logsRoot);
		buffer.append(File.separator);
		buffer.append(name);
		buffer.append(LOG_EXTENSION);

		String logFilePath = PathUtilities.scrub(buffer.toString());

		return(logFilePath);
	}


	/**
	 * This result is returned without scrubbing; getArchiveFileNamePattern scrubs the full pattern
	 * built on it.
	 */
	public String getArchiveDirectory() throws Exception {
		ApplicationContext appContext = ApplicationContext.getInstance();
		String logsRoot = appContext.getLogsDirectory();
		StringBuilder buffer = new StringBuilder();
		buffer.append(logsRoot);
		buffer.append(File.separator);
		buffer.append(LOG_ARCHIVE_DIR);

		String archiveDir = buffer.toString();

		return(archiveDir);
	}

	/**
	 * Example: name n gives <logs>/archives/n.%d.%i.log, the pattern logback expands at each
	 * rollover.
	 */
	private String getArchiveFileNamePattern(String name) throws Exception {
		StringBuilder buffer = new StringBuilder(getArchiveDirectory());
		buffer.append(File.separator);
		buffer.append(name);
		buffer.append(ROLLING_PATTERN);
		buffer.append(LOG_EXTENSION);
		String archiveFilePattern = PathUtilities.scrub(buffer.toString());

		return(archiveFilePattern);
	}

	public Logger getNamedLogger(LogType logType, String subLoggerName) {
		String effectiveLoggerName = getEffectiveLoggerName(logType, subLoggerName);
		Logger logger = (Logger)LoggerFactory.getLogger(effectiveLoggerName);
		return(logger);
	}

	/**
	 * Examples: ApplicationLog with "" gives com.brilabex and ApplicationLog with com.x.Foo gives
	 * com.x.Foo; any other type gives its log name, or its log name plus ".com.x.Foo", so the
	 * result is a child of the configured static logger and inherits its appenders and level.
	 * subLoggerName must be non-null because its length is read.
	 */
	private String getEffectiveLoggerName(LogType logType, String subLoggerName) {
		String effectiveLoggerName = ROOT_LOGGER;
		boolean hasSubLogger = subLoggerName.length() > 0;

		if (logType == LogType.ApplicationLog) {
			//use the root of the brilabex package for the default
			effectiveLoggerName = BRILABEX_ROOT_LOGGER;
			if (hasSubLogger) {
				effectiveLoggerName = subLoggerName;
			}
		} else {
			effectiveLoggerName = LogType.toLogName(logType);
			if (hasSubLogger) {
				effectiveLoggerName = effectiveLoggerName + "." + subLoggerName;
			}
		}

		return(effectiveLoggerName);
	}


	public Logger getApplicationLogger(Class<?> subLoggerClass) {
		return(getApplicationLogger(subLoggerClass.getName()));
	}

	public Logger getApplicationLogger(String subLoggerName) {
		Logger logger = getNamedLogger(LogType.ApplicationLog, subLoggerName);
		return(logger);
	}

	/**
	 * Example: base class com.x.Foo and "cache" give the application logger com.x.Foo.cache.
	 */
	public Logger getApplicationLogger(Class<?> baseClass, String subLoggerName) {
		String effectiveLoggerName = baseClass.getName() + "." + subLoggerName;

		return(getApplicationLogger(effectiveLoggerName));
	}

	public Logger getConfigurationLogger(Class<?> subLoggerClass) {
		return(getConfigurationLogger(subLoggerClass.getName()));
	}

	public Logger getConfigurationLogger(String subLoggerName) {
		Logger logger = getNamedLogger(LogType.ConfigurationLog, subLoggerName);
		return(logger);
	}

	public Logger getSecurityLogger(Class<?> subLoggerClass) {
		return(getSecurityLogger(subLoggerClass.getName()));
	}

	public Logger getSecurityLogger(String subLoggerName) {
		Logger logger = getNamedLogger(LogType.SecurityLog, subLoggerName);
		return(logger);
	}

	public Logger getCommunicationLogger(Class<?> subLoggerClass) {
		return(getCommunicationLogger(subLoggerClass.getName()));
	}

	public Logger getCommunicationLogger(String subLoggerName) {
		Logger logger = getNamedLogger(LogType.CommunicationLog, subLoggerName);
		return(logger);
	}

	public Logger getScriptLogger(Class<?> subLoggerClass) {
		return(getScriptLogger(subLoggerClass.getName()));
	}

	public Logger getScriptLogger(String subLoggerName) {
		Logger logger = getNamedLogger(LogType.ScriptLog, subLoggerName);
		return(logger);
	}

	public Logger getErrorLogger(Class<?> subLoggerClass) {
		return(getErrorLogger(subLoggerClass.getName()));
	}

	public Logger getErrorLogger(String subLoggerName) {
		Logger logger = getNamedLogger(LogType.ErrorLog, subLoggerName);
		return(logger);
	}


	/**
	 * The marker itself is buffered too, so at END_BLOCK_CHANGE every buffered change, this end
	 * marker included, is written in the order getConfigurationChanges returns them and the buffer
	 * is cleared; ABORT_BLOCK_CHANGE discards everything buffered without logging it.
	 */
	public void logBlockConfigurationChange(ConfigurationChangeAction action, String reason) {
		ConfigurationChange change = new ConfigurationChange();
		change.setConfigurationChangeAction(action);
		change.setReason(reason);

		ConfigurationLoggingContext.addChange(change);

		if (action == ConfigurationChangeAction.END_BLOCK_CHANGE) {
			for (ConfigurationChange cc : ConfigurationLoggingContext.getConfigurationChanges()) {
				logConfigurationInfo(cc);
			}

			ConfigurationLoggingContext.clearChanges();
		} else if (action == ConfigurationChangeAction.ABORT_BLOCK_CHANGE) {
			ConfigurationLoggingContext.clearChanges();
		}
	}

	/**
	 * Changes are held back while the context reports a block in progress, so they are written
	 * only when that block ends, or dropped if it aborts.
	 */
	public void logConfigurationChange(ConfigurationChange change) {
		boolean blockChangeInProgress = ConfigurationLoggingContext.isLogging();
		if (blockChangeInProgress) {
			ConfigurationLoggingContext.addChange(change);
		} else {
			logConfigurationInfo(change);
		}
	}

	/**
	 * Private so that INSTANCE stays the only object of this class.
	 */
	private LogUtilities() {}
}
