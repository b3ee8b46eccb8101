/*
 * Lists the attributes the JMX agent shows for the instrumentation bean; the standard MBean
 * pattern turns each getter into one read-only attribute.
 */
package com.brilabex.instrumentation;

public interface BrilaBexServerInstrumentationMBean
{
    public int getEventQueueSize();
    public int getStreamQueueSize();
    public long getMemoryInUse();
    public long getTotalMemoryAllocated();
    public long getSystemStartTime();
    public long getSystemRunTimeSinceLastRestart();
    public String getSoftwareVersion();
    public String getSchemaVersion();
    public int getNamedUserCount();
}
