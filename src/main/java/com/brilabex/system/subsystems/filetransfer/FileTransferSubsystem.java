/*
 * Runs file copies between repository Things on a configurable worker pool and exposes them as
 * platform services. initializeSubsystem reads settings from the single-row configuration table.
 * startSubsystem uses them to build the TransferExecutor, and stopSubsystem drains it and drops
 * it, so every method that touches _executor needs a started subsystem. Copy, copyAsync and
 * copySync each build a TransferJob carrying the caller's user name, the size cap and the idle
 * timeout. They then hand it to transfer, which wraps it in a FileCopyTask, queues it and either
 * returns at once or waits. The lookup and cancel methods find jobs by id through the executor.
 */
package com.brilabex.system.subsystems.filetransfer;

import ch.qos.logback.classic.Level;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.Subsystem;
import com.brilabex.system.subsystems.filetransfer.engine.FileCopyTask;
import com.brilabex.system.subsystems.filetransfer.engine.FileTransferTask;
import com.brilabex.system.subsystems.filetransfer.engine.TransferExecutor;
import com.brilabex.system.subsystems.filetransfer.engine.TransferJob;
import com.brilabex.types.InfoTable;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the one-row settings table whose field names must match the keys read in
 * initializeSubsystem. The defaults are 10 minimum and 10 maximum threads, a queue of 100, an idle
 * timeout of 30 and a size cap of 100000000 bytes.
 */
@BrilabexConfigurationTableDefinitions(
        tables = {
                @BrilabexConfigurationTableDefinition(
                        name = FileTransferSubsystem.FILE_TRANSFER_SETTINGS,
                        description = "File transfer settings",
                        isMultiRow = false,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = {
                                        @BrilabexFieldDefinition(
                                                name = "minimumThreadPoolSize",
                                                description = "Minimum number of threads allocated to the file fransfer thread pool",
                                                baseType = "NUMBER",
                                                ordinal = 0,
                                                aspects = {
                                                        "defaultValue:10",
                                                        "friendlyName:Min Threads Allocated to File Transfer Pool"
                                                }),
                                        @BrilabexFieldDefinition(
                                                name = "maximumThreadPoolSize",
                                                description = "Maximum number of threads allocated to the file fransfer thread pool",
                                                baseType = "NUMBER",
                                                ordinal = 1,
                                                aspects = {
                                                        "defaultValue:10",
                                                        "friendlyName:Max Threads Allocated to File Transfer Pool"
                                                }),
                                        @BrilabexFieldDefinition(
                                                name = "maximumQueueSize",
                                                description = "Maximum number of entries to queue before adding an additional worker thread to the pool",
                                                baseType = "NUMBER",
                                                ordinal = 2,
                                                aspects = {
                                                        "defaultValue:100",
                                                        "friendlyName:Max Queue Entries Before Adding New Working Thread"
                                                }),
                                        @BrilabexFieldDefinition(
                                                name = "maximumThreadLife",
                                                description = "How long idle threads should remain in the pool in seconds",
                                                baseType = "NUMBER",
                                                ordinal = 3,
                                                aspects = {
                                                        "defaultValue:600000",
                                                        "friendlyName:Idle Thread Timeout (sec)"
                                                }),
                                        @BrilabexFieldDefinition(
                                                name = FileTransferSubsystem.Settings.IdleTimeout,
                                                description = "Idle timeout for file transfers in seconds",
                                                baseType = "NUMBER",
                                                ordinal = 4,
                                                aspects = {
                                                        "defaultValue:30",
                                                        "friendlyName:FileTransfer Idle Timeout (sec)"
                                                }),
                                        @BrilabexFieldDefinition(
                                                name = FileTransferSubsystem.Settings.MaxFileSize,
                                                description = "Maximum file size to transfer in bytes",
                                                baseType = "NUMBER",
                                                ordinal = 5,
                                                aspects = {
                                                        "defaultValue:100000000",
                                                        "friendlyName:Max FileTransfer size (bytes)"
                                                })
                                }))
        })
public class FileTransferSubsystem extends Subsystem {
    private static final Logger LOG = LoggerFactory.getLogger(FileTransferSubsystem.class);

