/*
 * Thread pool that runs file transfer tasks and keeps a TransferTracker of the jobs currently
 * running. Before each task runs, its job is inserted into the tracker; afterExecute removes it
 * again. A rejected insert marks the job as a CONFLICT error. Tasks wait in a bounded queue of
 * queueSize, and idle threads above the core count end after keepAlive seconds.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.utils.MonitoredThreadPoolExecutor;
import com.brilabex.system.subsystems.filetransfer.engine.TransferJob.JobState;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferExecutor extends MonitoredThreadPoolExecutor
{
    private static Logger LOG = LoggerFactory.getLogger(TransferExecutor.class);

    private TransferTracker tracker;

    public TransferExecutor(int corePoolSize, int maximumPoolSize, int queueSize, long keepAlive)
    {
        // The ArrayBlockingQueue is bounded, so queueSize caps how many transfers can wait for a
        // thread.
        super("FileTransfer", corePoolSize, maximumPoolSize, keepAlive, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize));
        tracker = new TransferTracker();
    }

    public TransferJob getJob(String tid)
    {
        return tracker.getJob(tid);
    }

    public List<TransferJob> getJobs()
    {
        return tracker.getJobs();
    }

    protected void beforeExecute(Thread t, Runnable r)
    {
        TransferTask task = (TransferTask) r;
        TransferJob job = task.getJob();

        // insert returning false means the tracker refused the job; the message reports it as a
        // transfer to the same target thing and path already in progress.
        boolean success = tracker.insert(job);

        // The job is marked ERROR before the task's own run starts, but the task is still handed
        // to the worker thread.
        if(!success)
        {
            job.setCode(StatusCode.STATUS_CONFLICT);
            job.setMessage(String.format("Transfer to thing: %s path: %s already in progress", job.getTargetRepo(), job.getTargetPath()));
            job.setState(JobState.ERROR);
        }
        else
        {
            job.setCode(StatusCode.STATUS_ACCEPTED);
            job.setMessage("Transfer request accepted");
        }

        super.beforeExecute(t, r);
    }

    /**
     * Removing the job after each run, whether it succeeded or failed, frees its slot for a later
     * transfer.
     */
    protected void afterExecute(Runnable r, Throwable t)
    {
        super.afterExecute(r, t);
        TransferTask task = (TransferTask) r;
        TransferJob job = task.getJob();
        tracker.remove(job);
    }

    @Override
    protected void terminated()
    {
        LOG.info("Terminating File Transfer Executor");
        super.terminated();
        // The tracker is stopped only after the pool has fully terminated.
        tracker.stop();
    }
}
