/*
 * Holds process-wide web application state as a lazily created singleton. It keeps the platform
 * settings, the servlet context and the context class loader captured when the instance is first
 * built, plus an operating state and the set of live HTTP sessions. Directory and backup queries
 * read through to the platform settings on each call. The session listener callbacks and
 * getActiveSessions share one set and lock on it.
 */
package com.brilabex.system;

import com.brilabex.system.configuration.PlatformSettings;

import java.io.IOException;
import java.util.HashSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class ApplicationContext implements HttpSessionListener
{
	//Internal enumeration for the context's state
	public static enum ApplicationStateEnum
	{
		OK,
		ERROR,
		MAINTENANCE
	}
	
	/**
	 * Starts as OK; inError and inMaintenance only move it away, and nothing in this class sets it
	 * back.
	 */
	private ApplicationStateEnum _state = ApplicationStateEnum.OK;
	
	private HashSet<HttpSession> _activeSessions = new HashSet<HttpSession>();

	// Flag to set Brilabex in Internal mode such that developers can enable diagnostic functionality.
	public static final Boolean IS_INTERNAL_DEVELOPMENT_MODE = false;
	
	private PlatformSettings _platformSettings = null;
	
	private ServletContext _servletContext = null;
	
	private ClassLoader _classLoader = null;
	
	private static ApplicationContext INSTANCE = null;
	
	private ApplicationContext(ServletContext servletContext) throws IOException
	{
		_platformSettings = PlatformSettings.getInstance();
		
		// Captures the context class loader of whichever thread first calls initializeInstance.
		setClassLoader(Thread.currentThread().getContextClassLoader());
		
		setServletContext(servletContext);
	}
	
	public static ApplicationContext initializeInstance(ServletContext servletContext) throws IOException
	{
		// Only the first call builds the instance; later calls return it and ignore their
		// servletContext argument.
		if (INSTANCE == null)
		{
			INSTANCE = new ApplicationContext(servletContext); 
		}
		
		return INSTANCE;
	}
	
	public static ApplicationContext getInstance()
	{
		// Returns null until initializeInstance has run.
		return INSTANCE;
	}
	
	public ClassLoader getClassLoader()
	{
		return _classLoader;
	}
	
	private void setClassLoader(ClassLoader parent)
	{
		_classLoader = parent;
	}
	
	public ServletContext getServletContext()
	{
		return _servletContext;
	}
	
	private void setServletContext(ServletContext context)
	{
		_servletContext = context;
	}
	
	public String getResourcePath(String resource)
	{
		// Resolves the path through the servlet container, which returns null when the resource
		// cannot be mapped to a real file-system path.
		return _servletContext.getRealPath(resource);
	}
	
	public PlatformSettings getPlatformSettings()
	{
		return _platformSettings;
	}
	
	public String getExtensionsDirectory()
	{
		// Each directory getter reads the current platform settings value rather than caching it
		// here.
		return getPlatformSettings().getExtensionLocation();
	}
	
	public String getRepositoryDirectory()
	{
		return getPlatformSettings().getRepositoryLocation();
	}
	
	public String getExportDirectory()
	{
		return getPlatformSettings().getExportLocation();
	}
	
	public String getSourceControlDirectory()
	{
		return getPlatformSettings().getSourceControlLocation();
	}
	
	public String getDataDirectory()
	{
		return getPlatformSettings().getDataLocation();
	}
	
	public String getLogsDirectory()
	{
		return getPlatformSettings().getLogLocation();
	}
	
	public String getCertificatesDirectory()
	{
		return getPlatformSettings().getCertificateLocation();
	}
	
	public Integer getNeoLogRetentionPolicy() 
	{
		return getPlatformSettings().getDatabaseLogRetentionPolicy();
	}
	
	public String getBackupDirectory()
	{
		return getPlatformSettings().getBackupLocation();
	}
	
	public Boolean isBackupEnabled()
	{
		return getPlatformSettings().backupIsEnabled();
	}
	
	//Function to set the application into error mode
	public void inError()
	{
		_state = ApplicationStateEnum.ERROR;
	}
	
	public void inMaintenance()
	{
		_state = ApplicationStateEnum.MAINTENANCE;
	}
	
	public ApplicationStateEnum getApplicationState()
	{
		return _state;
	}
	
	/**
	 * Returns a copy taken under the set's lock, so callers can iterate it while the listener
	 * methods add and remove sessions.
	 */
	public HashSet<HttpSession> getActiveSessions()
	{
		synchronized (_activeSessions)
		{
			return new HashSet<HttpSession>(_activeSessions);
		}
	}
	
    @Override
    public void sessionCreated(HttpSessionEvent session)
    {
    	// Adds and removes run under the set's monitor, the same one getActiveSessions copies
    	// under, so a copy never sees a half-applied change.
    	synchronized (_activeSessions)
    	{
    		// Being a set, a repeated created event for the same session adds no second entry, and
    		// one destroyed event removes it.
    		_activeSessions.add(session.getSession());
    	}
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent session)
    {
    	synchronized (_activeSessions)
    	{
    		_activeSessions.remove(session.getSession());
    	}
    }
	
}
