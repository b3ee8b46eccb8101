/*
 * Boots the web application when the servlet container starts it and shuts it down when the
 * container stops it. On start it sets up the logging and application contexts and brings up the
 * graph datastore. Then, inside one Neo4j transaction, it initializes and starts the server
 * singleton while three named logs are held at INFO. Any startup failure is caught: the
 * application context is marked in error and the server is flagged not running. On shutdown it
 * stops the server and the datastore in a transaction, deregisters JDBC drivers, stops matching
 * threads and finally stops the log appenders.
 */
package com.brilabex.system;

import ch.qos.logback.classic.Level;

import com.brilabex.logging.LogType;
import com.brilabex.logging.LogUtilities;
import com.brilabex.logging.LoggingContext;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.initialization.GraphDatabaseInitializer;
import com.brilabex.system.managers.LogManager;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.nio.charset.Charset;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Transaction;
import org.slf4j.Logger;

public class BrilaBexBootstrapper implements ServletContextListener {

	/**
	 * Stays null until the logger context is initialized during startup, so the error paths check
	 * it and fall back to System.err.
	 */
	private static Logger _logger = null;

    /**
     * Assigned during startup only after the entity managers are initialized; stays null if
     * startup fails earlier, which shutdown checks before stopping the server.
     */
    private BrilaBexServer application;
    
    public BrilaBexBootstrapper() {
    }
    
    /**
     * The steps run in a fixed order, and each exception lands in the outer catch. That catch
     * reports it and marks the error state instead of passing it to the container.
     */
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext context = sce.getServletContext();
        String serverInfo = context.getServerInfo();
        