    // Holds names shared by the annotation and initializeSubsystem, so the configuration field and
    // the key read at startup cannot drift apart.
    public class Settings {
        public static final String IdleTimeout = "idleTimeout";
        public static final String MaxFileSize = "maxFileSize";
    }

    public final static String SUBSYSTEM_NAME           = "FileTransferSubsystem";
    public final static String FILE_TRANSFER_SETTINGS   = "FileTransferSettings";

    // The pool settings are copied from configuration in initializeSubsystem and passed unchanged
    // to the executor constructor in startSubsystem.
    private int _minPoolSize;
    private int _maxPoolSize;
    private int _maxQueueSize;
    private int _maxThreadLife;
    // Held in milliseconds, not the seconds stored in configuration, and given to every new
    // TransferJob.
    private int _idleTimeout;
    // Byte cap applied to each job through setMaxSize.
    private int _maxFileSize;

    // Created in startSubsystem and set back to null in stopSubsystem; every method that reaches
    // it assumes the subsystem is started.
    private TransferExecutor _executor;

    // Static handle set by the constructor, so getSubsystemInstance returns the most recently
    // constructed instance, or null before any exists.
    public static FileTransferSubsystem _currentInstance = null;

    public FileTransferSubsystem() {
        FileTransferSubsystem._currentInstance = this;
    }

    public static FileTransferSubsystem getSubsystemInstance() {
        return FileTransferSubsystem._currentInstance;
    }

    @Override
    public String getName() {
        // Yields "FileTransferSubsystem" for this class, the same text as SUBSYSTEM_NAME.
        return getClass().getSimpleName();
    }

    @Override
    public void initializeSubsystem() throws Exception {
        _minPoolSize = getIntegerConfigurationSetting(FILE_TRANSFER_SETTINGS, "minimumThreadPoolSize");
        _maxPoolSize = getIntegerConfigurationSetting(FILE_TRANSFER_SETTINGS, "maximumThreadPoolSize");
        _maxQueueSize = getIntegerConfigurationSetting(FILE_TRANSFER_SETTINGS, "maximumQueueSize");
        _maxThreadLife = getIntegerConfigurationSetting(FILE_TRANSFER_SETTINGS, "maximumThreadLife");
        // Configuration holds seconds, and multiplying by 1000 gives milliseconds, so the default
        // 30 becomes 30000.
        _idleTimeout = getIntegerConfigurationSetting(FILE_TRANSFER_SETTINGS, Settings.IdleTimeout).intValue() * 1000;
        _maxFileSize = getIntegerConfigurationSetting(FILE_TRANSFER_SETTINGS, Settings.MaxFileSize);
    }

    @Override
    public void startSubsystem() throws Exception {
        // Uses the values read by initializeSubsystem, so that must run first; before it, the int
        // fields are all 0.
        _executor = new TransferExecutor(_minPoolSize, _maxPoolSize, _maxQueueSize, _maxThreadLife);
    }

