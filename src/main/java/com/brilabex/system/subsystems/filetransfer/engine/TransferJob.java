package com.brilabex.system.subsystems.filetransfer.engine;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.utils.Job;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * Defines a file transfer job. The job is created and managed through the life cycle of a file transfer.
 *
 */
public class TransferJob extends Job {

	/**
	 * The data shape for a file transfer job.
	 */
	public final static String DATA_SHAPE = "FileTransferJob";

	/**
	 * Every new job starts from these values. setBlockSize and setMaxSize can only lower them,
	 * never raise them.
	 */
	private static class Defaults {
		/**
		 * 131072 bytes is 128 * 1024, the 128K block size. Since setBlockSize only lowers it, no
		 * job's block size goes above this.
		 */
		public static int BlockSize = 131072;
		/**
		 * Long.MAX_VALUE leaves the size unbounded until setMaxSize lowers it.
		 */
		public static long MaxFileSize = Long.MAX_VALUE;
	}

	/**
	 * All possible states of a transfer job.
	 */
	public enum JobState {
		PENDING,	// The transfer has been submitted and is waiting to be validated.
		ACTIVE,		// The transfer is currently in progress.
		VALIDATED,	// Validation of the source and target ThingShapes has been completed without error.
		CANCELLED,	// Transfer was cancelled.
		ERROR		// Either a problem with the job exists or the transfer ended abnormally.
	}

	/**
	 * Field initializers run after the Job constructor returns, so getId() here reads the id Job
	 * has already set up. setTid can replace it later.
	 */
	private String tid = getId();					// ID of the job is used as TID
	private String sourceRepo = "";					// Source repository of the transfer
	private String sourcePath = "";					// Source path to the transferred content
	private String targetRepo = "";					// Target repository of the transfer
	private String targetPath = "";					// Target path of the transfer
	/**
	 * setTarget derives this as targetPath + ".part", and getPartPath prefixes it with the staging
	 * directory.
	 */
	private String partPath = "";					// The <targetPath>.part
	private String stagingDir = "";					// The staging directory that contains the partPath

	private String sourceChecksum = "";				// Checksum of source object
	private String targetChecksum = "";				// Checksum of targeted object

	private boolean isAsync;						// The transfer may be executed synchronously or asynchronously
	private boolean isRestartEnabled;				// The transfer may optionally restart idempotent operations
	private JobState state;							// Current state of the transfer
	/**
	 * This stays STATUS_I_AM_A_TEAPOT until setCode or cancel sets it. toValueCollection and
	 * toString report its httpCode either way.
	 */
	private StatusCode code = StatusCode.STATUS_I_AM_A_TEAPOT;	// HTTP error code
	private String message = "";					// Message associated with any non-2xx status codes
	private long bytesTransferred;					// The number of bytes read from the source
	private long startPosition;						// Transfer starts at this position		
	private long startTime;							// Time the transfer started
	private long endTime;							// Time the transfer ended
	private int blocksize;							// Optional block size to transfer, capped at 128K
	private int blockcount;							// Number of blocks transferred in this transaction
	private long size;								// The size of the source content, measured at the time it is accessed
	private long maxsize;							// An optional limit on the file size that will be transferred
	private String user;							// The user invoking the FileTransfer service

	/**
	 * Create a new file transfer job.
	 * 
	 * @param timeout	the time before the job expires.
	 */
	public TransferJob(int timeout) {
		super(timeout);
		isAsync				= true;
		isRestartEnabled	= true;
		bytesTransferred	= 0;
		startPosition		= 0;
		startTime			= 0;
		endTime				= 0;
		blocksize			= Defaults.BlockSize;
		blockcount			= 0;
		size				= 0;
		maxsize				= Defaults.MaxFileSize;
		state				= JobState.PENDING;
	}

	/**
	 * Get the Transfer Identifier.
	 * 
	 * @return the transfer id.
	 */
	public String getTid() {
		return tid;
	}

	/**
	 * Get the source repository.
	 * 
	 * @return the source repository name.
	 */
	public String getSourceRepo() {
		return sourceRepo;
	}

	/**
	 * Get the source path, which is relative to the source repository.
	 * 
	 * @return the source path.
	 */
	public String getSourcePath() {
		return sourcePath;
	}

	/**
	 * Get the target repository.
	 * 
	 * @return the target repository name.
	 */
	public String getTargetRepo() {
		return targetRepo;
	}

	/**
	 * Get the target path, which is relative to the target repository.
	 * 
	 * @return the target path.
	 */
	public String getTargetPath() {
		return targetPath;
	}

	/**
	 * Get the partial path (.part), prefixed with the staging directory.
	 * 
	 * @return the partial path.
	 */
	public String getPartPath() {
		// No separator is inserted between the two parts. For example, "/staging" +
		// "/docs/report.txt.part" gives "/staging/docs/report.txt.part".
		return stagingDir + partPath;
	}

