/*
 * Exposes a per-Thing file repository as platform services for listing, browsing, reading,
 * writing, renaming, moving and deleting files and folders, for saving and loading JSON, XML, text
 * and binary content, and for building and unpacking zip archives. Each service joins its
 * repository-relative path to getRootPath, which is the platform repository directory plus the
 * Thing's name, so each instance works in its own folder, and dispose removes that folder.
 * Listings come back as InfoTables built row by row from ValueCollections. openFileForRead and
 * openFileForWrite hand open streams to callers, who must close them.
 */
package com.brilabex.things.repository;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.PathUtilities;
import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.system.ApplicationContext;
import com.brilabex.things.Thing;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * The annotations declare that this Thing implements the FileSystemServices shape and can raise a
 * FileTransfer event whose data follows the FileTransferJob shape. The class declares no instance
 * fields; all state lives on disk under getRootPath.
 */
@BrilabexImplementedShapeDefinitions(shapes = { 
		@BrilabexImplementedShapeDefinition(name = "FileSystemServices") 
		})
@BrilabexEventDefinitions(events = { 
		@BrilabexEventDefinition(name = "FileTransfer", description = "File transfer notification", dataShape = "FileTransferJob")
		})
public class FileRepositoryThing extends Thing {

	// Data shape names for directory rows, plain file rows, and file rows that carry a
	// downloadLink column.
	public static final String DIRECTORY_DATASHAPE = "FileSystemDirectory";
	public static final String FILE_DATASHAPE = "FileSystemFile";
	public static final String FILE_DATASHAPE_WITH_LINKS = "FileSystemFileWithLinks";

	// Block size reported by GetTransferInfo: 128 * 1024 = 131072 bytes, held as a double until it
	// is put into the result row.
	public static final double DEFAULT_TRANSFER_BLOCK_SIZE = 128.0 * 1024.0;
	// Largest file size reported by GetTransferInfo: 2147483647 bytes, which equals
	// Integer.MAX_VALUE (2^31 - 1).
	public static final double DEFAULT_MAX_FILE_SIZE = 2147483647.0;

	public static final String DIRECTORY_TYPE = "DIRECTORY";
	public static final String FILE_TYPE = "FILE";

	@BrilabexServiceDefinition( 
			name="GetDirectoryStructure",  
			description="Get directory structure", 
			category = "Directories")
	@BrilabexServiceResult(
			name="result", 
			description="Directory Results", 
			baseType="INFOTABLE",
			aspects={"dataShape:FileSystemDirectory"})
	public InfoTable GetDirectoryStructure() throws Exception
	{
		// Each row in this table holds name, parentPath and path for one directory.
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("FileSystemDirectory");

		// The repository folder is created on first use, so a new Thing returns just its root row
		// instead of failing. mkdir creates only the last level, so the platform repository
		// directory must already exist.
		File startingDirectory = new File( getRootPath() );	
		if (startingDirectory.exists() == false) {
			startingDirectory.mkdir();
		}

		ValueCollection values = new ValueCollection();

		// This synthetic root row has name and path "/" and an empty parentPath, so the tree built
		// below has a single top.
		values.put("name", new StringPrimitive("/"));
		values.put("parentPath", new StringPrimitive(""));
		values.put("path", new StringPrimitive("/"));

		it.addRow( values );

		// A depth of -1 never reaches zero as it is decremented, so the walk covers every level.
		// Child rows build their paths starting from "/".
		getDirectoryListing(startingDirectory, "/", it, -1);

		return it;
	}

	@BrilabexServiceDefinition( 
			name="GetTransferInfo",  
			description="Get file transfer info", 
			isPrivate=true,
			category = "Transfer")
	@BrilabexServiceResult(
			name="result", 
			description="File Results", 
			baseType="INFOTABLE",
			aspects={"dataShape:GetTransferInfoResult"})
	public InfoTable GetTransferInfo() throws Exception
	{
		// The table uses an ad hoc shape of two NUMBER fields rather than a named data shape.
		InfoTable it = new InfoTable();
		it.getDataShape().addFieldDefinition(new FieldDefinition("blockSize", BaseTypes.NUMBER));
		it.getDataShape().addFieldDefinition(new FieldDefinition("maxFileSize", BaseTypes.NUMBER));

		ValueCollection values = new ValueCollection();
		// IntegerPrimitive receives the double 131072.0, and maxFileSize stays a NumberPrimitive,
		// so the single row reads blockSize 131072 and maxFileSize 2147483647.
		values.put("blockSize", new IntegerPrimitive(DEFAULT_TRANSFER_BLOCK_SIZE));
		values.put("maxFileSize", new NumberPrimitive(DEFAULT_MAX_FILE_SIZE));

		it.addRow( values );
		return it;
	}

	@BrilabexServiceDefinition( 
			name="GetFileInfo", 
			description="Get file info", 
			category = "Files")
	@BrilabexServiceResult(
			name="result", 
			description="File Results", 
			baseType="INFOTABLE",
			aspects={"dataShape:FileSystemFile"})
	public InfoTable GetFileInfo( @BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path ) throws Exception
	{
		// PathUtilities checks the path before it is joined to the repository root. A missing file
		// then fails with a NOT_FOUND request error.
		PathUtilities.validatePath(path);
		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );
		checkFileExists(file);

		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("FileSystemFile");

		// The parent part is everything up to and including the last "/". For example,
		// "/docs/a.txt" gives "/docs/", and getFileInfoForFile rebuilds the row path as
		// "/docs/a.txt". A bare "a.txt" has no slash and gives "", so the row path becomes
		// "/a.txt".
		ValueCollection values = getFileInfoForFile(path.substring(0, path.lastIndexOf('/') + 1), file, false);
		it.addRow(values);

