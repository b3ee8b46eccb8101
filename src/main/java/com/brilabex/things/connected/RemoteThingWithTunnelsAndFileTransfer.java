/*
 * Exposes file-transfer and file-system services on a remote thing. Each method packs its Java
 * arguments into a ValueCollection of typed primitives, keyed by the declared parameter names, and
 * forwards them to the connected side under a remote service name. Most methods run
 * checkConnection first and then call callService with an expected base type. The three
 * transfer-lifecycle methods instead look up this instance's own service definition and hand it to
 * executeRemoteService. Replies come back as InfoTables, and only GetTransferInfo and
 * GetFileChecksum reshape the reply before returning it. The class declares no fields; the only
 * coordination is the instance lock shared by the two synchronized methods.
 */
package com.brilabex.things.connected;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * The three implemented shapes and two events are declared only through these annotations. No
 * fields are held, so every service below works from its parameters and the remote reply alone.
 */
@BrilabexImplementedShapeDefinitions(shapes = { 
		@BrilabexImplementedShapeDefinition(name = "FileTransfer"),
		@BrilabexImplementedShapeDefinition(name = "FileSystemServices"),
		@BrilabexImplementedShapeDefinition(name = "Tunneling") 
})
@BrilabexEventDefinitions(events = { 
		@BrilabexEventDefinition(name = "FileTransfer", description = "File transfer notification", dataShape = "FileTransferJob", category = "FileTransfer"),		
		@BrilabexEventDefinition(name = "TunnelSession", description = "Tunnel notification", dataShape = "TunnelSession", category = "Tunneling")
})
public class RemoteThingWithTunnelsAndFileTransfer extends RemoteThingWithTunnels {	
	// Answers true for the literal names RemoteThing and RemoteThingWithTunnels without consulting
	// the template. The match is exact and case-sensitive, so "remotething" falls through. Any
	// other name, including null, is answered by getThingTemplate().isDerivedFromTemplate.
	@Override
	@BrilabexServiceDefinition(
			isLocalOnly = true, 
			name = "IsDerivedFromTemplate", 
			description = "Check to see if a thing is derived from a particular thing template",
			category = "Metadata"
	)	
	@BrilabexServiceResult(name = "result", description = "Is Derived From Template", baseType = "BOOLEAN")
	public Boolean IsDerivedFromTemplate(
			@BrilabexServiceParameter(name = "thingTemplateName", description = "Thing template name", baseType = "THINGTEMPLATENAME") String thingTemplateName) throws Exception {
		if(thingTemplateName != null && (thingTemplateName.equals("RemoteThing") || thingTemplateName.equals("RemoteThingWithTunnels"))) {
			return true;
		}
		else {
			return getThingTemplate().isDerivedFromTemplate(thingTemplateName);
		}
	}	
	
	// Unlike the callService-based services below, the three transfer-lifecycle methods skip the
	// explicit connection check. They fetch this instance's own service definition and pass it
	// with the parameters to executeRemoteService. Here all three arguments travel as STRING
	// primitives.
	@BrilabexServiceDefinition(
		name = "StartFileTransfer", 
		description = "Begin a file transfer to or from this repository",
		isPrivate = true,
		category = "FileTransfer"
	)
	public void StartFileTransfer(
			@BrilabexServiceParameter(name = "tid", description = "Transfer Id", baseType= "STRING") String tid,
			@BrilabexServiceParameter(name = "path", description = "File path", baseType= "STRING") String path,
			@BrilabexServiceParameter(name = "mode", description = "Indicates if the file will be open in 'read' or 'write' mode", baseType= "STRING") String mode
		) throws Exception {
			// The lookup key repeats the annotation's service name, so the two have to be kept in
			// step when renaming.
			ServiceDefinition def = getInstanceServiceDefinition("StartFileTransfer");
			ValueCollection params = new ValueCollection();
			params.put("tid", new StringPrimitive(tid));
			params.put("path", new StringPrimitive(path));
			params.put("mode", new StringPrimitive(mode));
		executeRemoteService(def, params, true);
	}
	
	// Wraps the whole FileTransferJob table in one InfoTablePrimitive under the key job. It
	// forwards that through executeRemoteService with the same flag as StartFileTransfer, and
	// nothing is returned to the caller.
	@BrilabexServiceDefinition(
			name = "CompleteFileTransfer", 
			description = "Successfully complete a file transfer",
			isPrivate = true,
			category = "FileTransfer"
		)
	public void CompleteFileTransfer(
			@BrilabexServiceParameter(name = "job", description = "The transfer job being completed", baseType= "INFOTABLE", aspects="dataShape:FileTransferJob") InfoTable job
		) throws Exception {
			ServiceDefinition def = getInstanceServiceDefinition("CompleteFileTransfer");
			ValueCollection params = new ValueCollection();
			params.put("job", new InfoTablePrimitive(job));
		executeRemoteService(def, params, true);
	}
	