	/**
	 * Get the checksum of the source data.
	 * 
	 * @return the source checksum or an empty string if not set.
	 */
	public String getSourceChecksum() {
		return sourceChecksum;
	}

	/**
	 * Get the checksum of the target data.
	 * 
	 * @return the target checksum or an empty string if not set.
	 */
	public String getTargetChecksum() {
		return targetChecksum;
	}

	/**
	 * Test if the job is asynchronous.
	 * 
	 * @return whether the job is asynchronous.
	 */
	public boolean isAsync() {
		return isAsync;
	}

	/**
	 * Test if the job is synchronous.
	 * 
	 * @return whether the job is synchronous.
	 */
	public boolean isSync() {
		return isAsync == false;
	}

	/**
	 * Test if the job is re-startable.
	 * 
	 * @return whether the job can be restarted.
	 */
	public boolean isRestartEnabled() {
		return isRestartEnabled;
	}

	/**
	 * Get the state of the job.
	 * 
	 * @return the job state.
	 */
	public JobState getState() {
		return state;
	}

	/**
	 * Get the error code associated with a non-2xx state.
	 * 
	 * @return the error code.
	 */
	public StatusCode getCode() {
		return code;
	}

	/**
	 * Get the message from the error code associated with a non-2xx state.
	 * 
	 * @return the error message.
	 */
	public String getMessage() {
		return message;
	}
	
	/**
	 * Get the transferred bytes.
	 * 
	 * @return the number of bytes transferred.
	 */
	public long getBytesTransferred() {
		return bytesTransferred;
	}
	
	/**
	 * Get the initial byte position used on re-start.
	 * 
	 * @return the initial start position.
	 */
	public long getStartPosition() {
		return startPosition;
	}

	/**
	 * Get the transfer start time.
	 * 
	 * @return the start time in milliseconds from Jan 1, 1970.
	 */
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * Get the transfer end time.
	 * 
	 * @return the end time in milliseconds from Jan 1, 1970.
	 */
	public long getEndTime() {
		return endTime;
	}
	
	/**
	 * Get the number of bytes per block. The default block size is 128K.
	 * 
	 * @return the block size.
	 */ 
	public int getBlockSize() {
		return blocksize;
	}
	
	/**
	 * Get the number of blocks transferred.
	 * 
	 * @return the number of blocks.
	 */
	public int getBlockCount() {
		return blockcount;
	}
	
	/**
	 * Get the size of the source content. The size may not be available until the source content is readable.
	 * 
	 * @return the content size or zero if unknown.
	 */
	public long getSize() {
		return size;
	}
	
	/**
	 * Get the maximum size of the source content.
	 * 
	 * @return the maximum size a content can be transferred.
	 */
	public long getMaxSize() {
		return maxsize;
	}

	/**
	 * Get the user that invoked this transfer.
	 * 
	 * @return the user calling the service
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Test if the job is complete.
	 * 
	 * @return whether the job is complete.
	 */
	public boolean isComplete() {
		// Only VALIDATED counts as complete, so CANCELLED and ERROR jobs return false.
		return state == JobState.VALIDATED;
	}

	/**
	 * Test if the job is expired. Only ACTIVE jobs can expire based on elapsed time.
	 */
	@Override
	public boolean isExpired() {
		// Jobs that are not ACTIVE never expire here, so PENDING jobs are never timed out. Once
		// cancel moves a job to CANCELLED, the Inspector no longer cancels it again.
		boolean expired = false;
		if( getState() == JobState.ACTIVE ) {
			expired = super.isExpired();
		}
		return expired;
	}
	
	/**
	 * Get the source file.
	 * 
	 * @return the file name of the source file.
	 */
	public String getSourceFile() {
		// This throws IllegalArgumentException when the path has no '/', including the empty
		// default before setSource is called.
		return getFileFromPath(getSourcePath());
	}
	
	/**
	 * Get the target file.
	 * 
	 * @return the file name of the target file.
	 */
	public String getTargetFile() {
		return getFileFromPath(getTargetPath());
	}

	/**
	 * Get the partial file (e.g. .part).
	 * 
	 * @return the partial file name.
	 */
	public String getPartFile() {
		// For example, "/staging/docs/report.txt.part" yields "report.txt.part".
		return getFileFromPath(getPartPath());
	}

	/**
	 * Get the elapsed transfer time.
	 * 
	 * @return the number of milliseconds to transfer the content or zero if not started or incomplete.
	 */
	public long getTransferTime() {
		// The result is zero unless both stamps are set. For example, a start of 1000 and an end
		// of 4500 give 3500 ms.
		return (getStartTime() > 0 && getEndTime() > 0) ?
				getEndTime() - getStartTime() : 0;
	}

