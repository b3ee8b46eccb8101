/*
 * Runs one file transfer job against a source and a target repository thing by calling named
 * services on them. runImpl binds the job's security context to the worker thread, resolves both
 * repositories by name and marks the job ACTIVE. It then sends StartFileTransfer to each, runs the
 * subclass's execute and finishes with CompleteFileTransfer, or with CancelFileTransfer on any
 * failure. The protected helpers wrap one repository service each: they build a ValueCollection of
 * parameters, call checkState() first (cancel excepted), and record progress on the shared
 * TransferJob. fireEvent publishes the job as a FileTransfer event so listeners see state changes.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.filetransfer.engine.TransferConstants.Mode;
import com.brilabex.system.subsystems.filetransfer.engine.TransferJob.JobState;
import com.brilabex.things.Thing;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.slf4j.Logger;

public abstract class FileTransferTask extends TransferTask
{
    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(FileTransferTask.class);

    /**
     * Set by whoever schedules the task, before it runs; runImpl installs it as the thread-local
     * context for every service call made on the worker thread.
     */
    private SecurityContext security;

    public FileTransferTask(TransferJob job)
    {
        super(job);
    }

    protected abstract void execute(TransferJob job, Thing source, Thing target) throws Exception;

    public void setSecurityContext(SecurityContext security)
    {
        this.security = security;
    }

    protected SecurityContext getSecurityContext()
    {
        return security;
    }

    /**
     * The order is fixed: resolve repositories, check state, go ACTIVE, notify start, execute, go
     * VALIDATED, notify completion. Any exception from a step skips the rest and lands in one of
     * the catch blocks, so the method itself reports failures only through the job's code, message
     * and state.
     */
    public void runImpl() throws Exception
    {
        Thing sourceThing = null;
        Thing targetThing = null;

        try
        {
            // Set this thread's security token
            ThreadLocalContext.setSecurityContext(getSecurityContext());
            TransferJob job = getJob();

            if (LOG.isDebugEnabled()) LOG.debug("Loading source and target repository things. {}", getJob());

            String source = job.getSourceRepo();
            String target = job.getTargetRepo();

            // Both lookups happen before either null check, so the error path can cancel whichever
            // repository did resolve.
            sourceThing = ThingManager.getInstance().getEntity(source);
            targetThing = ThingManager.getInstance().getEntity(target);

            if (sourceThing == null)
                throw new TransferException(StatusCode.STATUS_NOT_FOUND, "Could not find source repository: " + source);

            if (targetThing == null)
                throw new TransferException(StatusCode.STATUS_NOT_FOUND, "Could not find target repository: " + target);

            // The job can already be cancelled, or error'ed so check it's state
            // to see if we can begin work
            if (LOG.isDebugEnabled()) LOG.debug("Checking initial job state for error. {}", getJob());
            checkState();
            job.setState(JobState.ACTIVE);

            // Let the source and target repo's know that a transfer is starting
            if (LOG.isDebugEnabled()) LOG.debug("Notifying repositories that transfer is starting. {}", job);
            start(sourceThing, job.getSourcePath(), Mode.Read.toString());
            // The target is opened on the part path in Write mode, matching where the subclass
            // writes before its final move.
            start(targetThing, job.getPartPath(), Mode.Write.toString());
            fireEvent(sourceThing);
            fireEvent(targetThing);

            execute(job, sourceThing, targetThing);

            // The state becomes VALIDATED only if execute returned normally; a checksum mismatch
            // in execute throws and takes the error path instead.
            job.setState(JobState.VALIDATED);
            job.setCode(StatusCode.STATUS_SUCCESS);
            job.setMessage("Transfer complete");

            // Notify repos that the transfer is completing
            complete(sourceThing, job.getSourcePath());
            // The target is completed on the final target path, not the part path, because the
            // file has been moved by then.
            complete(targetThing, job.getTargetPath());

        }
        catch (TransferException te)
        {
            // A TransferException carries its own status code, which is copied to the job; other
            // exceptions fall to the next block and are reported as an internal error.
            LogUtilities.logExceptionDetails(this.getClass(), te, te.getMessage(), true);

            getJob().setCode(te.getCode());
            getJob().setMessage(te.getMessage());
            getJob().setState(JobState.ERROR);

            // Notify repositories of the error, each one that was loaded
            if (sourceThing != null)
                cancel(sourceThing, getJob().getSourcePath(), te.getMessage());

            // Cancel runs only for repositories that were resolved, so a failed lookup does not
            // cause a call on a null thing.
            if (targetThing != null)
                cancel(targetThing, getJob().getTargetPath(), te.getMessage());
        }
        catch (Exception e)
        {
            String message = e.getMessage();

            // Some exceptions have no message, so a fixed text is used to keep the job's message
            // non-null.
            if (message == null)
                message = "Error occured during transfer.";

            LogUtilities.logExceptionDetails(this.getClass(), e, message, true);

            getJob().setCode(StatusCode.STATUS_INTERNAL_ERROR);
            getJob().setMessage(message);
            getJob().setState(JobState.ERROR);

            // Notify repositories of the error, each one that was loaded
            if (sourceThing != null)
                cancel(sourceThing, getJob().getSourcePath(), e.getMessage());

            if (targetThing != null)
                cancel(targetThing, getJob().getTargetPath(), e.getMessage());

        }
        finally
        {
            // Runs on success and failure alike, clearing the thread-local context so a pooled
            // thread does not keep this job's security context.
            ThreadLocalContext.cleanupContext();
        }
    }

    /**
     * Negotiates transfer limits from both repositories' GetTransferInfo results. For example,
     * source blockSize 8192 and target 4096 give 4096; maxFileSize values arrive as Doubles and
     * are truncated to int before the smaller is taken.
     */
    protected void info(Thing source, Thing target) throws Exception
    {
        checkState();

        InfoTable sourceInfo = source.processServiceRequest("GetTransferInfo", new ValueCollection());
        InfoTable targetInfo = target.processServiceRequest("GetTransferInfo", new ValueCollection());

        Integer srcIntBS = (Integer) sourceInfo.getRowValue("blockSize").getValue();
        Double srcDblMfs = (Double) sourceInfo.getRowValue("maxFileSize").getValue();
        Integer tarIntBS = (Integer) targetInfo.getRowValue("blockSize").getValue();
        Double tarDblMfs = (Double) targetInfo.getRowValue("maxFileSize").getValue();

        // stagingDir is optional in the target's reply; when the row value is absent the job gets
        // an empty string.
        String tarStgDir = "";
        if (targetInfo.getRowValue("stagingDir") != null)
            tarStgDir = (String) targetInfo.getRowValue("stagingDir").getValue();

        // use the smaller blocksize of the two
        int blocksize = Math.min(srcIntBS, tarIntBS);

        // use the smaller max file size of the two
        int maxsize = Math.min(srcDblMfs.intValue(), tarDblMfs.intValue());

        getJob().setBlockSize(blocksize);
        getJob().setMaxSize(maxsize);
        getJob().setStagingDir(tarStgDir);
        getJob().touch();
    }

    /**
     * Returns the size reported by GetFileInfo, truncated from Double to int, or -1 when the
     * service call or result parsing throws; callers use -1 as "file not found".
     */
    protected int filesize(Thing thing, String path) throws Exception
    {
        LOG.trace("Getting file size. thing: {}, path: {}, {}", thing, path, getJob());

        checkState();

        ValueCollection targetParams = new ValueCollection();
        targetParams.put("path", new StringPrimitive(path));

        int size = -1;

        try
        {
            InfoTable result = thing.processServiceRequest("GetFileInfo", targetParams);
            Double tarDblSize = (Double) result.getRowValue("size").getValue();
            size = tarDblSize.intValue();
        }
        catch (Exception e)
        {
            LOG.debug("Attempt to get file size failed. File not found: thing:{}, path: {}", thing, path);
        }

        getJob().touch();

        return size;
    }

    /**
     * Returns the repository's GetFileChecksum result, or an empty string when the reply is null
     * or has no rows.
     */
    protected String checksum(Thing thing, String path) throws Exception
    {
        LOG.trace("Getting file checksum. thing: {}, path: {}", thing, path);

        checkState();

        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        InfoTable result = thing.processServiceRequest("GetFileChecksum", params);
        String checksum = "";

        if (result != null && result.isEmpty() == false)
            checksum = (String) result.getRowValue("result").getValue();

        getJob().touch();

        return checksum;
    }

    /**
     * Tells a repository that transfer tid is starting on path; mode is the string form of
     * Mode.Read or Mode.Write.
     */
    protected void start(Thing thing, String path, String mode) throws Exception
    {
        LOG.trace("Starting transfer. thing: {}, path: {}", thing.getName(), path);

        checkState();

        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        params.put("tid", new StringPrimitive(getJob().getTid()));
        params.put("mode", new StringPrimitive(mode));
        thing.processServiceRequest("StartFileTransfer", params);

        getJob().touch();
    }

    /**
     * Sends the whole job as an info table to CompleteFileTransfer, then fires a FileTransfer
     * event so listeners see the finished state.
     */
    protected void complete(Thing thing, String path) throws Exception
    {
        LOG.trace("Completing transfer. thing: {}, path: {}", thing.getName(), path);

        checkState();

        ValueCollection params = new ValueCollection();
        params.put("job", new InfoTablePrimitive(getJob().toInfoTable()));
        thing.processServiceRequest("CompleteFileTransfer", params);
        fireEvent(thing);

        getJob().touch();
    }

    /**
     * Unlike the other repository calls, this skips checkState(), so it still runs from the error
     * handlers in runImpl. The event is fired before CancelFileTransfer is called.
     */
    protected void cancel(Thing thing, String path, String reason) throws Exception
    {
        LOG.trace("Cancelling transfer. thing: {}, path: {}", thing.getName(), path);

        fireEvent(thing);

        ValueCollection params = new ValueCollection();
        params.put("job", new InfoTablePrimitive(getJob().toInfoTable()));
        thing.processServiceRequest("CancelFileTransfer", params);

        getJob().touch();
    }

    /**
     * Asks for up to one block from offset and copies the returned count of bytes into data, which
     * must hold at least count bytes; FileCopyTask sizes it to the block size.
     */
    protected int read(Thing thing, String path, long offset, byte[] data) throws Exception
    {
        LOG.trace("Reading block of data from source file. thing: {}, path: {}", thing.getName(), path);

        checkState();

        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        params.put("offset", new NumberPrimitive(Long.valueOf(offset)));
        params.put("count", new IntegerPrimitive(getJob().getBlockSize()));
        InfoTable result = thing.processServiceRequest("ReadFromBinaryFile", params);
        byte[] buffer = (byte[]) result.getRowValue("data").getValue();
        int count = (Integer) result.getRowValue("count").getValue();

        System.arraycopy(buffer, 0, data, 0, count);

        getJob().touch();

        return count;
    }

    /**
     * Creates or overwrites the file with the first block and counts it as one block of progress;
     * a zero-length array still counts as a block.
     */
    protected void create(Thing thing, String path, byte[] data) throws Exception
    {
        LOG.debug("Creating target file. thing: {}, path: {}", thing.getName(), path);

        checkState();

        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        params.put("data", new BlobPrimitive(data));
        params.put("overwrite", new BooleanPrimitive(true));

        thing.processServiceRequest("CreateBinaryFile", params);

        getJob().incrementBytesTransferred(data.length);
        getJob().incrementBlockCount();
    }

    /**
     * Writes data at offset and adds its length to bytesTransferred, which advances the next read
     * offset in FileCopyTask's loop.
     */
    protected int write(Thing thing, String path, long offset, byte[] data) throws Exception
    {
        LOG.trace("Writing to target file. thing: {}, path: {}, offset: {}", thing.getName(), path, offset);

        checkState();

        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        params.put("offset", new NumberPrimitive(Long.valueOf(offset)));
        params.put("data", new BlobPrimitive(data));

        thing.processServiceRequest("WriteToBinaryFile", params);

        getJob().incrementBytesTransferred(data.length);
        getJob().incrementBlockCount();

        return data.length;
    }

    /**
     * Same bookkeeping as write, but the AppendToBinaryFile service places the data itself, so no
     * offset is sent.
     */
    protected int append(Thing thing, String path, byte[] data) throws Exception
    {
        LOG.trace("Appending to target file. thing: {}, path: {}", thing.getName(), path, getJob());

        checkState();

        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        params.put("data", new BlobPrimitive(data));

        thing.processServiceRequest("AppendToBinaryFile", params);

        getJob().incrementBytesTransferred(data.length);
        getJob().incrementBlockCount();

        return data.length;
    }

    /**
     * overwrite is true, so an existing file at toPath is replaced by the part file.
     */
    protected void move(Thing thing, String fromPath, String toPath) throws Exception
    {
        LOG.debug("Moving .part file to final location. {}", getJob());

        checkState();

        ValueCollection params = new ValueCollection();
        params.put("sourcePath", new StringPrimitive(fromPath));
        params.put("targetPath", new StringPrimitive(toPath));
        params.put("overwrite", new BooleanPrimitive(true));

        thing.processServiceRequest("MoveFile", params);

        getJob().touch();
    }

    protected void delete(Thing thing, String path) throws Exception
    {
        LOG.debug("Deleting file. thing: {}, path: {}, {}", thing.getName(), path, getJob());

        checkState();

        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));

        thing.processServiceRequest("DeleteFile", params);

        getJob().touch();
    }

    /**
     * Publishes the job's current state as a FileTransfer event from the thing. Dispatch failures
     * are logged and swallowed, so a failed event does not fail the transfer.
     */
    protected void fireEvent(Thing thing)
    {
        TransferJob job = getJob();

        job.touch();

        // The event carries a superuser context rather than the job's own security context.
        SecurityContext context = SecurityContext.createSuperUserContext();
        try
        {
            BrilabexEvent event = new BrilabexEvent();
            event.setEventName("FileTransfer");
            event.setTraceActive(ThreadLocalContext.isTraceActive());
            event.setSecurityContext(context);
            event.setSource(thing.getName());
            event.setEventData(job.toInfoTable());

            thing.dispatchBackgroundEvent(event);
        }
        catch (Exception e)
        {
            LOG.error("Unable to dispatch FileTransfer event from thing {} for {}", thing.getName(), job);
        }
    }
}