    @Override
    public void stopSubsystem() throws Exception {
        // Stops in two stages: shutdown lets queued and running tasks finish for up to 10 seconds,
        // then shutdownNow asks running tasks to stop and waits up to 60 more seconds, logging a
        // warning if even that is not enough.
        _executor.shutdown();

        try {
            if (!_executor.awaitTermination(10, TimeUnit.SECONDS)) {
                _executor.shutdownNow();

                if (!_executor.awaitTermination(60L, TimeUnit.SECONDS)) {
                    LOG.warn("FileTransferSubsystem's Executor did not shut down within 60 seconds.");
                }
            }
        } catch (InterruptedException e) {
            // If this thread is interrupted while waiting, the forced stop is issued at once and
            // the interrupt flag is set again so callers further up still see it.
            _executor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        // After this, the metrics methods and the job lookups have no executor until
        // startSubsystem runs again.
        _executor = null;
    }

    @Override
    public void logSubsystemSettings() {
        try {
            // Raises the level to INFO only for this block so the settings are printed even when
            // the logger normally hides INFO; finally then sets it to WARN, whatever level it had
            // before.
            LogUtilities.setLoggerLevel(this.getClass().getName(), Level.INFO);
            LOG.info("FileTransfer Subsystem Settings");
            LOG.info("----------------------------------------");
            LOG.info("Thread Pool Minimum Size = {}", _minPoolSize);
            LOG.info("Thread Pool Maximum Size = {}", _maxPoolSize);
            LOG.info("Max Queue Size = {}", _maxQueueSize);
            LOG.info("Max Thread Life = {}", _maxThreadLife);
            // Printed in milliseconds, after the conversion done in initializeSubsystem.
            LOG.info("File Transfer Idle Timeout = {}", _idleTimeout);
            LOG.info("Max File Transfer Size = {}", _maxFileSize);
            LOG.info("----------------------------------------");
        } catch (Exception x) {
            LOG.warn("a problem occurred while trying to log FileTransfer subsystem settings, continuing: {} ", x.getMessage());
        } finally {
            LogUtilities.setLoggerLevel(this.getClass().getName(), Level.WARN);
        }
    }

    // Delegates to the executor, so it needs a started subsystem; the reset below has the same
    // requirement.
    @Override
    protected InfoTable getSubsystemPerformanceMetrics() throws Exception {
        return _executor.getBrilabexMetrics();
    }

    @Override
    protected void resetSubsystemPerformanceMetrics() {
        _executor.resetBrilabexMetrics();
    }

    // Service entry for one copy, which fills in missing arguments with defaults. A null async
    // means a synchronous copy, and an empty targetFile reuses the source name. The timeout
    // arrives in seconds and is turned into the milliseconds transfer expects, so 60 becomes
    // 60000, and null also gives 60000.
    @BrilabexServiceDefinition(
            name = "Copy",
            description = "Copy a file between repositories",
            category = "Copy"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Transfer information",
            baseType = "INFOTABLE",
            aspects = { "dataShape:FileTransferJob" }
    )
    public InfoTable Copy(
            @BrilabexServiceParameter(
                    name = "sourceRepo",
                    description = "Source Thing for copy",
                    baseType = "STRING"
            ) String sourceRepo,
            @BrilabexServiceParameter(
                    name = "sourcePath",
                    description = "Source path for copy",
                    baseType = "STRING"
            ) String sourcePath,
            @BrilabexServiceParameter(
                    name = "sourceFile",
                    description = "Source file for copy",
                    baseType = "STRING"
            ) String sourceFile,
            @BrilabexServiceParameter(
                    name = "targetRepo",
                    description = "Destination Thing for copy",
                    baseType = "STRING"
            ) String targetRepo,
            @BrilabexServiceParameter(
                    name = "targetPath",
                    description = "Destination path for copy",
                    baseType = "STRING"
            ) String targetPath,
            @BrilabexServiceParameter(
                    name = "targetFile",
                    description = "Destination file for copy",
                    baseType = "STRING",
                    aspects = { "defaultValue:" }
            ) String targetFile,
            @BrilabexServiceParameter(
                    name = "timeout",
                    description = "How many seconds to wait for a result",
                    baseType = "INTEGER",
                    aspects = { "defaultValue:60" }
            ) Integer timeout,
            @BrilabexServiceParameter(
                    name = "async",
                    description = "Should the service wait for the copy to complete",
                    baseType = "BOOLEAN",
                    aspects = { "defaultValue:false" }
            ) Boolean async
    ) throws Exception {
        // make sure the repositories exist
        ThingManager.getInstance().checkExists(sourceRepo);
        // Both existence checks run before any job is built, so if either throws, nothing is
        // queued.
        ThingManager.getInstance().checkExists(targetRepo);

        // if async is not specified, assume false
        boolean actualAsync = (async == null) ? false : async.booleanValue();

        // if timeout is not specified, default to 1 minute
        Integer actualTimeout = (timeout == null) ? 60000 : (timeout * 1000);

        // if no target filename is specified, default to source filename
        String actualTargetFile = StringUtilities.isNullOrEmpty(targetFile) ? sourceFile : targetFile;

        // build the full source and target paths
        String fullSourcePath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(sourcePath, sourceFile));
        // FilenameUtils.concat joins the path and the name with the host separator, and
        // separatorsToUnix turns that into forward slashes, so path "in" with file "a.txt" gives
        // "in/a.txt". An absolute file name replaces the path, and concat returns null when the
        // result cannot be normalized.
        String fullTargetPath = FilenameUtils.separatorsToUnix(FilenameUtils.concat(targetPath, actualTargetFile));

        // create the job
        TransferJob job = new TransferJob(_idleTimeout);
        // Same job setup as copyAsync and copySync, except that async comes from the caller; the
        // user is the name in the current thread's security context.
        job.setSource(sourceRepo, fullSourcePath);
        job.setTarget(targetRepo, fullTargetPath);
        job.setMaxSize(_maxFileSize);
        job.setAsync(actualAsync);
        job.setUser(ThreadLocalContext.getSecurityContext().getName());

        // create task and execute
        job = transfer(job, actualTimeout);

        // For a synchronous call the table shows the finished or timed-out job; for an async one
        // it may show the accepted state set in transfer or whatever the task has reached.
        return job.toInfoTable();
    }