	/**
	 * Override the system built TID.
	 * 
	 * @param tid	the transfer tid.
	 */
	public void setTid(String tid) {
		this.tid = tid;
		// Each setter that records progress calls touch(). The checksum, size, user, source,
		// target and staging setters do not.
		touch();
	}
	
	/**
	 * Set the transfer mode, either synchronous or asynchronous.
	 * 
	 * @param isAsync	whether the mode is asynchronous.
	 */
	public void setAsync(boolean isAsync) {
		this.isAsync = isAsync;
		touch();
	}

	/**
	 * Enable or disable re-start of the job. The default behavior is re-start enabled.
	 * 
	 * @param enabled	whether re-start is enabled.
	 */
	public void setRestartEnabled(boolean enabled) {
		this.isRestartEnabled = enabled;
		touch();
	}

	/**
	 * Set the status code, which indicates the state of a job.
	 * 
	 * @param code	the error code.
	 */
	public void setCode(StatusCode code) {
		this.code = code;
		touch();
	}

	/**
	 * Set the status message.
	 * 
	 * @param message	the error message.
	 */
	public void setMessage(String message) {
		this.message = message;
		touch();
	}

	/**
	 * Increment the total number of bytes transferred from a source.
	 * 
	 * @param count		the number of bytes to add.
	 */
	public void incrementBytesTransferred(long count) {
		this.bytesTransferred += count;
		touch();
	}
	
	/**
	 * Increment the number of blocks transferred.
	 */
	public void incrementBlockCount() {
		this.blockcount++;
		touch();
	}
	
	/**
	 * Set the checksum of the source data.
	 * 
	 * @param checksum	the collected checksum.
	 */
	public void setSourceChecksum(String checksum) {
		sourceChecksum = checksum;
	}

	/**
	 * Set the checksum of the target data computed after the transfer is complete.
	 * 
	 * @param checksum	the collected checksum.
	 */
	public void setTargetChecksum(String checksum) {
		targetChecksum = checksum;
	}
	
	/**
	 * Set the size of the source content.
	 * 
	 * @param size	the content size.
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Set the user for this transfer.
	 * 
	 * @param user	the username
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Set the size of the transferred blocks. A request not smaller than the current block size is ignored.
	 * 
	 * @param blocksize		the block size to use for the transfer.
	 */
	public void setBlockSize(int blocksize) {
		// Only a smaller value is taken, so the size can shrink but never grow back. With the
		// default, any request of 131072 or more leaves 131072.
		if( blocksize < this.blocksize ) {
			this.blocksize = blocksize;
		}
		touch();
	}
	
	/**
	 * Set the maximum bytes allowed to be transferred. A request not smaller than the current maximum is ignored.
	 * 
	 * @param maxsize	the max number of bytes to transfer.
	 */
	public void setMaxSize(int maxsize) {
		// This follows the same one-way rule as setBlockSize: a smaller value lowers the limit and
		// a larger one is ignored.
		if( maxsize < this.maxsize ) {
			this.maxsize = maxsize;
		}
		touch();
	}
	
	/**
	 * Progress the state of the transfer.
	 * 
	 * @param state		the state of the transfer.
	 */
	public void setState(JobState state) {
		// Entering ACTIVE stamps startTime. Every other state, including VALIDATED, CANCELLED and
		// ERROR, stamps endTime. The stamp is taken before the state changes.
		if( state == JobState.ACTIVE ) {
			startTime = System.currentTimeMillis();
		}
		else {
			endTime = System.currentTimeMillis();
		}
		this.state = state;
		touch();
	}

	/**
	 * Set the target where the file will be transferred.
	 * 
	 * @param thing		the target repository (Thing).
	 * @param path		the target file plus directory (path).
	 * 
	 * @throws Exception if unable to set the target path.
	 */
	public void setTarget(String thing, String path) throws Exception {
		targetRepo = thing;
		targetPath = path;
		// For example, "/docs/report.txt" gives partPath "/docs/report.txt.part". Calling
		// setTarget again replaces both paths.
		partPath = path + ".part";
	}

	/**
	 * Set the staging directory where the file is written before being moved to the target directory.
	 * 
	 * @param dir		the staging directory.
	 */
	public void setStagingDir(String dir) {
		// A null directory becomes "", so getPartPath never contains the text "null".
		if( dir == null ) {
			stagingDir = "";
		}
		else {
			stagingDir = dir;
		}
	}

	/**
	 * Set the source where the file is transferred from.
	 * 
	 * @param thing		the source repository (Thing).
	 * @param path		the source file plus directory (path).
	 * 
	 * @throws Exception if unable to set the source path.
	 */
	public void setSource(String thing, String path) throws Exception {
		this.sourceRepo = thing;
		this.sourcePath = path;
	}

