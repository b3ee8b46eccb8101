package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.filetransfer.engine.TransferJob.JobState;

/**
 * A unit of work the TransferExecutor runs for one job.
 */
public abstract class TransferTask implements Runnable
{
    private TransferJob job;

    public TransferTask(TransferJob job)
    {
        this.job = job;
    }

    public TransferJob getJob()
    {
        return job;
    }

    /**
     * Subclasses do the work here; any exception ends the task and is logged by run.
     */
    protected abstract void runImpl() throws Exception;

    /**
     * Signals the job when the work ends, however it ends, which wakes a caller waiting on a
     * synchronous transfer.
     */
    @Override
    public void run()
    {
        try
        {
            runImpl();
        }
        catch (Exception e)
        {
            // Logged, not rethrown, so the executor thread goes on and the job is still signalled.
            LogUtilities.logExceptionDetails(this.getClass(), e, "File transfer task failed. " + job, true);
        }
        finally
        {
            // Runs on success and failure alike; without it a synchronous caller would wait
            // forever.
            job.signal();
        }
    }

    /**
     * Stops the work of a job that has been cancelled or has failed, keeping its code and message.
     */
    protected void checkState() throws TransferException
    {
        if (job.getState() == JobState.CANCELLED || job.getState() == JobState.ERROR)
            throw new TransferException(job.getCode(), job.getMessage());
    }
}