		return it;
	}

	/**
	 * GetFileChecksum is used to provide the MD5 checksum of a file
	 * @param path The path for the file.
	 * @return The MD5 checksum of the file.
	 * @throws Exception
	 */
	@BrilabexServiceDefinition( 
			name="GetFileChecksum", 
			description="Get file checksum", 
			isPrivate=true,
			category = "Files")
	@BrilabexServiceResult(
			name="result", 
			description="The MD5 checksum of the file", 
			baseType="STRING")
	public String GetFileChecksum( @BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path ) throws Exception
	{
		PathUtilities.validatePath(path);
		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );

		// No existence check precedes the read, so a missing file surfaces as the
		// FileNotFoundException thrown by FileInputStream rather than a NOT_FOUND request error.
		InputStream in = null;
		String md5 = "";
		try {
			in = new FileInputStream(file);
			// md5Hex streams the whole file and returns 32 lowercase hex characters. The finally
			// block closes the stream whether or not hashing succeeds.
			md5 = DigestUtils.md5Hex(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}

		return md5;
	}

	@BrilabexServiceDefinition( 
			name="GetFileListing", 
			description="Get file system listing", 
			category = "Files")
	@BrilabexServiceResult(
			name="result", 
			description="File Results", 
			baseType="INFOTABLE",
			aspects={"dataShape:FileSystemFile"})
	public InfoTable GetFileListing( @BrilabexServiceParameter( name="path", description="Directory path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="nameMask", description="Name mask", baseType="STRING") String nameMask  ) throws Exception
	{
		// The repository folder is created first, so listing the root of a fresh repository
		// returns an empty table instead of a missing-directory error from validateDirectory.
		File startingDirectory = new File( getRootPath() );	
		if (startingDirectory.exists() == false) {
			startingDirectory.mkdir();
		}

		// Passing false selects the plain file shape, without download links.
		return getFileListing(path, nameMask, false);
	}

	@BrilabexServiceDefinition( 
			name="ListFiles", 
			description="Get file system listing", 
			category = "Transfers")
	@BrilabexServiceResult(
			name="result", 
			description="File Results", 
			baseType="INFOTABLE",
			aspects={"dataShape:FileSystemFile"})
	public InfoTable ListFiles( @BrilabexServiceParameter( name="path", description="Directory path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="nameMask", description="Name mask", baseType="STRING") String nameMask  ) throws Exception
	{
		// This alias appears under the Transfers category and has the same rules and result as
		// GetFileListing, including creation of the root folder.
		return GetFileListing(path, nameMask);
	}

	@BrilabexServiceDefinition( 
			name="ListDirectories", 
			description="Get list of directories", 
			category = "Transfers")
	@BrilabexServiceResult(
			name="result", 
			description="Directory Results", 
			baseType="INFOTABLE",
			aspects={"dataShape:FileSystemDirectory"})
	public InfoTable ListDirectories( @BrilabexServiceParameter( name="path", description="Directory path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="nameMask", description="Name mask", baseType="STRING") String nameMask  ) throws Exception
	{
		PathUtilities.validatePath(path);
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("FileSystemDirectory");

		File startingDirectory = new File( PathUtilities.concatPaths(getRootPath(), path) );
		// validateDirectory rejects a path that is missing, is not a directory or cannot be read,
		// before any listing happens.
		validateDirectory(startingDirectory);

		// Depth 1 returns only the immediate subdirectories of path, and each row's parentPath is
		// path exactly as it was passed.
		getDirectoryListing(startingDirectory, path, it, 1);

		return it;
	}

	/**
	 * This is method is used in conjunction with the file browser
	 * it will display both directories and files starting at the passed in path and go 1 level deep only.
	 * 
	 * @param path Start level path (always 1 level deep)
	 * @return returns a list of directories and files for that path
	 * @throws Exception
	 */
	@BrilabexServiceDefinition( 
			name="BrowseFileSystem",  
			description="Browse file system for directories and files", 
			category = "Files")
	@BrilabexServiceResult(
			name="result", 
			description="File Results", 
			baseType="INFOTABLE",
			aspects={"dataShape:FileSystemFile"})
	public InfoTable BrowseFileSystem( @BrilabexServiceParameter( name="path", description="Directory path", baseType="STRING") String path ) throws Exception
	{
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("FileSystemFile");

		File fileDirectory = null; 
		File rootDirectory = new File( getRootPath() );	
		// rootPathLen is measured on the absolute root path, so the same prefix can be cut from
		// each child's absolute path below.
		String rootPath = rootDirectory.getAbsolutePath(); 
		int rootPathLen = rootPath.length();

		// A null or empty path browses the repository root; only non-empty paths go through
		// validatePath.
		if ( StringUtilities.isNullOrEmpty(path) ) {
			fileDirectory = new File( rootPath + "/" );
		} else {
			PathUtilities.validatePath(path);
			fileDirectory = new File ( rootPath + "/" + path );
		}

		// A directory that does not exist yields an empty table rather than an error. listFiles
		// returns null when the target is not a directory or cannot be read, which also gives an
		// empty table.
		if (fileDirectory != null && fileDirectory.exists()) {
			File[] filesAndDirs = fileDirectory.listFiles();
			if (filesAndDirs != null) {
				List<File> fileList = Arrays.asList(filesAndDirs);

				for(File file : fileList) {

					ValueCollection values = new ValueCollection();
					// Directories report size 0; only files report File.length.
					long fileLength = 0l; 
					String fileType = "F";
					String filePath = file.getAbsolutePath(); 

					if (file.isDirectory()) {
						fileType = "D";
					} else {
						fileLength = file.length();
						// reset filepath if its a file to the directory
						filePath = filePath.substring( 0, filePath.lastIndexOf(File.separator) ); 
					}

					values.put( "name", new StringPrimitive( file.getName() ) );
					values.put( "lastModifiedDate", new DatetimePrimitive( file.lastModified() ) );
					values.put( "size", new NumberPrimitive( fileLength ) ); 

					// this strips the basepath off the contents of the filePath
					filePath = filePath.replace('\\', '/');
					// Example: with root "/srv/repo/R", the file "/srv/repo/R/docs/a.txt" was
					// reduced to "/srv/repo/R/docs" above and is cut here to "/docs". A directory
					// "/srv/repo/R/docs" keeps its own path and also gives "/docs". Replacing
					// backslashes keeps the length unchanged, so rootPathLen still lines up.
					filePath = filePath.substring(rootPathLen);

					// the filePath is designated to be "/" which happens if path was passed in as null
					if (filePath.length() < 1) {
						// A file lying directly in the root leaves an empty string after the cut,
						// which is reported as "/".
						filePath = "/";
					}

					values.put( "path", new StringPrimitive(filePath) );
					values.put( "fileType", new StringPrimitive(fileType) );
					it.addRow( values );
				}
			}
		}
		return it;
	}

	/**
	 * This is method is used in conjunction with the file browser
	 * it will display both directories and files starting at the passed in path and go 1 level deep only.
	 * 
	 * @param path Start level path (always 1 level deep)
	 * @return returns a list of directories and files for that path
	 * @throws Exception
	 */
	@BrilabexServiceDefinition( 
			name="BrowseDirectory",  
			description="Get a list of files and/or directories on the Edge Thing", 
			category = "Transfers")
	@BrilabexServiceResult(
			name="result", 
			description="Browse Results", 
			baseType="INFOTABLE",
			aspects={"dataShape:FileSystemFile"})
	public InfoTable BrowseDirectory( @BrilabexServiceParameter( name="path", description="Directory path", baseType="STRING") String path ) throws Exception
	{
		// This alias of BrowseFileSystem appears under the Transfers category.
		return BrowseFileSystem( path );
	}

	@BrilabexServiceDefinition( 
			name="GetFileListingWithLinks", 
			description="Get file system listing with download links", 
			category = "Files")
	@BrilabexServiceResult(
			name="result", 
			description="File Results", 
			baseType="INFOTABLE",
			aspects={"dataShape:FileSystemFileWithLinks"})
	public InfoTable GetFileListingWithLinks( @BrilabexServiceParameter( name="path", description="Directory path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="nameMask", description="Name mask", baseType="STRING") String nameMask  ) throws Exception
	{
		// As in GetFileListing, the root folder is created first; passing true adds a downloadLink
		// column to every row.
		File startingDirectory = new File( getRootPath() );	
		if (startingDirectory.exists() == false) {
			startingDirectory.mkdir();
		}

		return getFileListing(path, nameMask, true);
	}

	private InfoTable getFileListing( String path, String nameMask, boolean withLinks ) throws Exception 
	{ 
		// A null path lists the repository root.
		if ( path == null )
			path = "";
		InfoTable it ;
		// The chosen shape must contain the name column, because the name filter below is resolved
		// against this table's shape.
		if (withLinks) {
			it = InfoTableInstanceFactory.createInfoTableFromDataShape("FileSystemFileWithLinks");
		} else {
			it = InfoTableInstanceFactory.createInfoTableFromDataShape("FileSystemFile");
		}

		LikeFilter nameFilter = null;
		if (StringUtilities.isNonEmpty(nameMask)) {
			// The filter is built only for a non-empty mask. resolveFields binds its "name" field
			// to the table's shape before evaluateFilter tests any row.
			nameFilter = new LikeFilter("name", nameMask,true,true,false);
			nameFilter.resolveFields(it.getDataShape());
		}
		// CWE-23: Relative Path Traversal
		if (path.indexOf("..") >= 0)
			throw new Exception("No Relative Paths Are permitted");

		File fileDirectory = new File( PathUtilities.concatPaths(getRootPath(), path) );
		// A missing, non-directory or unreadable target throws here, unlike BrowseFileSystem,
		// which returns an empty table.
		validateDirectory(fileDirectory);

		File[] filesAndDirs = fileDirectory.listFiles();
		if (filesAndDirs != null) {
			List<File> filesDirs = Arrays.asList(filesAndDirs);

			for(File file : filesDirs) {

				// Only regular files are listed and subdirectories are skipped. Rows that fail the
				// name filter are dropped before they are added.
				if ( file.isFile() ) {

					// Each row's path is built from the caller's path rather than from the
					// absolute file path, so it stays repository-relative.
					ValueCollection values = getFileInfoForFile(path, file, withLinks);

					if (nameFilter != null) {
						if (! nameFilter.evaluateFilter(values)) {
							continue;
						}
					}
					it.addRow( values );
				}
			}
		}
		return it;
	}

	// Builds one row holding the name, size, modification time, an "F" or "D" fileType, and a
	// repository path. An entry that is neither a file nor a directory gets no fileType value.
	protected ValueCollection getFileInfoForFile(String path, File file, boolean withLinks) throws Exception {
		ValueCollection values = new ValueCollection();

		values.put( "name", new StringPrimitive( file.getName() ) );
		values.put( "size", new NumberPrimitive( file.length() ) ); 
		values.put( "lastModifiedDate", new DatetimePrimitive( file.lastModified() ) ); 
		if (file.isFile()) {
			values.put("fileType", new StringPrimitive("F"));
		}
		if (file.isDirectory()) {
			values.put("fileType", new StringPrimitive("D"));
		}

		// The path and file name are joined with exactly one "/". For example, "/docs" or "/docs/"
		// with "a.txt" both give "/docs/a.txt", and an empty path gives "/a.txt".
		String fullPath = path;
		if ( fullPath.endsWith("/") == false ) {
			fullPath += "/";
		}
		fullPath += file.getName();
		values.put( "path", new StringPrimitive(fullPath) );
		if (withLinks) {
			// The repository name and the path are URL-encoded as query values, so "/docs/a b.txt"
			// is sent as %2Fdocs%2Fa+b.txt.
			String url = String.format("/Brilabex/FileRepositoryDownloader?download-repository=%s&download-path=%s", URLEncoder.encode(getName(), "UTF8"), URLEncoder.encode(fullPath, "UTF8") );
			values.put( "downloadLink", new StringPrimitive(url) );
		}
		return values;
	}

	@BrilabexServiceDefinition( 
			name="StartFileTransfer", 
			description="Begin a file transfer to or from this repository",
			isPrivate = true,
			category="Transfers")
	public void StartFileTransfer(
			@BrilabexServiceParameter( name="tid", description="Transfer Id", baseType="STRING") String tid, 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="mode", description="Indicates if the file will be open in 'read' or 'write' mode", baseType="STRING") String mode ) throws Exception 
	{
	}

	@BrilabexServiceDefinition( 
			name="CompleteFileTransfer", 
			description="Successfully complete a file transfer", 
			isPrivate = true,
			category="Transfers")
	public void CompleteFileTransfer(
			@BrilabexServiceParameter( name="job", description="The transfer job being completed", baseType="INFOTABLE", aspects={"dataShape:FileTransferJob"}) InfoTable job) throws Exception 
	{
	}

	@BrilabexServiceDefinition( 
			name="CancelFileTransfer", 
			description="Cancel a file transfer to or from this repository", 
			isPrivate = true,
			category="Transfers")
	public void CancelFileTransfer(
			@BrilabexServiceParameter( name="job", description="The transfer job being completed", baseType="INFOTABLE", aspects={"dataShape:FileTransferJob"}) InfoTable job) throws Exception 
	{
	}

	@BrilabexServiceDefinition( 
			name="CreateBinaryFile", 
			description="Create a binary file", 
			isPrivate=true,
			category = "Files" )
	public synchronized void CreateBinaryFile( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="data", description="Initial data", baseType="BLOB") byte[] data,
			@BrilabexServiceParameter( name="overwrite", description="Overwrite existing file", baseType="BOOLEAN", aspects={ "defaultValue:false"}) Boolean overwrite) throws Exception
	{
		// With overwrite false, an existing target fails with NOT_ACCEPTABLE before the data is
		// checked. With overwrite true, openFileForWrite deletes the old file first.
		PathUtilities.validatePath(path);
		if (overwrite== false) {
			checkFileAlreadyExists(new File( PathUtilities.concatPaths(getRootPath(), path) ));
		}

		// Null data fails with status NO_CONTENT; an empty array is accepted and creates an empty
		// file.
		if ( data == null )
			throw new InvalidRequestException("No data provided", RESTAPIConstants.StatusCode.STATUS_NO_CONTENT);

		FileOutputStream fos = null;
		try {

			// WRITE mode creates any missing parent folders and replaces an existing file.
			fos = openFileForWrite( path, FileMode.WRITE );
			fos.write(data);
		}
		catch( Exception ex ) { throw new Exception("Unable to Create File [" + path + "]"); }
		finally { 
			// Close errors are swallowed, so only the write failure is reported, and it carries
			// the path but not the underlying cause.
			if ( fos != null)
				try { fos.close(); } catch( Exception eClose ) { }
		}	
	}

	@BrilabexServiceDefinition( 
			name="CreateTextFile", 
			description="Create a text file", 
			category = "Files" )
	public synchronized void CreateTextFile( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="data", description="Initial data", baseType="STRING") String data,
			@BrilabexServiceParameter( name="overwrite", description="Overwrite existing file", baseType="BOOLEAN", aspects={ "defaultValue:false"}) Boolean overwrite) throws Exception
	{
		// getBytes encodes the string with the platform default charset. A null data string throws
		// a NullPointerException here, before CreateBinaryFile's own null check runs.
		CreateBinaryFile( path, data.getBytes(), overwrite );
	}

	@BrilabexServiceDefinition( 
			name="ReadFromBinaryFile", 
			description="Read from a binary file", 
			isPrivate=true,
			category = "Files" )
	@BrilabexServiceResult(
			name="result", 
			description="File Read Results", 
			baseType="INFOTABLE",
			aspects={"dataShape:ReadFromBinaryFileResult"})
	public synchronized InfoTable ReadFromBinaryFile(
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING" ) String path,
			@BrilabexServiceParameter( name="offset", description="File offset in bytes", baseType="NUMBER" ) Double offset, 
			@BrilabexServiceParameter( name="count", description="Number of bytes to read", baseType="INTEGER" ) Integer count ) throws Exception 
	{
		// count and offset are checked before the path, and each fails with NOT_ACCEPTABLE when it
		// is null or negative.
		if ( count == null || count < 0 )
			throw new InvalidRequestException("Invalid count specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		if ( offset == null || offset < 0 )
			throw new InvalidRequestException("Invalid offset specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		PathUtilities.validatePath(path);
		// The path is resolved again inside the try block below, after this existence check.
		checkFileExists( new File( PathUtilities.concatPaths(getRootPath(), path) ) );

		RandomAccessFile fis = null;

		InfoTable it = new InfoTable();
		// The result has one row with eof (BOOLEAN), data (BLOB) and count (INTEGER).
		it.getDataShape().addFieldDefinition(new FieldDefinition("eof", BaseTypes.BOOLEAN));
		it.getDataShape().addFieldDefinition(new FieldDefinition("data", BaseTypes.BLOB));
		it.getDataShape().addFieldDefinition(new FieldDefinition("count", BaseTypes.INTEGER));

		try {

			File file = new File( PathUtilities.concatPaths(getRootPath(),path) );
			// The file is opened read-only. seek takes the offset truncated to a long, so 3.9
			// reads from byte 3. Seeking past the end is allowed and leads to the -1 case below.
			fis = new RandomAccessFile(file, "r");
			fis.seek( offset.longValue() );

			// The buffer is sized to the requested count. A single read call is made, and whatever
			// it returns becomes the result.
			byte[] bytes = new byte[count];
			int readBytes = fis.read(bytes, 0, bytes.length);
			// A short read at the end of the file trims the buffer to the bytes received. If the
			// offset is at or past the end, read returns -1, which counts as no bytes read.
			if (readBytes < 0) {
				readBytes = 0;
			}
			if (readBytes != count) {
				bytes = Arrays.copyOf(bytes, readBytes);
			}
			// eof uses the requested count, not the number of bytes read. With a 10-byte file,
			// offset 8 and count 5 read 2 bytes and report eof true; offset 0 and count 10 also
			// report eof true, since 0 + 10 >= 10.
			boolean eof = (offset.longValue() + count.longValue()) >= file.length() ? true : false;

			ValueCollection values = new ValueCollection();
			// count reports the bytes actually returned, which can be fewer than requested.
			values.put("count", new IntegerPrimitive( readBytes ));
			values.put("eof", new BooleanPrimitive( eof ));
			values.put("data", new BlobPrimitive( bytes ));

			it.addRow(values);
		}
		catch( Exception ex ) { 
			// Any failure, including a file that cannot be opened, is reported with only the path;
			// the cause is not attached.
			throw new Exception("Unable to read from file [" + path + "]"); 
		}
		finally { 
			if ( fis != null)
				try { fis.close(); } catch( Exception eClose ) { }
		}

		return it;
	}	

	@BrilabexServiceDefinition( 
			name="AppendToBinaryFile", 
			description="Append to a binary file", 
			isPrivate=true,
			category = "Files" )
	public synchronized void AppendToBinaryFile( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="data", description="Initial data", baseType="BLOB") byte[] data) throws Exception
	{
		PathUtilities.validatePath(path);
		// Unlike CreateBinaryFile, appending requires the file to exist already; otherwise it
		// fails with NOT_FOUND.
		checkFileExists(new File( PathUtilities.concatPaths(getRootPath(), path) ));

		if ( data == null )
			throw new InvalidRequestException("No data provided", RESTAPIConstants.StatusCode.STATUS_NO_CONTENT);

		FileOutputStream fos = null;
		try {
			// APPEND mode keeps the existing content and writes data at the end; the parent folder
			// is already present because the file is.
			fos = openFileForWrite( path, FileMode.APPEND );
			fos.write(data);
		}
		catch( Exception ex ) { 
			throw new Exception("Unable to append to file [" + path + "]"); 
		}
		finally { 
			if ( fos != null)
				try { fos.close(); } catch( Exception eClose ) { }
		}
	}

	@BrilabexServiceDefinition( 
			name="WriteToBinaryFile", 
			description="Write to a binary file", 
			isPrivate=true,
			category = "Files" )
	public synchronized void WriteToBinaryFile( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path,
			@BrilabexServiceParameter( name="offset", description="File offset in bytes", baseType="NUMBER" ) Double offset,
			@BrilabexServiceParameter( name="data", description="Initial data", baseType="BLOB") byte[] data ) throws Exception
	{
		PathUtilities.validatePath(path);
		// The existence check runs before the offset and data checks, so a missing file reports
		// NOT_FOUND even when the offset is invalid.
		checkFileExists(new File( PathUtilities.concatPaths(getRootPath(), path) ));

		if ( offset == null || offset < 0 )
			throw new InvalidRequestException("Invalid offset specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

		if ( data == null )
			throw new InvalidRequestException("No data provided", RESTAPIConstants.StatusCode.STATUS_NO_CONTENT);

		RandomAccessFile fos = null;
		try {
			File file = new File( PathUtilities.concatPaths(getRootPath(), path) );
			// In "rws" mode each write reaches storage together with its metadata before
			// returning. Bytes are overwritten in place and the file is never truncated: "abcdef"
			// with offset 2 and data "XY" becomes "abXYef". An offset past the end grows the file,
			// and the gap bytes are unspecified.
			fos = new RandomAccessFile( file, "rws" );
			fos.seek( offset.longValue() );
			fos.write( data);
		}
		catch( Exception ex ) { throw new Exception("Unable to Write To Binary File [" + path + "]");}
		finally { 
			if ( fos != null)
				try { fos.close(); } catch( Exception eClose ) { }
		}	
	}

	@BrilabexServiceDefinition( 
			name="WriteToTextFile", 
			description="Write to a text file", 
			category = "Files" )
	public synchronized void WriteToTextFile( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path,
			@BrilabexServiceParameter( name="offset", description="File offset in bytes", baseType="NUMBER" ) Double offset,
			@BrilabexServiceParameter( name="data", description="Initial data", baseType="STRING") String data ) throws Exception
	{
		// The text is encoded with the platform default charset. The offset counts bytes, not
		// characters, so multi-byte characters earlier in the file shift where text lands.
		WriteToBinaryFile( path, offset, data.getBytes() );
	}

	@BrilabexServiceDefinition( 
			name="AppendToTextFile", 
			description="Append to a text file", 
			category = "Files" )
	public synchronized void AppendToTextFile( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="data", description="Initial data", baseType="STRING") String data) throws Exception
	{
		// Uses the same platform-charset encoding as WriteToTextFile, and the file must already
		// exist.
		AppendToBinaryFile( path, data.getBytes() );
	}

	@BrilabexServiceDefinition( 
			name="RenameFile", 
			description="Rename a file", 
			category = "Files" )
	public synchronized void RenameFile( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="name", description="New file name", baseType="STRING") String name,
			@BrilabexServiceParameter( name="overwrite", description="Overwrite existing file", baseType="BOOLEAN", aspects={ "defaultValue:false"}) Boolean overwrite) throws Exception
	{
		PathUtilities.validatePath(path);
		// Both the source path and the new name go through validatePath before either is used.
		PathUtilities.validatePath(name);
		
		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );
		checkFileExists(file);

		String filePath = "";
		// The directory part is cut at the last "/" or File.separator and always ends in "/". For
		// example, "docs/a.txt" with name "b.txt" gives "docs/b.txt" when the separator is "/".
		int lastSeparator = Math.max(path.lastIndexOf('/'), path.lastIndexOf(File.separator));
		if (lastSeparator >= 0) {
			filePath = path.substring( 0, lastSeparator );
		}
		if ( filePath.endsWith("/") == false ) {
			filePath += "/";
		}

		// The new name is appended to the source's directory part, so the renamed file stays in
		// the same folder.
		File newFile = new File( PathUtilities.concatPaths(getRootPath(), filePath) + name);	
		// With overwrite true, an existing target is removed before the rename; without it, an
		// existing target fails with FORBIDDEN.
		if (overwrite== true) {
			if (newFile != null && newFile.exists()) {
				try {
					newFile.delete();
				} catch (Exception eDelete) {
					throw new InvalidRequestException("Unable To Overwrite File [" + newFile + "] : " + eDelete.getMessage(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
				}
			}
		} else {
			if (newFile != null && newFile.exists()) {
				throw new InvalidRequestException("File [" + path +"] already exists", RESTAPIConstants.StatusCode.STATUS_FORBIDDEN);
			}
		}

		// Only regular files are renamed, and a directory path fails here. A renameTo that returns
		// false is only logged, and the service still returns normally.
		if (file.isFile()) {
			boolean renamed = file.renameTo(newFile);
			if (! renamed) {
				_logger.warn("Could not rename Repository file [{}]", file.getAbsoluteFile());
			}
		} else {
			throw new Exception("A valid file name was not specified");
		}
	}

	@BrilabexServiceDefinition( 
			name="MoveFile", 
			description="Move a file", 
			category = "Files" )
	public synchronized void MoveFile( 
			@BrilabexServiceParameter( name="sourcePath", description="Path of file to move", baseType="STRING") String sourcePath, 
			@BrilabexServiceParameter( name="targetPath", description="Path of target file", baseType="STRING") String targetPath,
			@BrilabexServiceParameter( name="overwrite", description="Overwrite existing file", baseType="BOOLEAN", aspects={ "defaultValue:false"}) Boolean overwrite) throws Exception
	{
		// A null overwrite does not equal Boolean.FALSE, so it is treated like true and skips the
		// target check.
		if (Boolean.FALSE.equals(overwrite)) {
			PathUtilities.validatePath(targetPath);
			checkFileAlreadyExists(new File( PathUtilities.concatPaths(getRootPath(), targetPath) ));
		}
		// moveFile validates both paths, replaces any existing target and then moves the file.
		moveFile(sourcePath, targetPath);
	}

	@BrilabexServiceDefinition( 
			name="DeleteFile", 
			description="Delete a file", 
			category = "Files" )
	public synchronized Boolean DeleteFile( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path) throws Exception
	{
		PathUtilities.validatePath(path);
		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );
		checkFileExists(file);

		// Directories are refused. For files the service returns true even when File.delete fails;
		// that case is only logged as a warning.
		if (file.isFile()) {
			boolean deleted = file.delete();
			if (! deleted) {
				_logger.warn("Could not delete Repository file [{}]", file.getAbsoluteFile());
			}
			return true;
		} else {
			throw new Exception("A valid file was not specified");
		}
	}

	@BrilabexServiceDefinition( 
			name="CreateFolderInParent", 
			description="Create a folder in a specific location", 
			category = "Directories" )
	public Boolean CreateFolderInParent(
			@BrilabexServiceParameter( name="parentFolderPath", description="Parent folder full path", baseType="STRING") String parentFolderPath,
			@BrilabexServiceParameter( name="folderName", description="New Folder to be created", baseType="STRING") String folderName) throws Exception
	{
		try {
			// The parent and the folder name are joined with "/": "docs" and "new" give
			// "docs/new", which internalCreateFolder then validates as a whole.
			return internalCreateFolder((parentFolderPath + "/" + folderName));
		} catch(Exception exc) {
			// The rethrow keeps only the message, so callers receive a plain Exception without the
			// status of an InvalidRequestException, such as NOT_ACCEPTABLE for an existing folder.
			throw new Exception(exc.getMessage());
		}
	}

	@BrilabexServiceDefinition( 
			name="CreateFolder", 
			description="Create a folder", 
			category = "Directories" )
	public Boolean CreateFolder( 
			@BrilabexServiceParameter( name="path", description="Folder path", baseType="STRING") String path) throws Exception
	{
		try {
			return internalCreateFolder(path);
		} catch(Exception exc) {
			// As in CreateFolderInParent, only the message of the original exception survives.
			throw new Exception(exc.getMessage());
		}
	}

	/** 
	 * Returns true if the folder was successfully created
	 */
	private Boolean internalCreateFolder(String path) throws Exception
	{			
		boolean success = false;
		PathUtilities.validatePath(path);
		// Check to make sure the folder does not exist
		File file = new File( PathUtilities.concatPaths(getRootPath(), path));
		// An existing file or folder at the path fails with NOT_ACCEPTABLE. mkdirs then creates
		// every missing level, so "a/b/c" works when only "a" exists, and it returns false if
		// creation fails.
		checkFileAlreadyExists(file);

		// Create multiple directories
		success = file.mkdirs();

		return success;
	}

	@BrilabexServiceDefinition( 
			name="DeleteFolder", 
			description="Delete a folder", 
			category = "Directories" )
	public Boolean DeleteFolder( 
			@BrilabexServiceParameter( name="path", description="Folder path", baseType="STRING") String path) throws Exception
	{
		PathUtilities.validatePath(path);
		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );
		checkFileExists(file);

		// Deletion runs bottom-up, contents first and then the folder itself, because File.delete
		// removes only empty directories. The service returns true regardless of what each delete
		// reported.
		if (file.isDirectory()) {

			deleteFolderContents(file); 
			file.delete();

			return true;
		} else {
			throw new Exception("A valid folder was not specified");
		}
	}

	// Empties a directory without deleting it: files are deleted directly, and subdirectories are
	// emptied by a recursive call and then deleted. Each File.delete result is discarded, so the
	// walk continues past entries it could not remove.
	private void deleteFolderContents( File file ) throws Exception{

		if(file.isDirectory()){

			File[] files = file.listFiles(); 
			for (int fileCount = 0; fileCount < files.length; fileCount++) {
				if(files[fileCount].isFile()){
					files[fileCount].delete();
				}
				else{
					deleteFolderContents(files[fileCount]);
					files[fileCount].delete();
				}   
			}
		}
	}

	@BrilabexServiceDefinition( 
			name="SaveJSON", 
			description="Save JSON to a file", 
			category = "Files" )
	public Boolean SaveJSON( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="content", description="JSON content", baseType="JSON") JSONObject content) throws Exception
	{
		PathUtilities.validatePath(path);
		// A null object is refused with a plain Exception; an empty JSONObject is written.
		if (content == null) {
			throw new Exception("No JSON content specified.");
		}

		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );

		// Make sure that if necessary, the directory to the file is created.
		File directory = file.getParentFile();
		// Missing parent folders are created, so saving can start a new folder tree; the append
		// and block-write services instead require an existing file.
		if ( ! directory.exists()) {
			directory.mkdirs(); 
		}

		// Create file 
		FileWriter fw = new FileWriter( file );
		JSONUtilities.writeJSON(content, fw);
		fw.flush();
		fw.close();

		return true;
	}

	@BrilabexServiceDefinition( 
			name="LoadJSON", 
			description="Load JSON from a file", 
			category = "Files" )
	@BrilabexServiceResult(
			name="Content", 
			description="Content", 
			baseType="JSON")
	public JSONObject LoadJSON(
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path) throws Exception
	{
		PathUtilities.validatePath(path);
		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );
		checkFileExists(file);

		// The text returned by StringUtilities.readFromFile is parsed by JSONUtilities.readJSON
		// into the result.
		return JSONUtilities.readJSON( StringUtilities.readFromFile(file) );
	}

	@BrilabexServiceDefinition( 
			name="SaveXML", 
			description="Save XML to a file", 
			category = "Files" )
	public Boolean SaveXML( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="content", description="XML content", baseType="XML") Document content) throws Exception
	{
		PathUtilities.validatePath(path);
		if (content == null) {
			throw new Exception("No XML content specified.");
		}

		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );

		// Make sure that if necessary, the directory to the file is created.
		File directory = file.getParentFile();
		if ( ! directory.exists()) {
			directory.mkdirs(); 
		}

		// Create file 
		FileWriter fw = new FileWriter( file );
		// Follows the same steps as SaveJSON, with XMLUtilities serializing the DOM document into
		// the writer.
		XMLUtilities.outputXMLDoc(content, fw);
		fw.flush();
		fw.close();

		return true;
	}

	@BrilabexServiceDefinition( 
			name="LoadXML", 
			description="Load XML from a file", 
			category = "Files" )
	@BrilabexServiceResult(
			name="Content", 
			description="Content", 
			baseType="XML")
	public Document LoadXML(
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path) throws Exception
	{
		PathUtilities.validatePath(path);
		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );
		checkFileExists(file);

		// FileReader decodes with the platform default charset; the reader is closed after the
		// document has been parsed.
		FileReader fileReader = new FileReader(file);
		Document doc = XMLUtilities.getDocument(fileReader);
		fileReader.close();
		return doc;
	}

	@BrilabexServiceDefinition( 
			name="SaveText", 
			description="Save text to a file", 
			category = "Files" )
	public Boolean SaveText( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="content", description="Text content", baseType="STRING") String content) throws Exception
	{
		PathUtilities.validatePath(path);
		// Unlike SaveJSON and SaveXML, this also refuses an empty string, so it cannot create an
		// empty file.
		if (StringUtilities.isNullOrEmpty(content)) {
			throw new Exception("No Text content specified.");
		}

		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );

		// Make sure that if necessary, the directory to the file is created.
		File directory = file.getParentFile();
		if ( ! directory.exists()) {
			directory.mkdirs(); 
		}

		// Create file 
		FileWriter fw = new FileWriter( file );
		fw.write(content);
		fw.flush();
		fw.close();

		return true;
	}

	@BrilabexServiceDefinition( 
			name="LoadText", 
			description="Load Text from a file", 
			category = "Files" )
	@BrilabexServiceResult(
			name="Content", 
			description="Content", 
			baseType="STRING")
	public String LoadText(
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path) throws Exception
	{
		PathUtilities.validatePath(path);
		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );
		checkFileExists(file);

		return StringUtilities.readFromFile(file);
	}

	@BrilabexServiceDefinition( 
			name="SaveBinary", 
			description="Save binary data to a file", 
			category = "Files" )
	public Boolean SaveBinary( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="content", description="Binary content", baseType="BLOB") byte[] content) throws Exception
	{
		PathUtilities.validatePath(path);
		// Null or zero-length content is refused, whereas CreateBinaryFile accepts an empty array.
		if (content == null || content.length <= 0) {
			throw new Exception("No Binary content specified.");
		}

		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );

		// Make sure that if necessary, the directory to the file is created.
		File directory = file.getParentFile();
		if ( ! directory.exists()) {
			directory.mkdirs(); 
		}

		// Create file 
		FileOutputStream fos = new FileOutputStream( file );
		fos.write(content);
		fos.flush();
		fos.close();

		return true;
	}

	@BrilabexServiceDefinition( 
			name="LoadBinary", 
			description="Load binary content from a file", 
			category = "Files" )
	@BrilabexServiceResult(
			name="Content", 
			description="Content", 
			baseType="BLOB")
	public byte[] LoadBinary(
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path) throws Exception
	{
		PathUtilities.validatePath(path);
		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );
		checkFileExists(file);

		FileInputStream fis = new FileInputStream(file);
		// The whole file ends up in one byte array, so the file's size is limited by available
		// memory.
		byte[] result = StreamUtilities.readStreamToByteArray(fis);
		fis.close();

		return result;
	}

	@BrilabexServiceDefinition( 
			name="SaveImage", 
			description="Save image data to a file", 
			category = "Files" )
	public Boolean SaveImage( 
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path, 
			@BrilabexServiceParameter( name="content", description="Binary content", baseType="IMAGE") byte[] content
			) throws Exception
	{
		// Image content takes the same path, folder-creation and empty-content rules as binary
		// content.
		return SaveBinary(path, content);
	}

	@BrilabexServiceDefinition( 
			name="LoadImage", 
			description="Load image content from a file", 
			category = "Files" )
	@BrilabexServiceResult(
			name="Content", 
			description="Content", 
			baseType="IMAGE")
	public byte[] LoadImage(
			@BrilabexServiceParameter( name="path", description="File path", baseType="STRING") String path) throws Exception
	{
		// Image bytes are read exactly as in LoadBinary, with the same existence check.
		return LoadBinary(path);
	}

	/**
	 * @param depth indicates the number of subdirectory levels to look through
	 */
	private void getDirectoryListing(File parent, String parentPath, InfoTable it, int depth) throws Exception {

		File[]filesAndDirs = parent.listFiles();

		// depth counts the levels still to list: 1 lists children only, 2 adds grandchildren, and
		// 0 adds nothing. A negative value never reaches 0, so the whole tree is walked.
		if (depth == 0) {
			return;
		}

		if (filesAndDirs != null) {
			List<File> filesDirs = Arrays.asList(filesAndDirs);

			for(File file : filesDirs) {

				// Entries that are not regular files become rows, so files are skipped.
				if ( !file.isFile() ) {
					ValueCollection values = new ValueCollection();
					String path = parentPath;
					// Paths are joined with a single "/": parentPath "/" with "docs" gives
					// "/docs", and "/docs" with "img" gives "/docs/img".
					if ( parentPath.endsWith("/") == false ) {
						path += "/";
					}
					path += file.getName();

					values.put( "name", new StringPrimitive( file.getName() ) );
					values.put( "parentPath", new StringPrimitive( parentPath ) ); 
					values.put( "path", new StringPrimitive( path ) ); 

					it.addRow( values );

					// Recursion happens only while levels remain; for example, depth 2 recurses
					// with 1, which lists grandchildren and stops there. The increment afterwards
					// restores depth, so every sibling gets the same remaining budget.
					if (depth < 0 || depth > 1) {
						depth--;
						getDirectoryListing(file, path, it, depth);
						depth++;
					}
				}
			}
		}
	}

	@BrilabexServiceDefinition(name = "CreateZipArchive", description = "Create a zip file archive within this File Repository.  Is specified path does not exist, it will be created.", category = "Compression")
	@BrilabexServiceResult(name = "result", description ="success or failure of the archive creation", baseType ="BOOLEAN")
	public Boolean CreateZipArchive(
			@BrilabexServiceParameter(name = "newFileName", description = "Name of zip file to be created", baseType = "STRING") String newFileName,
			@BrilabexServiceParameter(name = "path", description = "Path within the File Repository to create the zip file", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "files", description = "Comma separated list of full path names for files in the repository to add to the archive", baseType = "STRING") String files 
			) throws Exception {

		boolean bSuccess = false;
		// Both names must be non-empty, and this check runs before validation, so a null value
		// gets the plain "must be specified" error.
		if ( StringUtilities.isNullOrEmpty(newFileName) || StringUtilities.isNullOrEmpty(path) ) {
			throw new Exception("Zip file and path must be specified");
		}

		PathUtilities.validatePath(path);
		PathUtilities.validatePath(newFileName);
		ZipOutputStream out = null; 
		FileOutputStream zipTarget = null;
		BufferedInputStream bis = null; 
		try {
			int count;
			int bufferSize = 2048;
			// The archive is written at the repository-relative path joined with newFileName,
			// under the root.
			String zipPathName = PathUtilities.concatPaths(path, newFileName);
			zipTarget = new FileOutputStream( PathUtilities.concatPaths(this.getRootPath(), zipPathName) );
			out = new ZipOutputStream(new BufferedOutputStream(zipTarget));
			// DEFLATED compresses each entry.
			out.setMethod(ZipOutputStream.DEFLATED);
			byte data[] = new byte[bufferSize];

			// StringUtilities.stringToList splits the files string into names. Each name is
			// validated and then opened under the repository root.
			String[] filenames = StringUtilities.stringToList(files);
			for(int i =0; i<filenames.length; i++) {
				PathUtilities.validatePath(filenames[i]);
				String fName = PathUtilities.concatPaths(getRootPath(), filenames[i]);	
				FileInputStream fis= new FileInputStream(fName);
				bis = new BufferedInputStream(fis, bufferSize);
				// Each entry is named by its repository-relative path exactly as given, so
				// extraction recreates that relative layout.
				ZipEntry entry = new ZipEntry(filenames[i]);
				out.putNextEntry(entry);
				// The file is copied in 2048-byte chunks until read returns -1. A source file that
				// cannot be opened throws from FileInputStream and aborts the whole archive.
				while((count = bis.read(data, 0, bufferSize)) != -1) {
					out.write(data, 0, count);
				}
				bis.close();
			}

			// Closing the zip stream writes the archive's central directory, and success is set
			// only after that. The finally block closes the streams on failure paths.
			out.close();

			bSuccess = true;
		}

		catch(Exception e){
			// Failures are rethrown as a plain Exception that carries only the message.
			throw new Exception (e.getMessage());
		}
		finally {
			if(out!=null){out.close();}
			if(zipTarget!=null){zipTarget.close();}

		}
		return bSuccess;
	}

	@BrilabexServiceDefinition(name = "ExtractZipArchive", description = "Extract the contents of a zip file archive within this File Repository.  Is specified path does not exist, it will be created.", category = "Compression")
	@BrilabexServiceResult(name = "result", description ="success or failure of the extraction", baseType ="BOOLEAN")
	public Boolean ExtractZipArchive(
			@BrilabexServiceParameter(name = "zipFileName", description = "Full path of zip file within the File Repository", baseType = "STRING") String zipFileName,
			@BrilabexServiceParameter(name = "path", description = "Path within the File Repository to extract the zip file contents to", baseType = "STRING") String path 
			) throws Exception {
		boolean bSuccess = false;
		// path is validated before the empty check, and zipFileName after it.
		PathUtilities.validatePath(path);
		if ( StringUtilities.isNullOrEmpty(zipFileName) || StringUtilities.isNullOrEmpty(path) ) {
			throw new Exception("Zip file and path must be specified");
		}
		PathUtilities.validatePath(zipFileName);

		ZipFile zipFile = null;
		try {
			// if path doesnt exist, create it
			File file = new File( PathUtilities.concatPaths(getRootPath(), path) );
			// A missing target folder, along with any missing parents, is created through
			// internalCreateFolder.
			if ( ! file.exists()) {
				this.internalCreateFolder(path);
			}
			zipFile = new ZipFile( PathUtilities.concatPaths(getRootPath(), zipFileName));
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				// Entries are extracted in archive order. An exception on any entry stops
				// extraction, entries written before it stay on disk, and the finally block closes
				// the archive.
				extractZipEntry(zipFile, zipEntry, file, path);
			}
			bSuccess = true;
		}
		catch(Exception e){
			throw new Exception (e.getMessage());
		}
		finally {
			if(zipFile != null) {
				zipFile.close();
			}
		}
		return bSuccess;
	}

	private void extractZipEntry( ZipFile zip, ZipEntry entry, File target, String repoPath) throws Exception
	{
		// A directory entry creates its folder, resolved relative to repoPath, only if it is
		// absent, because internalCreateFolder refuses existing paths.
		if (entry.isDirectory()) {

			if (!new File(target, entry.getName()).exists()) {
				this.internalCreateFolder(PathUtilities.concatPaths(repoPath, entry.getName()));
			}
		} else {

			// Example with target "/r/R/out": entry "../x" resolves canonically to "/r/R/x" and is
			// rejected. The appended separator also keeps a sibling such as "/r/R/outside/x" from
			// matching the prefix "/r/R/out".
			File targetFile = new File(target, entry.getName());
			// reject entries that would be written outside the target directory
			if (!targetFile.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
				throw new Exception("Zip entry is outside of the target directory: " + entry.getName());
			}
			// Parent folders the archive does not list are created from the entry name's parent,
			// so "a/b/c.txt" creates "a/b" under repoPath.
			if (!targetFile.getParentFile().exists()) {
				this.internalCreateFolder(PathUtilities.concatPaths(repoPath, new File(entry.getName()).getParent()));
			}

			BufferedInputStream inputStream = null; 
			BufferedOutputStream outputStream = null;
			try { 
				inputStream = new BufferedInputStream(zip.getInputStream(entry));
				// FileOutputStream truncates any existing file at the target, so a re-extraction
				// overwrites it.
				outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
				final byte[] buf = new byte[1024];
				int len;
				// The entry is copied in 1024-byte chunks until the stream reports no more data.
				while ((len = inputStream.read(buf)) > 0) {
					outputStream.write(buf, 0, len);
				}
			}finally { 
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			}
		}
	}

	// The check order decides the error type: a null argument, a non-directory or an unreadable
	// target gives IllegalArgumentException, while a missing one gives FileNotFoundException.
	private static void validateDirectory (File aDirectory) throws FileNotFoundException {
		if (aDirectory == null) {
			throw new IllegalArgumentException("Directory should not be null.");
		}
		if (!aDirectory.exists()) {
			throw new FileNotFoundException("Directory does not exist: " + aDirectory);
		}
		if (!aDirectory.isDirectory()) {
			throw new IllegalArgumentException("Is not a directory: " + aDirectory);
		}
		if (!aDirectory.canRead()) {
			throw new IllegalArgumentException("Directory cannot be read: " + aDirectory);
		}
	}

	//
	// Arbitrary Access to the local File Repository
	//

	public boolean fileExists(String relativeFilePath) {
		boolean exists = false;
		// The relative path is joined to the root without validatePath. The result is true for
		// both files and directories.
		String absolutePath= PathUtilities.concatPaths(getRootPath(), relativeFilePath); 
		File f = new File(absolutePath);
		if (f.exists()) {
			exists = true;
		}
		return exists;
	}

	public String getRootPath() {
		// include the directory name in the path
		String rootPath = ApplicationContext.getInstance().getRepositoryDirectory();
		if (rootPath.endsWith("/") == true) {
			rootPath += this.getName();
		} else {
			rootPath += "/" + this.getName();
		}
		return rootPath;
	}	

	// Only APPEND changes openFileForWrite's behaviour; any other value, READ included, replaces
	// an existing file.
	public enum FileMode { READ, WRITE, APPEND };

	public Long getFileSize(String path) {
		Long fileSize = 0L;
		File file = new File( PathUtilities.concatPaths(getRootPath(), path) );
		// File.length returns 0 for a missing file, so absent files and empty files both report 0.
		fileSize = file.length();
		return fileSize;
	}

	public synchronized String computeChecksum(String path) throws Exception {
		String checksum = "";
		String filePath = PathUtilities.concatPaths(getRootPath(), path);
		// Unlike GetFileChecksum, the path is not validated here. The stream opens before the try,
		// so a missing file throws with nothing left to close.
		InputStream in = new FileInputStream(filePath);
		try {
			checksum = DigestUtils.md5Hex(in);
		} finally {
			in.close();
		}

		return checksum;
	}

	public synchronized FileInputStream openFileForRead( String path ) throws Exception 
	{
		// The ".." check is textual, so a name such as "a..b" is refused as well.
		if ( StringUtilities.isNullOrEmpty(path) )
			throw new Exception("No path specified opening file for read");

		// CWE-23: Relative Path Traversal
		if (path.indexOf("..") >= 0)
			throw new Exception("path cannot contain relative path");

		FileInputStream fileStream = null;

		File file = new File( PathUtilities.concatPaths(getRootPath(),path) );
		// FileInputStream throws FileNotFoundException for a missing file. The open stream belongs
		// to the caller, who can close it with closeInputStream.
		fileStream = new FileInputStream(file);

		return fileStream;
	}

	public synchronized FileOutputStream openFileForWrite( String path, FileMode mode ) throws Exception 
	{
		if ( StringUtilities.isNullOrEmpty(path) )
			throw new Exception("No path specified opening file for write");

		// CWE-23: Relative Path Traversal
		if (path.indexOf("..") >= 0)
			throw new Exception("path cannot contain relative path");

		FileOutputStream fileStream = null;

		// Only APPEND keeps existing content; every other mode starts the file from empty.
		boolean append = (mode == FileMode.APPEND);
		File file = new File( PathUtilities.concatPaths(getRootPath(),path) );

		// make sure the entire folder structure exists
		File directory = file.getParentFile();
		// If the parent folder was missing the file cannot exist, so deletion is needed only in
		// the else branch. A failed mkdirs or delete throws with the absolute path.
		if ( ! directory.exists()) {
			boolean created = directory.mkdirs();
			if ( ! created ) {
				throw new Exception("failed to make parent directory structure [path: " + directory.getAbsolutePath() + "]");
			}
		}
		else if ( ! append  && file.exists()) {
			// remove the old file to start from clean slate
			boolean deleted = file.delete();
			if ( ! deleted ) {
				throw new Exception("failed to delete existing file before write [path: " + file.getAbsolutePath() + "]");
			}
		}

		// create the output stream
		fileStream = new FileOutputStream( file, append  );

		// The open stream belongs to the caller, who can finish it with closeOutputStream.
		return fileStream;
	}

	public synchronized void moveFile(String fromPath, String toPath) throws Exception {
		PathUtilities.validatePath(fromPath);
		PathUtilities.validatePath(toPath);
		File fromFile = new File( PathUtilities.concatPaths(getRootPath(), fromPath) );
		File toFile = new File( PathUtilities.concatPaths(getRootPath(), toPath) );

		// A missing source fails with its absolute path before the target is touched.
		if ( ! fromFile.exists() ) {
			throw new Exception("fromFile does not exist [file: " + fromFile.getAbsolutePath() + "]");
		}
		// move the file using commons IO
		if ( toFile.exists() ) {
			// An existing target is deleted first, and forceDelete removes a directory together
			// with its contents. FileUtils.moveFile then moves the source to the target.
			FileUtils.forceDelete(toFile);
		}
		FileUtils.moveFile(fromFile, toFile);
	}

	// close a stream and bubble any exceptions through
	public void closeOutputStream(OutputStream fileStream) throws IOException {
		// Flushing before closing pushes buffered data to the file, and any exception propagates
		// to the caller.
		fileStream.flush();
		fileStream.close();								
	}

	public void closeInputStream(InputStream fileStream) throws IOException {
		fileStream.close();								
	}

	/** 
	 * Overridden the dispose method so the File Repository 
	 * Directory can be cleaned up on disposal.
	 */
	@Override
	public void dispose() throws Exception {			
		// Platform disposal runs first, and then the repository folder is emptied and deleted. Any
		// failure, including a root that is not a directory, is logged as a warning instead of
		// thrown.
		super.dispose();
		File file = new File( getRootPath() );
		try {
			if(file.isDirectory()){
				deleteFolderContents(file);
				file.delete()	;	
			} else {
				throw new Exception("A valid folder was not specified");
			}

		} catch(Exception e) {
			_logger.warn("When disposing file repository "+ this.getName()+" the directory could not be deleted or was empty.");
		}
	}

	/*
	 * if a file does not exist then this throws an exception
	 */
	protected void checkFileExists(File file) throws Exception
	{
		// The NOT_FOUND status lets REST callers tell a missing path apart from other errors.
		if ( ! file.exists() ) 
			throw new InvalidRequestException("File Does Not Exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
	}

	/*
	 * if a file exists then this throws an exception
	 */
	protected void checkFileAlreadyExists(File file) throws Exception
	{
		// NOT_ACCEPTABLE is raised before creating files or folders and before a move without
		// overwrite.
		if ( file.exists() ) 
			throw new InvalidRequestException("File Already Exists", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
	}
}
