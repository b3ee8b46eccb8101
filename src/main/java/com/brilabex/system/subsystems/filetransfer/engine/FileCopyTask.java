/*
 * Copies one file from a source repository thing to a target repository thing, one block at a
 * time. It writes into the job's .part path at the target, resuming from an existing part file
 * when that file is no larger than the source. It then compares the source and target checksums
 * and moves the part file to the final target path. execute is run by FileTransferTask.runImpl
 * after both repositories are loaded and notified, and it makes every repository call through that
 * class's helpers. The job's bytesTransferred counter is both the read offset and what create and
 * write advance, so it drives the whole copy loop.
 */
package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.things.Thing;

import java.util.Arrays;

import org.slf4j.Logger;

public class FileCopyTask extends FileTransferTask
{
    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(FileCopyTask.class);

    public FileCopyTask(TransferJob job)
    {
        super(job);
    }

    @Override
    protected void execute(TransferJob job, Thing sourceThing, Thing targetThing) throws Exception
    {
        if (LOG.isDebugEnabled()) LOG.debug("Getting transfer info from repository. {}", job);
        // This must run first, because it sets the job's block size and maximum size that the
        // buffer and the size check below depend on.
        info(sourceThing, targetThing);

        if (LOG.isDebugEnabled()) LOG.debug("Querying source and target files. {}", job);
        int sourceSize = filesize(sourceThing, job.getSourcePath());
        // filesize returns -1 when the GetFileInfo call or its parsing fails, so -1 is the only
        // not-found signal here.
        if (sourceSize == -1)
            throw new TransferException(StatusCode.STATUS_NOT_FOUND, "Source file '" + job.getSourcePath() + "' not found.");

        job.setSize(sourceSize);
        // A result of -1 means there is no part file yet, which selects the fresh-create branch
        // below.
        int targetSize = filesize(targetThing, job.getPartPath());

        if (LOG.isDebugEnabled()) LOG.debug("Getting source file checksum. {}", job);
        String sourceChecksum = checksum(sourceThing, job.getSourcePath());
        job.setSourceChecksum(sourceChecksum);

        if (sourceSize > job.getMaxSize())
            throw new TransferException(StatusCode.STATUS_SERVER_REFUSED, String.format("Size of source file (%d) exceeds allowed maximum of %d", sourceSize, job.getMaxSize()));

        if (LOG.isDebugEnabled()) LOG.debug("Starting data transfer. {}", job);
        job.setMessage("Starting transfer");
        // The buffer holds one negotiated block; read copies each block into it, and Arrays.copyOf
        // trims it to the count actually read.
        byte[] data = new byte[job.getBlockSize()];
        int readCount = 0;

        // For example, a 12000-byte part file against a 10000-byte source cannot be a prefix of
        // it, so it is deleted and treated as absent.
        if (targetSize > sourceSize)
        {
            if (LOG.isDebugEnabled()) LOG.debug("Part file found that was larger than source file. Deleting part file and transferring. {}", job);
            delete(targetThing, job.getPartPath());
            targetSize = -1;
        }

        if (targetSize < 0)
        {
            if (LOG.isDebugEnabled()) LOG.debug("No part file found. Creating new part file at target. {}", job);
            job.setMessage("Target file created: " + job.getPartPath());

            byte[] buffer;

            // For a zero-byte source, an empty part file is created without reading; the loop
            // below then never runs because 0 < 0 is false.
            if (sourceSize == 0)
                buffer = new byte[0];
            else
            {
                readCount = read(sourceThing, job.getSourcePath(), 0, data);
                buffer = Arrays.copyOf(data, readCount);
            }

            // create adds the first block's length to bytesTransferred, so the loop below
            // continues right after it.
            create(targetThing, job.getPartPath(), buffer);
        }
        else
        {
            // On a resume, e.g. a 5000-byte part of a 10000-byte source, the counter starts at
            // 5000 and the first read is at offset 5000. If the sizes are equal, the loop is
            // skipped and only validation runs.
            job.incrementBytesTransferred(targetSize);
        }

        // This holds after both branches above, since targetSize is then -1 or at most sourceSize.
        // For example, with 10000 bytes, a block size of 4096 and no part file, create writes
        // bytes 0–4095 and the loop writes at 4096 and 8192, provided the source returns full
        // blocks and then the 1808-byte rest.
        if (targetSize <= sourceSize)
        {
            if (LOG.isDebugEnabled()) LOG.debug("Part file found at target. Resuming transfer. {}", job);
            job.setMessage("Partial target file found: " + job.getPartPath());

            // The loop ends only when the increments made by write bring the counter up to
            // sourceSize.
            while (job.getBytesTransferred() < sourceSize)
            {
                readCount = read(sourceThing, job.getSourcePath(), job.getBytesTransferred(), data);

                byte[] buffer = Arrays.copyOf(data, readCount);
                write(targetThing, job.getPartPath(), job.getBytesTransferred(), buffer);
            }
        }

        job.setMessage(String.format("Transfer complete. bytes: %d, blocks: %d", job.getBytesTransferred(), job.getBlockCount()));

        if (LOG.isDebugEnabled()) LOG.debug("Transfer completed. Validating. {}", getJob());
        String partChecksum = checksum(targetThing, job.getPartPath());
        job.setTargetChecksum(partChecksum);

        // On a mismatch the part file is deleted, so a later attempt starts fresh instead of
        // resuming from bad data.
        if (!StringUtilities.areEquivalent(sourceChecksum, partChecksum))
        {
            LOG.error("File validation failed. Deleting {}", job.getPartPath());
            delete(targetThing, job.getPartPath());
            throw new TransferException(StatusCode.STATUS_INTERNAL_ERROR, String.format("Source file checksum [%s] did not match target file checksum [%s]", job.getSourceChecksum(), job.getTargetChecksum()));
        }

        if (LOG.isDebugEnabled()) LOG.debug("Transfer validated. Moving .part file to final location. {}", getJob());
        // The move happens only after validation, so the final target path only ever receives a
        // file whose checksum matched.
        move(targetThing, job.getPartPath(), job.getTargetPath());
        job.setMessage(String.format("Target file moved from %s to %s", job.getPartPath(), job.getTargetPath()));
    }
}
