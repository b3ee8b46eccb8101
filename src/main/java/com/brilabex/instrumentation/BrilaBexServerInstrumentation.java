/*
 * Exposes server health and version figures as read-only JMX attributes. The constructor finds or
 * creates an MBeanServer, registers itself under one fixed ObjectName, keeps that name for
 * unregister, and records the start time. Each getter computes its value when it is read, from
 * subsystem queue sizes, Runtime memory figures, version constants and the user count.
 * Registration failures are logged and not rethrown.
 */
package com.brilabex.instrumentation;

import com.brilabex.common.SchemaVersionInfo;
import com.brilabex.common.VersionInfo;
import com.brilabex.logging.LogUtilities;
import com.brilabex.system.BrilaBexServer;
import com.brilabex.system.managers.UserManager;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;
import com.brilabex.system.subsystems.streamprocessing.StreamProcessingSubsystem;

import java.util.ArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.slf4j.Logger;

/**
 * Registered as a standard JMX MBean, so its getters show up as read-only attributes named after
 * BrilaBexServerInstrumentationMBean.
 */
public class BrilaBexServerInstrumentation implements BrilaBexServerInstrumentationMBean
{
    /**
     * Logs under the server class's logger, so registration warnings appear with the server's own
     * output.
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(BrilaBexServer.class);

    /**
     * Static, so every instance shares it and each construction resets it; before any construction
     * it is 0, and the run-time getter then returns the current epoch milliseconds.
     */
    private static long _startTime = 0;

    /**
     * The name this instance registered under, or null when its registration failed.
     */
    private ObjectName _registeredName = null;
    
    public BrilaBexServerInstrumentation()
    {
        MBeanServer server = getServer();
        ObjectName name = null;
        try
        {
            name = new ObjectName("com.brilabex.instrumentation.BrilaBexServerInstrumentation:type=BrilaBexServer");
            // Registering a name that is already taken throws into the catch below, so the stored
            // name stays null and unregister on this instance does nothing.
            server.registerMBean(this, name);
            _registeredName = name;
        }
        catch (Exception e)
        {
            _logger.warn("Unable to initialize BrilaBex JMX Bean: " + e.getMessage());
            if (e.getCause() != null)
            {
                _logger.warn(e.getCause().toString());
            }
        }

        _startTime = System.currentTimeMillis();
    }
    
    public int getEventQueueSize()
    {
        return EventProcessingSubsystem.getSubsystemInstance().getEventRouter().getQueueSize();
    }
    
    public int getStreamQueueSize()
    {
        return StreamProcessingSubsystem.getSubsystemInstance().getStreamEntryProcessor().getQueueSize();
    }
    
    public long getMemoryInUse()
    {
        // Heap in use is allocated minus free, in bytes: 512 MB allocated with 200 MB free reports
        // 312 MB.
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    public long getTotalMemoryAllocated()
    {
        return Runtime.getRuntime().totalMemory();
    }

    public long getSystemStartTime()
    {
        return _startTime;
    }
    
    public long getSystemRunTimeSinceLastRestart()
    {
        // A start at 1,000,000 read at 1,060,000 gives 60,000 milliseconds.
        return System.currentTimeMillis() - _startTime;
    }
    
    public String getSoftwareVersion()
    {
        // Joins the four constants with dots, so major 5, minor 2, revision 0 and build 17 read as
        // 5.2.0.17.
        StringBuilder sb = new StringBuilder(Integer.toString(VersionInfo.MAJOR_VERSION));
        sb.append(".");
        sb.append(Integer.toString(VersionInfo.MINOR_VERSION));
        sb.append(".");
        sb.append(Integer.toString(VersionInfo.REVISION));
        sb.append(".");
        sb.append(Integer.toString(VersionInfo.BUILD));

        return sb.toString();
    }

    public String getSchemaVersion()
    {
        return Integer.toString(SchemaVersionInfo.SCHEMA_VERSION);
    }
    
    public int getNamedUserCount()
    {
        // A collection of 10 entities reports 7.
        return UserManager.getInstance().getEntityCollection().size() - 3;  // exclude the built-in users
    }

    /**
     * Unregisters the bean, if this instance registered it, so the name is free for the next start.
     */
    public void unregister()
    {
        try
        {
            if (_registeredName != null)
            {
                getServer().unregisterMBean(_registeredName);
            }
        }
        catch (Exception e)
        {
            _logger.warn("Unable to unregister BrilaBex JMX Bean: " + e.getMessage());
        }
    }

    private MBeanServer getServer()
    {
        MBeanServer mbserver = null;
        // Null matches every MBeanServer the factory keeps, and servers made by createMBeanServer
        // are kept, so unregister's later call finds the same server the constructor used.
        ArrayList<MBeanServer> mbservers = MBeanServerFactory.findMBeanServer(null);
        if (mbservers.size() > 0) 
        {
            mbserver = mbservers.get(0);
        }
        if (mbserver == null) 
        {
            mbserver = MBeanServerFactory.createMBeanServer();
        }  
        
        return mbserver;
    }
}