	// Built the same way as CompleteFileTransfer and differing only in the definition looked up.
	// Both send an identical job parameter, so only the target service tells a cancellation from a
	// completion.
	@BrilabexServiceDefinition(
		name = "CancelFileTransfer", 
		description = "Cancel a file transfer to or from this repository",
		isPrivate = true,
		category = "FileTransfer"
	)
	public void CancelFileTransfer(
			@BrilabexServiceParameter(name = "job", description = "The transfer job being completed", baseType= "INFOTABLE", aspects="dataShape:FileTransferJob") InfoTable job
		) throws Exception {
			ServiceDefinition def = getInstanceServiceDefinition("CancelFileTransfer");
			ValueCollection params = new ValueCollection();
			params.put("job", new InfoTablePrimitive(job));
		executeRemoteService(def, params, true);
	}
	
	@BrilabexServiceDefinition(
		name = "GetTransferInfo", 
		description = "Get transfer settings from remote thing",
		isPrivate = true,
		aspects = {"isRemote:true"}
	)
	@BrilabexServiceResult(name="result", description="File Results", baseType="INFOTABLE", aspects="dataShape:GetTransferInfoResult")
	public InfoTable GetTransferInfo() throws Exception {
		// The result table must hold a blockSize value in its first row. A null table or a
		// non-numeric value throws, through a NullPointerException or a ClassCastException on the
		// cast below.
		checkConnection();
		// No parameters are sent; the reply is requested as an INFOTABLE so its first row can be
		// normalised below.
		InfoTable it = callService("GetTransferInfo", null, BaseTypes.INFOTABLE);
		// The value is read as a Number and written back as an IntegerPrimitive, so the
		// returned table carries an INTEGER-typed blockSize.
		int	blocksize = ((Number)it.getRowValue("blockSize").getValue()).intValue();
			
		// Store blockSize back into the first row as an integer primitive
		it.getFirstRow().SetIntegerValue("blockSize", new IntegerPrimitive(blocksize));
		
		// The same table instance received from callService is returned, with its first row
		// changed in place. For example, a blockSize read as the Number 8192.7 is truncated by
		// intValue and stored as the integer 8192.
		return it;
	}
	
