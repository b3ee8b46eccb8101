package com.brilabex.communications.client.things.filetransfer;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferVirtualThing extends VirtualThing {
	private static final Logger LOG = LoggerFactory.getLogger(FileTransferVirtualThing.class);
	private static final FileFilter DIR_FILTER = new DirectoryFilter();
	private static final char UNIX_SEPARATOR = '/';
	private static final char WINDOWS_SEPARATOR = '\\';
	private static final char SYSTEM_SEPARATOR = File.separatorChar;
	private static final String SYSTEM_SEPARATOR_STRING = String.valueOf(SYSTEM_SEPARATOR);

	/**
	 * Windows is detected by its separator character, '\\'.
	 */
	static boolean isSystemWindows() {
		return SYSTEM_SEPARATOR == WINDOWS_SEPARATOR;
	}

	/**
	 * When there is nothing to replace, the same string is returned. Null passes through
	 * unchanged.
	 */
	public static String separatorsToUnix(String path) {
		if (path != null && path.indexOf(WINDOWS_SEPARATOR) != -1) {
			return path.replace(WINDOWS_SEPARATOR, UNIX_SEPARATOR);
		}
		return path;
	}

	public static String separatorsToWindows(String path) {
		if (path != null && path.indexOf(UNIX_SEPARATOR) != -1) {
			return path.replace(UNIX_SEPARATOR, WINDOWS_SEPARATOR);
		}
		return path;
	}

	/**
	 * Converts client paths to the host separator, so services accept either '/' or '\\'. A null
	 * path is passed through as null.
	 */
	public static String separatorsToSystem(String path) {
		if (path == null) {
			return null;
		}
		if (isSystemWindows()) {
			return separatorsToWindows(path);
		}
		return separatorsToUnix(path);
	}

	/**
	 * The possible modes for opening a file and requesting write access
	 */
	public enum FileMode {
		READ, WRITE, APPEND
	}

	/**
	 * The defaults used by the file transfer
	 */
	public static class Defaults {
		/**
		 * defines the default block size used by the file transfer when reading a file
		 */
		public static final int BlockSize = 1 << 16;
		/**
		 * defines the default maximum file size that can be read
		 */
		public static final int MaxFileSize = 1024000000;
	}

	private HashMap<String, Path> _virtualDirs;
	private String _stagingPath;

	/**
	 * Creates a new virtual thing client object based on a virtual representation of this Edge Thing.
	 * 
	 * @param name
	 *            The name of this virtual thing. This name can be used to reference the virtual thing from the BrilaBex
	 *            Platform Server.
	 * @param description
	 *            The description of this virtual thing.
	 * @param client
	 *            The connected thing client object used to connect to the BrilaBex Platform.
	 * @param virtualDirectories
	 *            The virtual directories for file use, keyed by name. This should be used to prevent Edge User from
	 *            accessing files above these virtual directories.
	 */
	public FileTransferVirtualThing(String name, String description, ConnectedThingClient client,
			HashMap<String, String> virtualDirectories) {
		super(name, description, client);

		if (virtualDirectories == null) {
			throw new IllegalArgumentException("virtualDirectories must be supplies");
		}

		this._virtualDirs = new HashMap<String, Path>();
		// Entries whose path does not exist are logged and skipped. Construction fails only when
		// none of them are usable.
		for (Entry<String, String> dirEntry : virtualDirectories.entrySet()) {
			try {
				checkFileExists(new File(dirEntry.getValue()));
				// The path is stored as given, relative or absolute, and later mappings resolve
				// against it.
				this._virtualDirs.put(dirEntry.getKey(), Paths.get(dirEntry.getValue()));
			} catch (Exception x) {
				LOG.warn("Invalid Path for virtual directory [" + dirEntry.getKey() + "]", x);
			}
		}
		if (this._virtualDirs.size() <= 0) {
			throw new IllegalArgumentException("virtualDirectories contain no valid paths");
		}
		// toString lists _virtualDirs, so this log must come after the map is filled.
		LOG.info("Creating new " + this);

		// Initialize this object from annotations
		super.initializeFromAnnotations();
		// An empty staging path makes GetTransferInfo omit "stagingDir".
		this._stagingPath = "";
	}

	public String getVirtualPath(String path) throws Exception {

		String absolutePath = "";
		// The first name segment picks the virtual directory key and the rest is resolved beneath
		// that root. For example, with "docs" mapped to /data/docs, "docs/a/b.txt" becomes
		// /data/docs/a/b.txt. A leading separator is ignored because getName never returns the
		// root, so "/docs/a" maps the same way.
		Path tmpPath = Paths.get(path);
		int pathSegments = tmpPath.getNameCount();
		// A bare root such as "/" has zero name segments, so the result stays the empty string.
		if (pathSegments > 0) {
			String virtualDir = tmpPath.getName(0).toString();
			Path rootPath = this._virtualDirs.get(virtualDir);
			// An unknown first segment is rejected here, so every mapped path starts under one of
			// the configured roots.
			if (rootPath == null) {
				throw new Exception("Virtual directory '" + virtualDir + "' not found");
			}
			Path childPath = null;
			if (pathSegments > 1) {
				childPath = tmpPath.subpath(1, pathSegments);
				rootPath = rootPath.resolve(childPath);
			}

			absolutePath = rootPath.toString();
		}

		return absolutePath;
	}

	public String getStagingPath() {
		return this._stagingPath;
	}

	// <editor-fold defaultstate="collapsed" desc="Thing Services">

	/**
	 * The service that this <code>FileTransferThing</code> provides to navigate the file system. Does not include
	 * access to the files. This service returns a list of directories and/or files within a specified directory on the
	 * Edge Thing.
	 * 
	 * @param path
	 *            The path of the directory whose contents are to be returned
	 * @return An InfoTable
	 * @throws Exception
	 *             if the path does not exist.
	 */
	@BrilabexServiceDefinition(name = "BrowseDirectory", description = "Get a list of files and/or directories on the Edge Thing")
	@BrilabexServiceResult(name = "result", description = "", baseType = "INFOTABLE")
	public InfoTable BrowseDirectory(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path)
			throws Exception {
		path = separatorsToSystem(path);
		return browse(path, null, false /* include directories */);
	}

	/**
	 * The service that this <code>FileTransferThing</code> provides to navigate the file system. Does not include
	 * access to the files. This service returns a list of files within a specified directory on the Edge Thing.
	 * 
	 * @param path
	 *            The path of the directory whose contents are to be returned
	 * @param nameMask
	 *            The regex use to filter the files returned.
	 * @return An InfoTable
	 * @throws Exception
	 *             if the path does not exist.
	 */
	@BrilabexServiceDefinition(name = "ListFiles", description = "List files in a directory")
	@BrilabexServiceResult(name = "result", description = "", baseType = "INFOTABLE")
	public InfoTable ListFiles(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "nameMask", description = "", baseType = "STRING") String nameMask)
			throws Exception {
		path = separatorsToSystem(path);
		return browse(path, nameMask, true /* files only */);
	}

	/**
	 * The service that this <code>FileTransferThing</code> provides to navigate the file system. Does not include
	 * access to the files. This service returns the list of directories within the given path on the Edge Thing.
	 * 
	 * @param path
	 * @return An InfoTable
	 * @throws java.lang.Exception
	 */
	@BrilabexServiceDefinition(
			name = "ListDirectories",
			description = "List directories in a directory")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "INFOTABLE")
	public InfoTable ListDirectories(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path)
			throws Exception {
		InfoTable result = new InfoTable();
		result.addField(new FieldDefinition(
				"name",
				BaseTypes.STRING));
		result.addField(new FieldDefinition(
				"path",
				BaseTypes.STRING));
		result.addField(new FieldDefinition(
				"parentPath",
				BaseTypes.STRING));

		path = separatorsToSystem(path);
		getDirectories(result, path, 1);

		return result;
	}

	/**
	 * The service that this <code>FileTransferThing</code> provides to navigate the file system. Does not include
	 * access to the files. This service returns the full file system directory structure on the Edge Thing.
	 * 
	 * @return An InfoTable
	 * @throws java.lang.Exception
	 */
	@BrilabexServiceDefinition(
			name = "GetDirectoryStructure",
			description = "Get directory structure")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "INFOTABLE")
	public InfoTable GetDirectoryStructure() throws Exception {
		InfoTable result = new InfoTable();
		result.addField(new FieldDefinition(
				"name",
				BaseTypes.STRING));
		result.addField(new FieldDefinition(
				"path",
				BaseTypes.STRING));
		result.addField(new FieldDefinition(
				"parentPath",
				BaseTypes.STRING));

		// Add the root directory
		ValueCollection values = new ValueCollection();
		// The root row has no parentPath, because it is the top of the structure.
		values.put(
				"name",
				new StringPrimitive(
						"/"));
		values.put(
				"path",
				new StringPrimitive(
						"/"));
		result.addRow(values);

		getDirectories(
				result,
				SYSTEM_SEPARATOR_STRING,
				-1);

		return result;
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to start a file transfer with the Edge Thing.
	 * 
	 * @param tid
	 *            {String} The unique Id of file transfer.
	 * @param path
	 *            {String} Path to file.
	 * @param mode
	 *            {String} The file transfer mode
	 */
	@BrilabexServiceDefinition(
			name = "StartFileTransfer",
			description = "Start a file transfer")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "NOTHING")
	public void StartFileTransfer(
			@BrilabexServiceParameter(name = "tid", description = "", baseType = "STRING") String tid,
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "mode", description = "", baseType = "STRING") String mode) {
		// This service only logs the request. It opens no file and records no transfer state.
		LOG.info("Starting file transfer. tid: {}, path: {}, mode: {}", tid, path, mode);
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to complete a file transfer with the Edge Thing.
	 * 
	 * @param job
	 *            the transfer job; tid and message are read from its first row
	 */
	@BrilabexServiceDefinition(
			name = "CompleteFileTransfer",
			description = "Complete a file transfer")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "NOTHING")
	public void CompleteFileTransfer(
			@BrilabexServiceParameter(name = "job", description = "", baseType = "INFOTABLE") InfoTable job) {
		// Only the first row of the job is read. A missing tid or message becomes the empty
		// string.
		ValueCollection row = job.getFirstRow();
		String tid = getStringParam(
				row,
				"transferId",
				"");
		String msg = getStringParam(
				row,
				"message",
				"");
		LOG.info("Completed file transfer. tid: {}, message: {}", tid, msg);
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to cancel an active file transfer.
	 * 
	 * @param job
	 *            the transfer job; tid and message are read from its first row
	 */
	@BrilabexServiceDefinition(
			name = "CancelFileTransfer",
			description = "Cancel a file transfer")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "NOTHING")
	public void CancelFileTransfer(
			@BrilabexServiceParameter(name = "job", description = "", baseType = "INFOTABLE") InfoTable job) {
		ValueCollection row = job.getFirstRow();
		String tid = getStringParam(
				row,
				"transferId",
				"");
		String msg = getStringParam(
				row,
				"message",
				"");
		LOG.warn("File transfer has been canceled. tid: {}, reason: {}", tid, msg);
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to get the general directory information on the
	 * Edge Thing.
	 * 
	 * @return an InfoTable with blockSize and maxFileSize properties, and stagingDir if set, for this file transfer
	 *         thing
	 */
	@BrilabexServiceDefinition(
			name = "GetTransferInfo",
			description = "Get general transfer info")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "INFOTABLE")
	public InfoTable GetTransferInfo() {
		ValueCollection result = new ValueCollection();
		result.put(
				"blockSize",
				new IntegerPrimitive(
						Defaults.BlockSize));
		result.put(
				"maxFileSize",
				new NumberPrimitive(
						Defaults.MaxFileSize));

		// only include if not empty
		if (StringUtilities.isNonEmpty(getStagingPath())) {
			result.put(
					"stagingDir",
					new StringPrimitive(
							getStagingPath()));
		}

		// All values form a single row of the returned table.
		return result.toInfoTable();
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to get information about a specific file in a
	 * directory on the Edge Thing.
	 * 
	 * @param path
	 *            The path of the desired file
	 * @return an InfoTable with name, size, lastModifiedDate and path properties for this file
	 * @throws Exception
	 *             if the file does not exist.
	 */
	@BrilabexServiceDefinition(
			name = "GetFileInfo",
			description = "Get info on a file")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "INFOTABLE")
	public InfoTable GetFileInfo(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path)
			throws Exception {
		validatePath(path);
		path = separatorsToSystem(path);

		String fullPath = getVirtualPath(path);
		File file = new File(fullPath);
		checkFileExists(file);

		ValueCollection result = new ValueCollection();
		result.put(
				"name",
				new StringPrimitive(
						file.getName()));
		result.put(
				"size",
				new NumberPrimitive(
						file.length()));
		result.put(
				"lastModifiedDate",
				new DatetimePrimitive(
						file.lastModified()));
		result.put(
				"path",
				pathStringPrimitive(path));

		return result.toInfoTable();
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to get the MD5 checksum of a file on the Edge Thing.
	 * 
	 * @param path
	 *            The path of the desired file
	 * @return an InfoTable with the MD5 checksum for this file
	 * @throws Exception
	 *             if the file does not exist.
	 */
	@BrilabexServiceDefinition(
			name = "GetFileChecksum",
			description = "Get a file checksum")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "INFOTABLE")
	public InfoTable GetFileChecksum(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path)
			throws Exception {
		validatePath(path);
		path = separatorsToSystem(path);

		String fullPath = getVirtualPath(path);
		File file = new File(fullPath);
		checkFileExists(file);

		String checksum = hexMD5(file);
		ValueCollection result = new ValueCollection();
		result.put(
				"result",
				new StringPrimitive(
						checksum));
		return result.toInfoTable();
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to write binary to a file on the Edge Thing.
	 * 
	 * @param path
	 *            The path of the desired file to write to.
	 * @param data
	 *            The binary to be written.
	 * @param overwrite
	 *            Boolean flag to determine if existing file should be overwritten.
	 * @throws Exception
	 *             if the file cannot be created.
	 */
	@BrilabexServiceDefinition(
			name = "CreateBinaryFile",
			description = "Create a file from binary data")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "NOTHING")
	public void CreateBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "data", description = "", baseType = "BLOB") byte[] data,
			@BrilabexServiceParameter(name = "overwrite", description = "", baseType = "BOOLEAN") Boolean overwrite)
			throws Exception {
		validatePath(path);
		path = separatorsToSystem(path);

		// With overwrite false an existing file is rejected before any write. With overwrite true,
		// openFileForWrite deletes the old file first. This check runs before the data check, so
		// an existing file reports "File Already Exists" even when no data was sent.
		if (!overwrite) {
			File file = new File(getVirtualPath(path));
			if (file.exists()) {
				throw new InvalidRequestException(
						"File Already Exists",
						StatusCode.STATUS_NOT_ACCEPTABLE);
			}
		}
		if (data == null) {
			throw new InvalidRequestException(
					"No data provided",
					StatusCode.STATUS_NO_CONTENT);
		}
		FileOutputStream fos = null;
		try {
			// WRITE mode creates missing parent directories and replaces any existing file.
			fos = this.openFileForWrite(
					path,
					FileMode.WRITE);
			fos.write(data);
		} catch (Exception ex) {
			throw new Exception(
					"Unable to Create File [" + path + "]");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception eClose) {
				}
			}
		}
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to read binary from a file on the Edge Thing.
	 * 
	 * @param path
	 *            The path of the desired file
	 * @param offset
	 *            Start location for read.
	 * @param count
	 *            Number of bytes to read.
	 * @return an InfoTable with count, eof and data for this file
	 * @throws Exception
	 *             if the file does not exist or cannot be read.
	 */
	@BrilabexServiceDefinition(
			name = "ReadFromBinaryFile",
			description = "Read binary data from a file")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "INFOTABLE")
	public InfoTable ReadFromBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "offset", description = "", baseType = "NUMBER") Double offset,
			@BrilabexServiceParameter(name = "count", description = "", baseType = "INTEGER") Integer count)
			throws Exception {

		// count and offset must both be non-negative. A count of 0 is accepted and returns an
		// empty blob.
		if (count < 0) {
			throw new InvalidRequestException(
					"Invalid count specified",
					StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		if (offset < 0) {
			throw new InvalidRequestException(
					"Invalid offset specified",
					StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// A fractional offset is truncated toward zero, so 10.9 reads from byte 10.
		long fileOffset = offset.longValue();

		validatePath(path);
		path = separatorsToSystem(path);

		String fullPath = getVirtualPath(path);
		File file = new File(fullPath);
		checkFileExists(file);

		RandomAccessFile fis = null;
		InfoTable it = new InfoTable();
		it.getDataShape().addFieldDefinition(
				new FieldDefinition(
						"count",
						BaseTypes.INTEGER));
		it.getDataShape().addFieldDefinition(
				new FieldDefinition(
						"eof",
						BaseTypes.BOOLEAN));
		it.getDataShape().addFieldDefinition(
				new FieldDefinition(
						"data",
						BaseTypes.BLOB));

		try {
			fis = new RandomAccessFile(
					file,
					"r");
			fis.seek(fileOffset);
			byte[] bytes = new byte[count];
			int readBytes = fis.read(
					bytes,
					0,
					bytes.length);
			if (readBytes < 0) {
				readBytes = 0;
			}
			// A short read is trimmed so the returned blob holds only the bytes actually read.
			if (readBytes != count) {
				bytes = Arrays.copyOf(
						bytes,
						readBytes);
			}
			// eof compares the requested end (offset + count) with the file length, not the bytes
			// actually read. For example, with a 100-byte file, offset 64 and count 64 give 128 >=
			// 100, so eof is true, while "count" reports the 36 bytes read.
			boolean eof = (offset + count) >= file.length();
			ValueCollection values = new ValueCollection();
			values.put(
					"count",
					new IntegerPrimitive(
							readBytes));
			values.put(
					"eof",
					new BooleanPrimitive(
							eof));
			values.put(
					"data",
					new BlobPrimitive(
							bytes));
			it.addRow(values);
		} catch (Exception ex) {
			throw new Exception(
					"Unable to Append To File [" + path + "]",
					ex);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception eClose) {
				}
			}
		}

		return it;
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to write binary to a file on the Edge Thing.
	 * 
	 * @param path
	 *            The path of the desired file to write to.
	 * @param offset
	 *            The offset to be written to.
	 * @param data
	 *            The binary to be written.
	 * @throws Exception
	 *             if the file cannot be written
	 */
	@BrilabexServiceDefinition(
			name = "WriteToBinaryFile",
			description = "Write binary data to a file")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "NOTHING")
	public synchronized void WriteToBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "offset", description = "", baseType = "NUMBER") Double offset,
			@BrilabexServiceParameter(name = "data", description = "", baseType = "BLOB") byte[] data)
			throws Exception {
		validatePath(path);
		path = separatorsToSystem(path);

		String fullPath = this.getVirtualPath(path);
		// Unlike CreateBinaryFile, this service requires the file to exist already. It writes into
		// the file at the given offset rather than creating it.
		this.checkFileExists(new File(fullPath));

		if (data == null) {
			throw new InvalidRequestException(
					"No data provided",
					StatusCode.STATUS_NO_CONTENT);
		}
		if (offset < 0) {
			throw new InvalidRequestException(
					"Invalid offset specified",
					StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// As in ReadFromBinaryFile, a fractional offset is truncated, so 10.9 writes at byte 10.
		long fileOffset = offset.longValue();
		RandomAccessFile fos = null;
		try {
			File file = new File(fullPath);
			// "rws" makes every write reach storage, content and metadata, before the write call
			// returns. Writing after seeking past the end extends the file.
			fos = new RandomAccessFile(
					file,
					"rws");
			fos.seek(fileOffset);
			fos.write(data);
		} catch (Exception ex) {
			throw new Exception(
					"Unable to Write To Binary File [" + path + "]");
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception eClose) {
				}
			}
		}
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to append binary to a file on the Edge Thing.
	 * 
	 * @param path
	 *            The path of the desired file to write to.
	 * @param data
	 *            The binary to be written.
	 * @throws Exception
	 *             if the file cannot be appended to
	 */
	@BrilabexServiceDefinition(
			name = "AppendToBinaryFile",
			description = "Append binary data to a file")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "NOTHING")
	public void AppendToBinaryFile(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "data", description = "", baseType = "BLOB") byte[] data)
			throws Exception {
		validatePath(path);
		path = separatorsToSystem(path);

		// The file must already exist, so appending never creates a new file.
		String fullPath = getVirtualPath(path);
		checkFileExists(new File(
				fullPath));
		if (data == null) {
			throw new InvalidRequestException(
					"No data provided",
					StatusCode.STATUS_NO_CONTENT);
		}
		FileOutputStream fos = null;
		try {
			// APPEND mode opens the stream at the end of the existing file, leaving its current
			// content intact.
			fos = this.openFileForWrite(
					path,
					FileMode.APPEND);
			fos.write(data);
		} catch (Exception ex) {
			throw new Exception(
					"Unable to Append To File [" + path + "]",
					ex);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception eClose) {
				}
			}
		}
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to move a file on the Edge Thing.
	 * 
	 * @param sourcePath
	 * @param targetPath
	 * @param overwrite
	 * @throws Exception
	 *             If the paths specified are invalid
	 */
	@BrilabexServiceDefinition(
			name = "MoveFile",
			description = "Move a file")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "NOTHING")
	public void MoveFile(
			@BrilabexServiceParameter(name = "sourcePath", description = "", baseType = "STRING") String sourcePath,
			@BrilabexServiceParameter(name = "targetPath", description = "", baseType = "STRING") String targetPath,
			@BrilabexServiceParameter(name = "overwrite", description = "", baseType = "BOOLEAN") Boolean overwrite)
			throws Exception {
		validatePath(sourcePath);
		validatePath(targetPath);

		sourcePath = separatorsToSystem(sourcePath);
		targetPath = separatorsToSystem(targetPath);

		Path source = Paths.get(
				getVirtualPath(sourcePath));
		Path target = Paths.get(
				getVirtualPath(targetPath));
		// re-create target directory structure if required
		Files.createDirectories(target.getParent());
		// Without REPLACE_EXISTING, Files.move fails if the target already exists. A missing
		// source fails inside Files.move as well.
		if (overwrite) {
			Files.move(
					source,
					target,
					StandardCopyOption.REPLACE_EXISTING);
		} else {
			Files.move(
					source,
					target);
		}
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to delete a file on the Edge Thing.
	 * 
	 * @param path
	 * @throws Exception
	 *             If the path specified was invalid
	 */
	@BrilabexServiceDefinition(
			name = "DeleteFile",
			description = "Delete a file")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "NOTHING")
	public void DeleteFile(
			@BrilabexServiceParameter(name = "path", description = "", baseType = "STRING") String path)
			throws Exception {
		validatePath(path);
		path = separatorsToSystem(path);

		String fullPath = getVirtualPath(path);
		File file = new File(fullPath);
		checkFileExists(file);

		// Only regular files are deleted. A directory path exists but is rejected.
		if (file.isFile()) {
			boolean deleted = file.delete();
			if (!deleted) {
				throw new Exception(
						"Could not delete file " + path);
			}
		} else {
			throw new Exception(
					"A valid file was not specified");
		}
	}

	/**
	 * The service that the <code>FileTransferThing</code> provides to validate a file transfer based on the
	 * validation signature. It is deprecated and always fails.
	 * 
	 * @param sid
	 * @param toUri
	 * @param fromUri
	 * @param md5
	 * @throws Exception
	 *             always, as the service is not implemented.
	 */
	@BrilabexServiceDefinition(
			name = "ValidateFileTransfer",
			description = "validate the file transfer based on the validation signature")
	@BrilabexServiceResult(
			name = "result",
			description = "",
			baseType = "NOTHING")
	public void ValidateFileTransfer(
			@BrilabexServiceParameter(name = "sid", description = "", baseType = "STRING") String sid,
			@BrilabexServiceParameter(name = "toUri", description = "", baseType = "STRING") String toUri,
			@BrilabexServiceParameter(name = "fromUri", description = "", baseType = "STRING") String fromUri,
			@BrilabexServiceParameter(name = "md5", description = "", baseType = "STRING") String md5) throws Exception {
		throw new InvalidRequestException(
				"Deprecated",
				StatusCode.STATUS_NOT_IMPLEMENTED);
	}

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Protected Helpers">

	/**
	 * Retrieve a string parameter by name from a value collection.
	 * 
	 * @param params
	 * @param name
	 * @param defaultValue
	 * @return the value from the parameter or the default if it is not present
	 */
	protected String getStringParam(ValueCollection params, String name, String defaultValue) {
		// The default applies only when the key is absent. A present value is cast to String.
		String result = defaultValue;
		if (params.containsKey(name)) {
			result = (String) params.getValue(name);
		}
		return result;
	}

	/**
	 * Retrieve an integer parameter by name from a value collection.
	 * 
	 * @param params
	 * @param name
	 * @param defaultValue
	 * @return the value from the parameter or the default if it is not present
	 */
	protected int getIntegerParam(ValueCollection params, String name, int defaultValue) {
		// A value that is not a Number leaves the default in place. Numbers are truncated, so 3.7
		// gives 3.
		int result = defaultValue;
		if (params.containsKey(name)) {
			Object o = params.getValue(name);
			if (o instanceof Number) {
				result = ((Number) o).intValue();
			}
		}
		return result;
	}

	/**
	 * Retrieve a number parameter by name from a value collection.
	 * 
	 * @param params
	 * @param name
	 * @param defaultValue
	 * @return the value from the parameter or the default if it is not present
	 */
	protected double getDoubleParam(ValueCollection params, String name, double defaultValue) {
		double result = defaultValue;
		if (params.containsKey(name)) {
			result = (Double) params.getValue(name);
		}
		return result;
	}

	/**
	 * Retrieve an byte array parameter by name from a value collection.
	 * 
	 * @param params
	 * @param name
	 * @param defaultValue
	 * @return the value from the parameter or the default if it is not present
	 */
	protected byte[] getBlobParam(ValueCollection params, String name, byte[] defaultValue) {
		byte[] result = defaultValue;
		if (params.containsKey(name)) {
			result = (byte[]) params.getValue(name);
		}
		return result;
	}

	/**
	 * Retrieve a boolean parameter by name from a value collection.
	 * 
	 * @param params
	 * @param name
	 * @param defaultValue
	 * @return the value from the parameter or the default if it is not present
	 */
	protected boolean getBooleanParam(ValueCollection params, String name, boolean defaultValue) {
		boolean result = defaultValue;
		if (params.containsKey(name)) {
			result = (Boolean) params.getValue(name);
		}
		return result;
	}

	/**
	 * Retrieve an infotable parameter by name from a value collection.
	 * 
	 * @param params
	 * @param name
	 * @param defaultValue
	 * @return the value from the parameter or the default if it is not present
	 */
	protected InfoTable getInfoTableParam(ValueCollection params, String name, InfoTable defaultValue) {
		InfoTable result = defaultValue;
		if (params.containsKey(name)) {
			result = (InfoTable) params.getValue(name);
		}
		return result;
	}

	/**
	 * Test if a path is empty or contains relative path characters.
	 * 
	 * @param path
	 * @throws com.brilabex.common.exceptions.InvalidRequestException
	 *             if path is invalid
	 */
	protected void validatePath(String path) throws InvalidRequestException {
		if (StringUtilities.isNullOrEmpty(path)) {
			throw new InvalidRequestException(
					"No Path Was Specified",
					StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// Any occurrence of "..", including inside a name such as "a..b", rejects the path.
		if (path.indexOf("..") >= 0) {
			throw new InvalidRequestException(
					"No Relative Paths Are permitted",
					StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	/**
	 * check that directory is valid
	 * 
	 * @param dir
	 * @throws java.io.FileNotFoundException
	 */
	protected void validateDirectory(File dir) throws FileNotFoundException {
		// The checks run in order: null, existence, type, readability. Each failure reports the
		// first unmet condition.
		if (dir == null) {
			throw new IllegalArgumentException(
					"Directory should not be null.");
		}
		if (!dir.exists()) {
			throw new FileNotFoundException(
					"Directory does not exist: " + dir);
		}
		if (!dir.isDirectory()) {
			throw new IllegalArgumentException(
					"Is not a directory: " + dir);
		}
		if (!dir.canRead()) {
			throw new IllegalArgumentException(
					"Directory cannot be read: " + dir);
		}
	}

	/**
	 * checks that a file exists
	 * 
	 * @param file
	 * @return input
	 * @throws com.brilabex.common.exceptions.InvalidRequestException
	 *             if the file does not exist
	 */
	protected File checkFileExists(File file) throws Exception {
		// Directories also pass this check. The argument is returned so that calls can be chained.
		if (!file.exists()) {
			throw new InvalidRequestException(
					"File Does Not Exist",
					StatusCode.STATUS_NOT_FOUND);
		}
		return file;
	}

	/**
	 * opens a file for writing. creates parent directories if needed and optionally deletes existing files
	 * 
	 * @param path
	 *            path of file to open
	 * @param mode
	 *            operation mode for opened file
	 * @return fileOutputStream for writing to a file
	 * @throws Exception
	 *             if a path is not supplied, if the path is not in the virtual directory, if deleting a file fails
	 */
	private synchronized FileOutputStream openFileForWrite(String path, FileMode mode) throws Exception {
		if (StringUtilities.isNullOrEmpty(path)) {
			throw new Exception(
					"No path specified opening file for write");
		}
		// The same ".." rule is applied again here, so this write helper enforces it even when
		// called without validatePath.
		if (path.indexOf("..") >= 0) {
			throw new Exception(
					"path cannot contain relative path");
		}
		FileOutputStream fileStream = null;
		// Only APPEND keeps existing content. WRITE and READ both remove any existing file and
		// start it empty.
		boolean append = (mode == FileTransferVirtualThing.FileMode.APPEND);

		File file = new File(getVirtualPath(path));
		File directory = file.getParentFile();
		// if the parent directory doesn't exist at this point the structure must be built
		if (!directory.exists()) {
			boolean created = directory.mkdirs();
			if (!created) {
				throw new Exception(
						"failed to make parent directory structure [path: " + directory.getAbsolutePath() + "]");
			}
		} else if (!append && file.exists()) // not appending, so we need this to be a clean creation
		{
			// In non-append mode the old file is deleted before the stream opens. If the delete
			// fails the write is refused, so stale bytes are never left behind.
			boolean deleted = file.delete();
			if (!deleted) {
				throw new Exception(
						"failed to delete existing file before write [path: " + file.getAbsolutePath() + "]");
			}
		}
		fileStream = new FileOutputStream(
				file,
				append);
		return fileStream;
	}

	/**
	 * gets the md5 checksum of the file as a hex string
	 * 
	 * @param file
	 * @return String MD5 checksum in hex
	 */
	private String hexMD5(File file) {
		InputStream fis = null;
		String result = "";
		try {
			fis = new FileInputStream(
					file);
			byte[] buffer = new byte[8096];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;
			// read returns -1 only at end of stream, so the loop digests the whole file in
			// 8096-byte chunks.
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(
							buffer,
							0,
							numRead);
				}
			} while (numRead != -1);
			byte[] b = complete.digest();
			for (int i = 0; i < b.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
				// every byte keeps its zero padding. For example, byte 0x0A gives 10 + 256 = 266,
				// which is "10a" and becomes "0a". A 16-byte MD5 digest therefore always yields 32
				// hex characters.
				result += Integer.toString(
						(b[i] & 0xff) + 0x100,
						16).substring(
						1);
			}
		} catch (Exception e) {
			// On any failure the error is logged and the empty string is returned instead of a
			// checksum.
			LOG.error(
					"Could not calculate MD5 for file " + file.getAbsolutePath(),
					e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception eClose) {
				}
			}
		}
		return result;
	}

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Private Helpers">

	/**
	 * Browses the directory.
	 * 
	 * @param path
	 * @param nameMask
	 * @param filesOnly
	 * @return
	 * @throws Exception
	 */
	private InfoTable browse(String path, String nameMask, boolean filesOnly) throws Exception {
		InfoTable result = new InfoTable();
		result.addField(new FieldDefinition(
				"fileType",
				BaseTypes.STRING));
		result.addField(new FieldDefinition(
				"lastModifiedDate",
				BaseTypes.DATETIME));
		result.addField(new FieldDefinition(
				"name",
				BaseTypes.STRING));
		result.addField(new FieldDefinition(
				"path",
				BaseTypes.STRING));
		result.addField(new FieldDefinition(
				"size",
				BaseTypes.NUMBER));

		// blank or "/" return base virtual directories
		if (path.length() < 1 || (path.length() == 1 && path.startsWith(SYSTEM_SEPARATOR_STRING))) {
			// don't return virtual directories when looking for files
			if (!filesOnly) {
				for (Entry<String, Path> virDirEntry : this._virtualDirs.entrySet()) {
					ValueCollection row = new ValueCollection();
					File virFile = virDirEntry.getValue().toFile();

					row.put(
							"fileType",
							new StringPrimitive(
									"D"));
					row.put(
							"lastModifiedDate",
							new DatetimePrimitive(
									virFile.lastModified()));
					row.put(
							"name",
							new StringPrimitive(
									virDirEntry.getKey()));
					// Virtual directory paths are always "/" plus the key, in Unix form.
					row.put(
							"path",
							new StringPrimitive(
									"/" + virDirEntry.getKey()));
					// Virtual directory rows always report size 0.
					row.put(
							"size",
							new NumberPrimitive(
									0));
					result.addRow(row);
				}
			}
		} else {
			validatePath(path);
			String fullPath = getVirtualPath(path);
			File file = new File(fullPath);
			checkFileExists(file);
			// listFiles returns null when the path is not a directory or cannot be read. In that
			// case the table has no rows.
			File[] children = file.listFiles();
			if (children != null) {
				for (File childFile : file.listFiles()) {
					// nameMask is a regular expression that must match the whole file name. For
					// example, ".*\\.log" matches "a.log", but "log" does not. A null or empty
					// mask accepts every entry.
					if (StringUtilities.isNullOrEmpty(nameMask) || childFile.getName().matches(
							nameMask)) {
						ValueCollection row = new ValueCollection();
						boolean isDir = childFile.isDirectory();
						// In files-only mode directories are skipped. Otherwise both files ("F")
						// and directories ("D") are listed.
						if (!filesOnly || (filesOnly && !isDir)) {
							String fileType = "F";
							if (childFile.isDirectory()) {
								fileType = "D";
							}
							row.put(
									"fileType",
									new StringPrimitive(
											fileType));
							row.put(
									"lastModifiedDate",
									new DatetimePrimitive(
											childFile.lastModified()));
							row.put(
									"name",
									new StringPrimitive(
											childFile.getName()));
							row.put(
									"path",
									pathStringPrimitive(path));
							row.put(
									"size",
									new NumberPrimitive(
											childFile.length()));
							result.addRow(row);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Adds directory names below a path to the info table.
	 * 
	 * @param it
	 * @param path
	 * @param depth
	 *            levels to descend; negative means unlimited
	 * @throws Exception
	 */
	private void getDirectories(InfoTable it, String path, int depth) throws Exception {
		validatePath(path);

		// Get java path objects
		Path relPathObj = FileSystems.getDefault().getPath(
				path);
		// A path equal to the bare separator lists the virtual directory names. Child paths are
		// built under the separator, for example "/docs", so the later getVirtualPath call maps
		// them through the key.
		if (relPathObj.toString().equals(
				SYSTEM_SEPARATOR_STRING)) {
			// Return the virtual directories for no directory specified
			for (Entry<String, Path> dirEntry : this._virtualDirs.entrySet()) {
				// Add this directory to the info table
				ValueCollection values = new ValueCollection();
				values.put(
						"name",
						new StringPrimitive(
								dirEntry.getKey()));
				values.put(
						"path",
						pathStringPrimitive(SYSTEM_SEPARATOR + dirEntry.getKey()));
				values.put(
						"parentPath",
						pathStringPrimitive(SYSTEM_SEPARATOR_STRING));
				it.addRow(values);

				String dirPath = relPathObj.resolve(
						dirEntry.getKey()).toString();
				// Depth 1 lists only this level, a negative depth recurses without limit, and
				// depth n > 1 descends n - 1 more levels. ListDirectories passes 1 and
				// GetDirectoryStructure passes -1.
				if (depth < 0 || depth > 1) {
					// Since we're not at the deapth root or target depth
					// recursively get the children directories
					--depth;
					getDirectories(
							it,
							dirPath,
							depth);
					// Restores depth so that the next sibling is listed with the same depth as
					// this one.
					++depth;
				}
			}

		} else {
			// For sub-directories, resolve from virtual paths
			String absPath = getVirtualPath(path);
			Path absPathObj = FileSystems.getDefault().getPath(
					absPath);

			// Get directories
			File root = absPathObj.toFile();
			// listFiles returns null when the path is not a directory or cannot be read, which
			// leaves the table unchanged.
			File[] dirs = root.listFiles(DIR_FILTER);
			if (dirs != null) {
				for (File dir : dirs) {
					// Resolve full/relative paths
					String dirPath = relPathObj.resolve(
							dir.getName()).toString();

					// Add this directory to the info table
					ValueCollection values = new ValueCollection();
					values.put(
							"name",
							new StringPrimitive(
									dir.getName()));
					values.put(
							"path",
							pathStringPrimitive(dirPath));
					values.put(
							"parentPath",
							pathStringPrimitive(relPathObj.toString()));
					it.addRow(values);

					if (depth < 0 || depth > 1) {
						// Since we're not at the deapth root or target depth
						// recursively get the children directories
						--depth;
						getDirectories(
								it,
								dirPath,
								depth);
						++depth;
					}
				}
			}
		}
	}

	/**
	 * get the unix type path string
	 * 
	 * @param path
	 * @return String containing unix type path
	 */
	private String pathString(String path) {
		String filePath = path;
		// Paths sent to the platform always use '/', whatever separator the host uses. For
		// example, "docs\\a" becomes "docs/a".
		filePath = separatorsToUnix(filePath);
		// An empty path is shown as "/", so the virtual root always reports a visible path.
		if (filePath.length() < 1) {
			filePath = "/";
		}
		return filePath;
	}

	/**
	 * create a StringPrimitive with the unix type path
	 * 
	 * @param path
	 * @return StringPrimitive containing unix type path
	 */
	private StringPrimitive pathStringPrimitive(String path) {
		return new StringPrimitive(
				pathString(path));
	}

	// </editor-fold>
	// <editor-fold defaultstate="collapsed" desc="Object Overides">
	@Override
	public String toString() {
		ObjectToString buf = new ObjectToString(
				this);
		buf.append(
				"name",
				this.getName());
		for (Entry<String, Path> dirEntry : this._virtualDirs.entrySet()) {
			buf.append(
					dirEntry.getKey(),
					dirEntry.getValue().toString());
		}
		buf.append(
				"stagingPath",
				this.getStagingPath());
		return buf.toString();
	}
	// </editor-fold>

	/** Used to only accept directories in a filtered list */
	private static class DirectoryFilter implements FileFilter {

		/**
		 * Used with listFiles so that only directories reach the structure listing.
		 */
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	}
}