        try {
        	//Setup logging context for our logging layer
        	LoggingContext loggingContext = new LoggingContext("SuperUser");
        	// The logging context is installed first so that later calls already have a context.
        	LogUtilities.setLoggingContext(loggingContext);
        	
        	//Initialize the application context
        	ApplicationContext.initializeInstance(context);
        	
        	//Initialize the logger context
        	LogUtilities logUtility = LogUtilities.getInstance();
            // The logger context must exist before an application logger can be obtained; if
            // anything above throws, _logger stays null.
            logUtility.initializeLoggerContext();
            _logger = logUtility.getApplicationLogger(BrilaBexBootstrapper.class.getName());
            
            //Turn on logging for our servlet to give good startup info
            enableLogging();
        	
            //Log a bunch of the system information to aid in troubleshooting 
            logSystemEnvironment(_logger);
            
	        _logger.info("WebApp starting...");
	        
            // Registers the application context singleton as one more listener on the same servlet
            // context.
            context.addListener(ApplicationContext.getInstance());
        	
        	//Initialize the Datastore manager
	        GraphDatabaseServiceManager.getInstance();
	        // Reached only if the datastore manager singleton was created without throwing.
	        _logger.info("Datastore database...ON");
        	
            //Check the system initialization status of the Datastore
            GraphDatabaseInitializer initializer = new GraphDatabaseInitializer();
            // An exception here aborts startup before any transaction is opened.
            initializer.checkSystemInitializationStatus();
            
	        _logger.info("Datastore database...INITIALIZED");
            
            GraphDatabaseService neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
            // This transaction spans manager initialization and server start. It is marked
            // successful only if both complete, and finish() in the finally commits or rolls back
            // accordingly.
            Transaction tx = neo.beginTx();
            
            //Set the logging level to INFO so we'll get it at startup
            LogUtilities.getInstance().getNamedLogger(LogType.ApplicationLog, "").setLevel(Level.INFO);
            // Each of the three named logs is forced to INFO for startup; the finally block below
            // restores the levels stored in the log entities.
            LogUtilities.getInstance().getNamedLogger(LogType.ScriptLog, "").setLevel(Level.INFO);
            LogUtilities.getInstance().getNamedLogger(LogType.SecurityLog, "").setLevel(Level.INFO);

            try {
            	//Force the initialization of the managers
            	BrilaBexEntityManager.getInstance();
        	    _logger.info("Managers...INITIALIZED");
            	
	            // The server is assigned before Initialize, so if Initialize or Start throws, the
	            // outer catch can still flag it as not running.
	            application = BrilaBexServer.getInstance();
        	    application.Initialize();
	            application.Start();

        	    _logger.info("Brilabex Server Application...ON");

    	        tx.success();
            }
            catch (Exception ex) {
            	// Only the message travels in the rethrown exception, so the stack trace is
            	// printed and logged here before it is lost.
            	String msg = "Unable to initialize and start system: " + ex.getMessage();
                ex.printStackTrace(System.out);
                LogUtilities.logExceptionDetails(this.getClass(), ex);
            	throw new Exception(msg);
            }
            finally {
 	           // Errors while restoring levels are swallowed so that tx.finish() still runs.
 	           try {
	        	   //Re-apply the log levels from prior
	        	    LogManager.getInstance().getEntityDirect(LogType.ApplicationLog.name()).applyLogLevel();
		            LogManager.getInstance().getEntityDirect(LogType.ScriptLog.name()).applyLogLevel();
		            LogManager.getInstance().getEntityDirect(LogType.SecurityLog.name()).applyLogLevel();
	           }
	           catch(Exception eResetLogLevel) {
	           }
	           
            	tx.finish();
            }
            _logger.info("WebApp ON [server = {}]", serverInfo);
            // The running flag is set true only after the transaction has finished without an
            // exception.
            application.setRunning(true);
        } catch (Exception e) {
            String errMsg = "***CRITICAL ERROR ON STARTUP: " + e.getMessage();
            if (_logger != null) {
                _logger.error(errMsg);
                _logger.error("Web Application STATE is being set to ERROR!");
            }
            else {
                System.err.println(errMsg);
            }
            // Guarded separately because the failure may have happened before the application
            // context was initialized.
            try {
	            ApplicationContext.getInstance().inError();
            }
            catch(Exception x) {
            	if (_logger != null) {
            		_logger.error("Error getting ApplicationContext: {}", x.getMessage());
            	}
            	else {
            		System.err.println("Error getting ApplicationContext: " + x.getMessage());
            	}
            }
            // Null when the failure came before the server singleton was fetched.
            if (application != null) {
                application.setRunning(false);
            }
        }
        finally {
	    	// Runs on both success and failure: clears the thread-local context and lowers this
	    	// class's logging to WARN.
	    	ThreadLocalContext.cleanupContext();

        	disableLogging();
        }
    }

    /**
     * Raises logging and runs under a super-user security context. An ERROR application state is
     * only reported and shutdown continues anyway. Log appenders are stopped in the finally,
     * whatever happens before.
     */
    public void contextDestroyed(ServletContextEvent sce) {
        try {
            enableLogging();
            
            //Set the security context to super user
    	    ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
            
        	ServletContext context = sce.getServletContext();
            String serverInfo = context.getServerInfo();
        	_logger.info("WebApp stopping: ");
            
        	//********************************************
        	//Cleanup and shutdown some of the JVM memory
        	//********************************************
			ApplicationContext webappContext = null;
        	try {
				webappContext = ApplicationContext.getInstance();
				
				// Startup's catch sets this state through inError(); here it only produces a
				// warning message.
				if (webappContext.getApplicationState() == ApplicationContext.ApplicationStateEnum.ERROR) {
		        	String msg = "BrilaBex Web Application STATE is in ERROR, so normal shutdown logic may fail!";
			        if (_logger != null) {
				        _logger.error(msg);
			        }
			        else {
			            System.err.println(msg);
			        }
				}

				GraphDatabaseService neo = GraphDatabaseServiceManager.getInstance().getGraphDatabaseService();
		        Transaction tx = neo.beginTx();
	        
				try  {
	        		//Shutdown our application
	        	    _logger.info("========================================");
	        		
	        		// Null if startup failed before the server was fetched; in that case only the
	        		// datastore is stopped.
	        		if (application != null) {
	        			application.Stop();
			    	    _logger.info("Brilabex Server Application...OFF");
	        			
	        			application.Cleanup();
	        		    _logger.info("Brilabex Server Application...Cleaned up");
	        		}
	        		
	        		//Shutdown our Neo database
	        		GraphDatabaseServiceManager.getInstance().Stop();
	        	    _logger.info("GraphDatabase...OFF");

        			_logger.info("WebApp OFF [server = {}]", serverInfo);
	                
	                // Marked successful only if every stop step returned; failures are printed to
	                // stderr and not rethrown.
	                tx.success();
				}
				catch (Exception ex) {
		            System.err.println("Error shutting down BrilaBex: " + ex.getMessage());
				}
				finally {
					// Logging drops to WARN here, so the warn messages in the driver and thread
					// cleanup below are still emitted.
					ThreadLocalContext.cleanupContext();

					disableLogging();
        	        tx.finish();
				}

				try {
					//Deregister all JDBC drivers
					Enumeration<Driver> drivers = DriverManager.getDrivers();
					Driver d = null;
					while (drivers.hasMoreElements()) {
						try {
							d = drivers.nextElement();
							DriverManager.deregisterDriver(d);
							_logger.warn(String.format("Driver %s deregistered", d));
						}
						catch (SQLException ex) {
							_logger.warn(String.format("Error deregistering driver %s", d), ex);
						}
					}

					//Stop any lingering connection cleanup threads
					Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
					// Takes a snapshot of all live threads from getAllStackTraces.
					Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
					for (Thread t : threadArray) {
						// Matches by substring of the thread name; each match is stopped with
						// Thread.stop while its monitor is held.
						if (t.getName().contains("Abandoned connection cleanup thread")) {
							synchronized (t) {
								_logger.warn(String.format("Cleaning up thread %s", t.getName()));
								t.stop();
							}
						}
					}
				}
				catch (Exception eCleanup) {
					_logger.warn("Shutdown exception occurred during driver/thread cleanup: {}", eCleanup.getMessage());
				}
	        }
	        catch(Exception e) {
	        	String msg = "Error getting ApplicationContext: " + e.getMessage();
		        if (_logger != null) {
			        _logger.error(msg);
		        }
		        else {
		            System.err.println(msg);
		        }
	        }
        } finally {
        	// Appenders are stopped last, after every log call in shutdown.
        	LogUtilities.getInstance().stopAppenders();
        }
    }
    
    /**
     * Static and self-contained, so it can be given any logger. Each exception is swallowed, so a
     * failing property read only cuts the report short.
     */
    public static void logSystemEnvironment(Logger logger) {
    	//Quietly eat any exceptions as we are just logging information
        try { 
            // Bytes per megabyte, used to scale maxMemory. For example, 4294967296 / 1048576 logs
            // 4096; integer division truncates any remainder.
            int MB = 1024 * 1024;
    		Runtime javaRuntime = Runtime.getRuntime();
    		Properties javaProperties = System.getProperties();
    		
    	    logger.info("========================================");
    	    logger.info("BrilaBex System Environment Settings");
    	    logger.info("========================================");
		    logger.info("OS: {}", javaProperties.getProperty("os.name"));
		    logger.info("OS arch: {}", javaProperties.getProperty("os.arch"));
		    logger.info("OS version: {}", javaProperties.getProperty("os.version"));
		    logger.info("Total Processors: {}", javaRuntime.availableProcessors());
		    logger.info("Default encoding: {}", Charset.defaultCharset());
		    logger.info("JAVA vendor: {}", javaProperties.getProperty("java.vendor"));
		    logger.info("JAVA version: {}", javaProperties.getProperty("java.version"));
		    logger.info("JAVA install location: {}", javaProperties.getProperty("java.home"));
		    logger.info("JVM Max Memory: {} (MB)", javaRuntime.maxMemory() / MB);
    	    logger.info("========================================");
    	}
    	catch(Exception x) {
    		//Quietly eat the exceptions
    	}
    }
    
    /**
     * Called at the start of each lifecycle phase so this class's INFO messages appear.
     */
    private void enableLogging() {
    	//Turn logging on for this class
    	LogUtilities.setLoggerLevel(this.getClass().getName(), Level.INFO);
    }
    
    /**
     * Called at the end of each phase to return this class to WARN.
     */
    private void disableLogging() {
    	//turn the logging level for this class down to reduce output
    	LogUtilities.setLoggerLevel(this.getClass().getName(), Level.WARN);
    }
    
}