	// Sends only the path and returns the remote reply unchanged. Rows are declared with the
	// FileSystemFile shape, but no shape check is made here.
	@BrilabexServiceDefinition(
		name = "GetFileInfo", 
		description = "Get file info",
		aspects = {"isRemote:true"},
		category = "FileTransfer"
	)
	@BrilabexServiceResult(name="result", description="File Results", baseType="INFOTABLE", aspects="dataShape:FileSystemFile")
	public InfoTable GetFileInfo(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path
	) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));		
		return callService("GetFileInfo", params, BaseTypes.INFOTABLE);
	}

	// The reply is requested as an INFOTABLE even though this service's result is a STRING. The
	// checksum is pulled from the reply's result column through getRowValue.
	@BrilabexServiceDefinition(
       name = "GetFileChecksum", 
       description = "Get file checksum",
       aspects = { "isRemote:true" },
       isPrivate = true,
       category = "FileTransfer"
    )
    @BrilabexServiceResult(
       name = "result", 
       description = "The MD5 checksum of the file", 
       baseType = "STRING"
    )
    public String GetFileChecksum(
       @BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path
    ) throws Exception {
       checkConnection();
       ValueCollection params = new ValueCollection();
       params.put("path", new StringPrimitive(path));       
       InfoTable result = callService("GetFileChecksum", params, BaseTypes.INFOTABLE);
       // Starting from null means a null reply table yields a null checksum rather than an
       // exception. A non-string value in the result column still throws a ClassCastException on
       // the cast.
       String checksum = null;
       if(result != null) {
          checksum = (String) result.getRowValue("result").getValue();
       }
       return checksum;
    }
	
	// Although published as BrowseFileSystem, this invokes the remote BrowseDirectory service, so
	// it sends exactly the same call as BrowseDirectory below. The two differ only in their
	// annotations, with this one carrying the isRemote aspect.
	@BrilabexServiceDefinition(
		name = "BrowseFileSystem", 
		description = "Get a list of files and/or directories on the Edge Thing",
		aspects = { "isRemote:true" },
		category = "FileTransfer"
	)
	@BrilabexServiceResult(
		name = "result", 
		description = "Browse Results", 
		baseType = "INFOTABLE", 
		aspects = "dataShape:FileSystemFile"
	)
	public InfoTable BrowseFileSystem(
		@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path
	) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		return callService("BrowseDirectory", params, BaseTypes.INFOTABLE);
	}
	
	// Shares its body with BrowseFileSystem. Both send a single path parameter to the remote
	// BrowseDirectory service and return its table as is.
	@BrilabexServiceDefinition(
		name = "BrowseDirectory", 
		description = "Get a list of files and/or directories on the Edge Thing",
		category = "FileTransfer"
	)
	@BrilabexServiceResult(
		name = "result", 
		description = "Browse Results", 
		baseType = "INFOTABLE", 
		aspects = "dataShape:FileSystemFile"
	)
	public InfoTable BrowseDirectory(
		@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path
	) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		return callService("BrowseDirectory", params, BaseTypes.INFOTABLE);
	}
	
	// Forwards to the remote ListFiles service, the same call the ListFiles method below makes.
	// The two services therefore send identical requests for identical arguments.
	@BrilabexServiceDefinition(
		name = "GetFileListing", 
		description = "Get file system listing",
		aspects = { "isRemote:true" },
		category = "FileTransfer"
	)
	@BrilabexServiceResult(
		name = "result", 
		description = "File Results", 
		baseType = "INFOTABLE", 
		aspects = "dataShape:FileSystemFile"
	)
	public InfoTable GetFileListing(
		@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "nameMask", description = "Name mask", baseType = "STRING") String nameMask
	) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// nameMask is added only when StringUtilities.isNonEmpty accepts it. Otherwise the key is
		// left out of the collection entirely rather than being sent.
		if(StringUtilities.isNonEmpty(nameMask)) {
			params.put("nameMask", new StringPrimitive(nameMask));
		}
		return callService("ListFiles", params, BaseTypes.INFOTABLE);
	}
	
	@BrilabexServiceDefinition(
		name = "ListFiles", 
		description = "Get file system listing",
		category = "FileTransfer"
	)
	@BrilabexServiceResult(
			name = "result", 
			description = "File Results", 
			baseType = "INFOTABLE", 
			aspects = "dataShape:FileSystemFile"
	)
	public InfoTable ListFiles(
		@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "nameMask", description = "Name mask", baseType = "STRING") String nameMask
	) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		if(StringUtilities.isNonEmpty(nameMask)) {
			params.put("nameMask", new StringPrimitive(nameMask));
		}
		return callService("ListFiles", params, BaseTypes.INFOTABLE);
	}

	// Returns the remote ListDirectories reply as is. Its rows are declared with the
	// FileSystemDirectory shape, not the FileSystemFile shape the file listings use.
	@BrilabexServiceDefinition(
		name = "ListDirectories", 
		description = "Get listing of directories",
		category = "FileTransfer"
	)
	@BrilabexServiceResult(
			name = "result", 
			description = "File Results", 
			baseType = "INFOTABLE", 
			aspects = "dataShape:FileSystemDirectory"
	)
	public InfoTable ListDirectories(
		@BrilabexServiceParameter(name = "path", description = "Directory path", baseType = "STRING") String path
	) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));		
		return callService("ListDirectories", params, BaseTypes.INFOTABLE);
	}
	
	// The whole byte array goes out in one BLOB parameter, and callService is asked for NOTHING,
	// so its return value is discarded. The defaultValue:false aspect on overwrite is metadata
	// only; the Boolean is wrapped here exactly as passed.
	@BrilabexServiceDefinition(
		name = "CreateBinaryFile", 
		description = "Create a new file from binary data",
		isPrivate = true,
		aspects = { "isRemote:true" },
		category = "FileTransfer"
	)
	public void CreateBinaryFile(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "data", description = "The data to write to the file", baseType = "BLOB") byte[] data,
		@BrilabexServiceParameter(name = "overwrite", description = "Overwrite the file if it already exists", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean overwrite
	) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("data", new BlobPrimitive(data));
		params.put("overwrite", new BooleanPrimitive(overwrite));
		callService("CreateBinaryFile", params, BaseTypes.NOTHING);
	}
	
	// offset travels as a NUMBER built from a Double, while count is an INTEGER. A double holds
	// whole numbers exactly up to 2^53, so an offset such as 3,000,000,000 bytes, beyond int
	// range, still arrives intact.
	@BrilabexServiceDefinition(
		name = "ReadFromBinaryFile", 
		description = "Read from a binary file",
		isPrivate = true,
		aspects = { "isRemote:true" },
		category = "FileTransfer"
	)
	@BrilabexServiceResult(
		name = "result", 
		description = "File Read Results", 
		baseType = "INFOTABLE", 
		aspects = "dataShape:ReadFromBinaryFileResult"
	)
	public InfoTable ReadFromBinaryFile(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "offset", description = "File offset in bytes", baseType = "NUMBER") Double offset,
	
		@BrilabexServiceParameter(name = "count", description = "Number of bytes to read", baseType = "INTEGER") Integer count
	) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("offset", new NumberPrimitive(offset));
		
		params.put("count", new IntegerPrimitive(count));
		return callService("ReadFromBinaryFile", params, BaseTypes.INFOTABLE);
	}
	
	// Synchronized on this instance, as MoveFile is, so the two exclude each other for the same
	// thing. AppendToBinaryFile and the other file calls take no lock and can run alongside either
	// of them.
	@BrilabexServiceDefinition(
		name = "WriteToBinaryFile", 
		description = "Write to a binary file",
		isPrivate = true,
		category = "FileTransfer"
	)
	public synchronized void WriteToBinaryFile(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "offset", description = "File offset in bytes", baseType = "NUMBER") Double offset,
		@BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "BLOB") byte[] data
	) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("offset", new NumberPrimitive(offset));
		params.put("data", new BlobPrimitive(data));
		callService("WriteToBinaryFile", params, BaseTypes.NOTHING);
	}

	// Takes no offset, unlike WriteToBinaryFile; only path and data are sent and the reply is
	// discarded.
	@BrilabexServiceDefinition(
		name = "AppendToBinaryFile", 
		description = "Append to a binary file",
		isPrivate = true,
		aspects = { "isRemote:true" },
		category = "FileTransfer"
	)
	public void AppendToBinaryFile(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
		@BrilabexServiceParameter(name = "data", description = "Initial data", baseType = "BLOB") byte[] data
	) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		params.put("data", new BlobPrimitive(data));
		callService("AppendToBinaryFile", params, BaseTypes.NOTHING);
	}

	// Sends the source, the target and the overwrite flag in one call, under the instance lock it
	// shares with WriteToBinaryFile.
	@BrilabexServiceDefinition(
		name = "MoveFile", 
		description = "Move a file",
		aspects = { "isRemote:true" },category = "FileSystemServices"
	)
	public synchronized void MoveFile(
		@BrilabexServiceParameter(name = "sourcePath", description = "Path of file to move", baseType = "STRING") String sourcePath,
		@BrilabexServiceParameter(name = "targetPath", description = "Target path", baseType = "STRING") String targetPath,
		@BrilabexServiceParameter(name = "overwrite", description = "Overwrite existing file", baseType = "BOOLEAN", aspects = { "defaultValue:false" }) Boolean overwrite
	) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("sourcePath", new StringPrimitive(sourcePath));
		params.put("targetPath", new StringPrimitive(targetPath));
		params.put("overwrite", new BooleanPrimitive(overwrite));
		callService("MoveFile", params, BaseTypes.NOTHING);
	}
	
	// Passes only the path. Like the other NOTHING-typed calls, it returns normally unless
	// checkConnection or callService throws.
	@BrilabexServiceDefinition(
		name = "DeleteFile", 
		description = "Delete a file",
		aspects = { "isRemote:true" },
		category = "FileSystemServices"
	)
	public void DeleteFile(
		@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path
	) throws Exception {
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		callService("DeleteFile", params, BaseTypes.NOTHING);
	}

	// Takes no arguments, passes null parameters and returns the remote reply table unchanged.
	@BrilabexServiceDefinition(
		name = "GetDirectoryStructure", 
		description = "Get directory structure", 
		category = "FileTransfer"
	)
	@BrilabexServiceResult(
		name = "result", 
		description = "The directory structure at the edge", 
		baseType = "INFOTABLE", 
		aspects = "dataShape:FileSystemDirectory"
	)
	public InfoTable GetDirectoryStructure() throws Exception {
		checkConnection();		
		return callService("GetDirectoryStructure", null, BaseTypes.INFOTABLE);
	}

	// All four values are forwarded as STRING primitives. fromUri carries an empty defaultValue
	// aspect in its metadata, but the Java argument is wrapped as received. No validation outcome
	// is returned, since the call expects NOTHING.
	@BrilabexServiceDefinition(
	       name = "ValidateFileTransfer", 
	       description = "validate the file transfer based on the validation signature",
	       category = "FileTransfer"
	    )
	public void ValidateFileTransfer(
	       @BrilabexServiceParameter(name = "sid", description = "File transfer Job ID", baseType = "STRING") String sid,
	       @BrilabexServiceParameter(name = "toUri", description = "File destination uri", baseType = "STRING") String toUri,
	       @BrilabexServiceParameter(name = "fromUri", description = "File source uri", baseType = "STRING",
	             aspects = { "defaultValue:" }) String fromUri,
	       @BrilabexServiceParameter(name = "md5", description = "Checksum signature used for validation", baseType = "STRING") String md5
	) throws Exception {
	       checkConnection();
	       ValueCollection params = new ValueCollection();
	       params.put("sid", new StringPrimitive(sid));
	       params.put("toUri", new StringPrimitive(toUri));
	       params.put("fromUri", new StringPrimitive(fromUri));
	       params.put("md5", new StringPrimitive(md5));
	    
	       callService("ValidateFileTransfer", params, BaseTypes.NOTHING);
	}
}
