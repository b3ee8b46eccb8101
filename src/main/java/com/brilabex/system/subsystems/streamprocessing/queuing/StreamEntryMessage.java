/*
 * Carries one stream entry, the name of its target stream, whether it is a deletion, and a retry
 * counter, as the unit placed on the stream write queue.
 */
package com.brilabex.system.subsystems.streamprocessing.queuing;

import com.brilabex.streams.StreamEntry;

public class StreamEntryMessage
{
    public StreamEntryMessage(String sName, StreamEntry sEntry)
    {
        _streamName = sName;
        _streamEntry = sEntry;
        _isDelete = false;
    }

    /**
     * The two-argument constructor is the same as passing false here.
     */
    public StreamEntryMessage(String sName, StreamEntry sEntry, boolean isDelete)
    {
        _streamName = sName;
        _streamEntry = sEntry;
        _isDelete = isDelete;
    }

    public boolean isDelete() {
        return _isDelete;
    }

    public String getStreamName()
    {
        return _streamName;
    }

    public StreamEntry getStreamEntry()
    {
        return _streamEntry;
    }

    public int getRetryCount()
    {
        return _retryCount;
    }

    /**
     * The count starts at zero and is raised only by this method.
     */
    public void incrementRetryCount()
    {
        _retryCount++;
    }

    protected String _streamName;
    protected StreamEntry _streamEntry;
    protected boolean _isDelete;
    protected int _retryCount = 0;
}