	/**
	 * Cancel the file transfer job.
	 * 
	 * @param code		the code for the cancel operation.
	 * @param reason	the reason for the cancel operation.
	 */
	public void cancel(StatusCode code, String reason) {
		// The code and message are set before the state, and signal() runs last, so anything woken
		// by it already sees all three. Each of these setters also calls touch().
		setCode(code);
		setMessage(reason);
		setState(JobState.CANCELLED);
		signal();
	}
	
	/**
	 * Create an info table for a file transfer job. All available job fields are included.
	 * 
	 * @return an info table for a file transfer job.
	 * @throws Exception when unable to create an information table.
	 */
	public InfoTable toInfoTable() throws Exception {
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(DATA_SHAPE);
		it.addRow(toValueCollection());
		return it;
	}

	/**
	 * Get a value collection containing all fields from a job definition.
	 * 
	 * @return a collection of fields that represent the job.
	 */
	public ValueCollection toValueCollection() {
		// getSourceFile and getTargetFile throw IllegalArgumentException when a path lacks '/'.
		// This method, and toInfoTable with it, therefore fail until both source and target paths
		// contain one.
		ValueCollection values = new ValueCollection();
		values.put("transferId", new StringPrimitive(getTid()));
		values.put("sourceRepository", new StringPrimitive(getSourceRepo()));
		values.put("targetRepository", new StringPrimitive(getTargetRepo()));
		values.put("sourcePath", new StringPrimitive(getSourcePath()));
		values.put("targetPath", new StringPrimitive(getTargetPath()));
		values.put("sourceFile", new StringPrimitive(getSourceFile()));
		values.put("targetFile", new StringPrimitive(getTargetFile()));
		values.put("sourceChecksum", new StringPrimitive(getSourceChecksum()));
		values.put("targetChecksum", new StringPrimitive(getTargetChecksum()));
		values.put("isComplete", new BooleanPrimitive(isComplete()));
		values.put("isAsync", new BooleanPrimitive(isAsync()));
		values.put("isRestartEnabled", new BooleanPrimitive(isRestartEnabled()));
		values.put("state", new StringPrimitive(getState().toString()));
		values.put("code", new IntegerPrimitive((int) getCode().httpCode()));
		values.put("message", new StringPrimitive(getMessage()));
		values.put("startTime", new DatetimePrimitive(getStartTime()));
		values.put("endTime", new DatetimePrimitive(getEndTime()));
		values.put("duration", new IntegerPrimitive(getTransferTime()));
		values.put("bytesTransferred", new NumberPrimitive(getBytesTransferred()));
		values.put("startPosition", new NumberPrimitive(getStartPosition()));
		values.put("blockSize", new IntegerPrimitive(getBlockSize()));
		values.put("blockCount", new IntegerPrimitive(getBlockCount()));
		values.put("size", new NumberPrimitive(getSize()));
		values.put("maxSize", new NumberPrimitive(getMaxSize()));
		values.put("user", new StringPrimitive(getUser()));
		return values;
	}

	@Override
	public String toString() {
		// This reads fields directly rather than through the file-name getters, so unlike
		// toValueCollection it does no path parsing.
		ObjectToString buf = new ObjectToString(this);
		buf.append("tid", tid);
		buf.append("sourceRepo", sourceRepo);
		buf.append("sourcePath", sourcePath);
		buf.append("targetRepo", targetRepo);
		buf.append("targetPath", targetPath);
		buf.append("partPath", partPath);
		buf.append("sourceChecksum", sourceChecksum);
		buf.append("targetChecksum", targetChecksum);
		buf.append("state", state);
		buf.append("code", code.httpCode());
		buf.append("message", message);
		buf.append("isAsync", isAsync);
		buf.append("isRestartEnabled", isRestartEnabled);
		buf.append("isComplete", isComplete());
		buf.append("bytesTransferred", bytesTransferred);
		buf.append("blockcount", blockcount);
		buf.append("blocksize", blocksize);
		buf.append("size", size);
		buf.append("maxsize", maxsize);
		buf.append("transferTime", getTransferTime());
		buf.append(super.toString());
		return buf.toString();
	}
	
	/**
	 * Extract the file name, the text after the last '/' character, from a path.
	 * 
	 * @param path	the path from which the file will be extracted.
	 * 
	 * @return the file name for the path.
	 * @throws IllegalArgumentException when the path contains no '/' character.
	 */
	private String getFileFromPath(String path) {
		// For example, "/docs/report.txt" gives "report.txt", and a path ending in '/' gives "".
		String fileName = "";
		int pos = path.lastIndexOf("/");
		if( pos != -1 ) {
			fileName = path.substring(pos + 1);
		}
		else {
			throw new IllegalArgumentException("invalid FileTransfer path [" + path + "]");
		}
		return fileName;
	}

}