    @BrilabexServiceDefinition(
            name = "GetActiveTransferJobs",
            description = "Get a list of transfer jobs that are active",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "A list of active transfer jobs",
            baseType = "INFOTABLE",
            aspects = { "dataShape:FileTransferJob" }
    )
    public InfoTable GetActiveTransferJobs() throws Exception {
        // Rows follow the FileTransferJob data shape, one per job from getJobs; with no jobs the
        // empty table is returned instead of an error.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("FileTransferJob");

        for (TransferJob job: _executor.getJobs()) {
            it.addRow(job.toValueCollection());
        }

        return it;
    }

    @BrilabexServiceDefinition(
            name = "GetActiveTransferJob",
            description = "Get information on an active file transfer",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "Information the transfer",
            baseType = "INFOTABLE",
            aspects = { "dataShape:FileTransferJob" }
    )
    public InfoTable GetActiveTransferJob(
            @BrilabexServiceParameter(
                    name = "tid",
                    description = "Id of the transfer to find",
                    baseType = "STRING"
            ) String tid
    ) throws Exception {
        // Unlike IsTransferJobActive, an unknown id here is an error reported with the not-found
        // status, not an empty table.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("FileTransferJob");
        TransferJob job = _executor.getJob(tid);
        if (job != null) {
            it.addRow(job.toValueCollection());
        }
        else {
            throw new InvalidRequestException("Job id not found!", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        }
        return it;
    }

    @BrilabexServiceDefinition(
            name = "IsTransferJobActive",
            description = "Is the file transfer job active?",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            description = "True=active, False=inactive",
            baseType = "BOOLEAN"
    )
    public Boolean IsTransferJobActive(
            @BrilabexServiceParameter(
                    name = "tid",
                    description = "Id of the transfer to find",
                    baseType = "STRING"
            ) String tid
    ) throws Exception {
        // Returns false both for an unknown id and for a known job in any state other than ACTIVE,
        // so false does not show whether the job exists.
        Boolean isActive = false;
        TransferJob job = _executor.getJob(tid);
        if (job != null && job.getState() == TransferJob.JobState.ACTIVE) {
            isActive = true;
        }
        return isActive;
    }

    @BrilabexServiceDefinition(
            name = "CancelTransfer",
            description = "Cancel a file transfer",
            category = "Transfers"
    )
    @BrilabexServiceResult(
            name = "result",
            baseType = "NOTHING"
    )
    public void CancelTransfer(
            @BrilabexServiceParameter(
                    name = "transferId",
                    description = "Id of the transfer to cancel", baseType = "STRING"
            ) String transferId,
            @BrilabexServiceParameter(
                    name = "reason",
                    description = "Reason for cancelling",
                    baseType = "STRING",
                    aspects = {"defaultValue:Cancelled by service call"}
            ) String reason

    ) throws Exception {
        // The job returned by cancel is dropped; an unknown id still fails with the exception
        // cancel throws.
        this.cancel(transferId, reason);
    }

    // Java entry for a copy that does not wait, with full paths given directly. The 5000 ms is
    // read only by the synchronous wait branch in transfer.
    public TransferJob copyAsync(String fromThing, String fromPath, String toThing, String toPath) throws Exception {
        TransferJob job = new TransferJob(_idleTimeout);
        job.setSource(fromThing, fromPath);
        job.setTarget(toThing, toPath);
        job.setMaxSize(_maxFileSize);
        job.setAsync(true);
        job.setUser(ThreadLocalContext.getSecurityContext().getName());
        return transfer(job, 5000);
    }

    // Same as copyAsync but waits. The timeout is in milliseconds, unlike the seconds taken by
    // Copy, and a timed-out call can last about twice this long, as described at transfer.
    public TransferJob copySync(String fromThing, String fromPath, String toThing, String toPath, int timeout) throws Exception {
        TransferJob job = new TransferJob(_idleTimeout);
        job.setSource(fromThing, fromPath);
        job.setTarget(toThing, toPath);
        job.setMaxSize(_maxFileSize);
        job.setAsync(false);
        job.setUser(ThreadLocalContext.getSecurityContext().getName());
        return transfer(job, timeout);
    }

    // Returns whatever the executor holds for the id, possibly null, whereas GetActiveTransferJob
    // throws for an unknown id.
    public TransferJob getActiveTransferJob(String tid) throws Exception {
        return _executor.getJob(tid);
    }

    public TransferJob cancel(String tid, String reason) throws Exception {
        TransferJob job = _executor.getJob(tid);

        // Checked first so an unknown id fails with a message naming the id instead of calling
        // cancel on null.
        if (job == null) {
            throw new Exception("Transfer job [" + tid + "] not found");
        }

        // Every cancellation through here carries the internal-error status code, with the
        // caller's reason appended to a fixed prefix; for example, reason "user" gives "Job has
        // been cancelled. Reason: user".
        job.cancel(RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, "Job has been cancelled. Reason: " + reason);

        return job;
    }

    // Shared path for every copy: refuses work when the subsystem is stopped, wraps the job in a
    // FileCopyTask that runs under the caller's security context and queues it. For synchronous
    // jobs it then blocks until the job signals or the wait expires.
    private TransferJob transfer(TransferJob job, int timeout) throws Exception {
        checkRunning("File Transfer Subsystem is not running");
        FileTransferTask task = new FileCopyTask(job);
        // The task runs on a pool thread, so the caller's security context is passed along
        // explicitly rather than left in this thread's local context.
        task.setSecurityContext(ThreadLocalContext.getSecurityContext());

        // nominal code is accepted. will be updated when job is done. It is set before the task
        // is handed over, so a task that finishes at once keeps its own code and message.
        job.setCode(RESTAPIConstants.StatusCode.STATUS_ACCEPTED);
        job.setMessage("Transfer request accepted");

        _executor.execute(task);

        // if the job is async, signal back and let the caller deal with tracking progress
        if (job.isAsync()) {
            // Signalling here releases anything awaiting the job right away, since an async caller
            // does not wait for the copy itself.
            job.signal();
        }

        // if transfer is synchronous, we wait for the transfer to finish
        if (job.isSync()) {
            // A timeout leads to a cancel with the gateway-timeout status and a second wait of the
            // same length, so a 60000 ms timeout can block for up to 120000 ms. The job is
            // returned whether or not the second wait succeeds.
            if (!job.await(timeout, TimeUnit.MILLISECONDS)) {
                // job timed out
                job.cancel(RESTAPIConstants.StatusCode.STATUS_GATEWAY_TIMEOUT, "Transfer did not complete within " + timeout + " ms");
                // wait again so the cancellation can take effect
                job.await(timeout, TimeUnit.MILLISECONDS);
            }
        }

        // Whether finished, cancelled or still running, the same job object is returned, so
        // callers read its current code and message.
        return job;
    }

    private void checkRunning(String msg) throws Exception {
        if (!isRunning()) {
            // A plain Exception with the given text, raised before any task or status change is
            // made.
            throw new Exception(msg);
        }
    }

    @Override
    public String toString() {
        // Reports the idle timeout in milliseconds, as held in the field, and the running flag
        // from the base class.
        ObjectToString buf = new ObjectToString(this);
        buf.append("isRunning", isRunning());
        buf.append("minPoolSize", _minPoolSize);
        buf.append("maxPoolSize", _maxPoolSize);
        buf.append("maxQueueSize", _maxQueueSize);
        buf.append("maxThreadLife", _maxThreadLife);
        buf.append("idleTimeout", _idleTimeout);
        buf.append("maxFileSize", _maxFileSize);
        return buf.toString();
    }
}
