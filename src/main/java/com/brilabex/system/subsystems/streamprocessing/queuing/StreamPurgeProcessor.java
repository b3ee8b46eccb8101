/*
 * Purges one stream's entries between two dates, guarded by the stream's purge semaphore so that a
 * second request for the same stream is refused while one is active. run is the Runnable entry
 * point and performs the purge under a super-user security context bound to the current thread.
 * runImmediate performs the same purge with whatever context the calling thread already has.
 */
package com.brilabex.system.subsystems.streamprocessing.queuing;

import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.streams.StreamThing;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class StreamPurgeProcessor implements Runnable
{
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StreamPurgeProcessor.class);
    
    public StreamPurgeProcessor(StreamThing streamThing, DateTime startDate, DateTime endDate)
    {
        _streamThing = streamThing;
        _start = startDate;
        _end = endDate;
    }

    @Override
    public void run()
    {
        // If the semaphore is not obtained, no purge is attempted and an error is logged instead.
        if (_streamThing.acquirePurgeSemaphore())
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Processing Stream Purge Request for "+ _streamThing.getName());
            }
            
            try
            {              
                // The super-user context is set on the thread-local before the purge and removed
                // in finally, so the thread does not carry it into later work.
                ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
                _streamThing.getEngine().purgeBetween(_start, _end);
            }
            catch (Exception eExecute)
            {
                LogUtilities.logInstanceExceptionDetails(_streamThing.getName(),StreamPurgeProcessor.class,eExecute);
            }
            finally
            {              
                ThreadLocalContext.cleanupContext();
                
                LogUtilities.logInstanceInfo(_streamThing.getName(),_logger,"Successfully purged stream entries");
                
                // Released in finally, so a purge that throws still frees the stream for the next
                // request.
                _streamThing.releasePurgeSemaphore();
            }
        }
        else
        {
            _logger.error("Unable to process Stream Purge Request for "+ _streamThing.getName() + " : Another purge request for this stream is active");
        }
    }
    
    public void runImmediate()
    {
        if (_streamThing.acquirePurgeSemaphore())
        {
            if (_logger.isDebugEnabled())
            {
                _logger.debug("Processing Stream Purge Request for "+ _streamThing.getName());
            }
            
            try
            {              
                // Unlike run, this executes on the caller's own thread, so the caller waits until
                // the purge finishes.
                _streamThing.getEngine().purgeBetween(_start, _end);
            }
            catch (Exception eExecute)
            {
                LogUtilities.logInstanceExceptionDetails(_streamThing.getName(),StreamPurgeProcessor.class,eExecute);
            }
            finally
            {              
                LogUtilities.logInstanceInfo(_streamThing.getName(),_logger,"Successfully purged stream entries");
                
                _streamThing.releasePurgeSemaphore();
            }
        }
        else
        {
            _logger.error("Unable to process Stream Purge Request for "+ _streamThing.getName() + " : Another purge request for this stream is active");
        }
    }    

    protected StreamThing _streamThing;
    protected DateTime _start;
    protected DateTime _end;
}
