/*
 * Exposes file-system and file-transfer operations of a connected remote thing as platform
 * services. Each service packs its arguments into a ValueCollection, using the parameter names
 * declared in its annotation, and forwards them to the edge. Most services call checkConnection
 * first and then callService with a service name and an expected base type, returning the
 * resulting InfoTable or nothing. The transfer lifecycle services (start, complete, cancel)
 * instead look up their own instance service definition and hand it to executeRemoteService.
 * GetTransferInfo and GetFileChecksum reshape the returned table, while GetFileListing and
 * BrowseFileSystem reach the edge under the names ListFiles and BrowseDirectory.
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
 * The shapes declared here supply the FileTransfer and FileSystemServices categories used below,
 * and the FileTransfer event carries rows shaped by FileTransferJob, the same shape required of
 * the job tables passed to the complete and cancel services.
 */
@BrilabexImplementedShapeDefinitions(shapes = {
		@BrilabexImplementedShapeDefinition(name = "FileTransfer") ,
		@BrilabexImplementedShapeDefinition(name = "FileSystemServices")
})
@BrilabexEventDefinitions(events={
		@BrilabexEventDefinition(name="FileTransfer", description = "File transfer notification", dataShape = "FileTransferJob", category = "FileTransfer")
})
public class RemoteThingWithFileTransfer extends RemoteThing
{

    /**
     * Checks to see if the thing implements the thing template passed in or not
     * 
     * @param thingTemplateName
     * @throws Exception 
     */
    @Override
    @BrilabexServiceDefinition(isLocalOnly = true, name = "IsDerivedFromTemplate", description = "Check to see if a thing is derived from a particular thing template", category = "Metadata")
    @BrilabexServiceResult(name = "result", description = "Is Derived From Template", baseType = "BOOLEAN")
    public Boolean IsDerivedFromTemplate(@BrilabexServiceParameter(name = "thingTemplateName", description = "Thing template name", baseType = "THINGTEMPLATENAME") String thingTemplateName) throws Exception
    {
    	// always report this thing as derived from RemoteThing
    	if (thingTemplateName != null && thingTemplateName.equals("RemoteThing"))
    		return true;
    	
        // Every other name goes to the thing template. A null name skips the short-circuit above
        // and is passed through unchanged, so its handling is decided by isDerivedFromTemplate.
        return getThingTemplate().isDerivedFromTemplate(thingTemplateName);
    }
	
	@BrilabexServiceDefinition(name = "StartFileTransfer", description = "Begin a file transfer to or from this repository", isPrivate = true, category = "FileTransfer")
	public void StartFileTransfer(
			@BrilabexServiceParameter(name="tid", description="Transfer Id", baseType = "STRING") String tid,
			@BrilabexServiceParameter(name = "path", description = "File path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name = "mode", description = "Indicates if the file will be open in 'read' or 'write' mode", baseType = "STRING") String mode
			) throws Exception
	{
		// The looked-up name is the same string as this service's annotation name, so the two have
		// to be changed together.
		ServiceDefinition def = this.getInstanceServiceDefinition("StartFileTransfer"); 
		ValueCollection params = new ValueCollection();
		// Keys must match the parameter names of the remote StartFileTransfer service: tid, path
		// and mode. All three are sent as strings, and mode is described as either read or write.
		params.put("tid", new StringPrimitive(tid));
		params.put("path", new StringPrimitive(path));
		params.put("mode", new StringPrimitive(mode));
		
		// Unlike the services further down, no checkConnection call comes first, and the request
		// goes through executeRemoteService with the definition object rather than through
		// callService by name.
		this.executeRemoteService(def, params, true);
	}

	@BrilabexServiceDefinition(name = "CompleteFileTransfer", description = "Successfully complete a file transfer", isPrivate = true, category = "FileTransfer")
	public void CompleteFileTransfer(
			@BrilabexServiceParameter(name="job", description="The transfer job being completed", baseType = "INFOTABLE", aspects={"dataShape:FileTransferJob"})
			InfoTable job
			) throws Exception
	{
		ServiceDefinition def = this.getInstanceServiceDefinition("CompleteFileTransfer"); 
		ValueCollection params = new ValueCollection();
		// The whole job table is sent as one INFOTABLE value under the key job, matching the
		// FileTransferJob aspect on the parameter.
		params.put("job", new InfoTablePrimitive(job));
		
		this.executeRemoteService(def, params, true);
    }

	@BrilabexServiceDefinition(name = "CancelFileTransfer", description = "Cancel a file transfer to or from this repository", isPrivate = true, category = "FileTransfer")
	public void CancelFileTransfer(
			@BrilabexServiceParameter(name="job", description="The transfer job being completed", baseType = "INFOTABLE", aspects={"dataShape:FileTransferJob"})
			InfoTable job
			) throws Exception
	{
		// Cancelling builds exactly the same single-parameter request as CompleteFileTransfer;
		// only the service definition looked up differs.
		ServiceDefinition def = this.getInstanceServiceDefinition("CancelFileTransfer"); 
		ValueCollection params = new ValueCollection();
		params.put("job", new InfoTablePrimitive(job));

		this.executeRemoteService(def, params, true);
    }

	@BrilabexServiceDefinition(name = "GetTransferInfo", description = "Get transfer settings from remote thing", isPrivate = true, aspects = { "isRemote:true" })
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects={"dataShape:GetTransferInfoResult"})
	public InfoTable GetTransferInfo() throws Exception
	{
        checkConnection();
        // The edge result must carry a numeric blockSize value; the cast below throws
        // for any other type.
        InfoTable it = callService("GetTransferInfo", null, BaseTypes.INFOTABLE);
        // store blockSize back into the row as an integer primitive
        int blocksize = ((Number)it.getRowValue("blockSize").getValue()).intValue();
        // The converted value is written back into the first row, so a remote blockSize of 4096.0
        // or 4096.9 both become the integer 4096. The other columns of the table are returned as
        // received.
        it.getFirstRow().SetIntegerValue("blockSize", new IntegerPrimitive(blocksize));
        return it;
	}
	
	@BrilabexServiceDefinition(name = "GetFileInfo", description = "Get file info", aspects = { "isRemote:true" }, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects={"dataShape:FileSystemFile"})
	public InfoTable GetFileInfo(
			@BrilabexServiceParameter(name="path", description="File path", baseType = "STRING") String path
			) throws Exception
	{
        checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        // The edge's table is returned unchanged; its declared shape is FileSystemFile.
        return callService("GetFileInfo", params, BaseTypes.INFOTABLE);
	}
	
	@BrilabexServiceDefinition(name = "GetFileChecksum", description = "Get file checksum", aspects = { "isRemote:true" }, isPrivate = true, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "The MD5 checksum of the file", baseType = "STRING")
	public String GetFileChecksum(
			@BrilabexServiceParameter(name="path", description="File path", baseType = "STRING") String path
			) throws Exception
	{
        checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        // The service is declared to return a STRING, yet the call asks for an INFOTABLE, and the
        // checksum is then read out of that table's result column.
        InfoTable result = callService("GetFileChecksum", params, BaseTypes.INFOTABLE);
        String checksum = null;
        if(result != null){
            // The value is cast directly to String, so the edge must send the column as text. A
            // null table skips this step and returns a null checksum instead of throwing.
            checksum = (String) result.getRowValue("result").getValue();
        }
        return checksum;
	}

	@BrilabexServiceDefinition(name = "BrowseFileSystem", description = "Get a list of files and/or directories on the Edge Thing", aspects = { "isRemote:true" }, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "Browse Results", baseType = "INFOTABLE", aspects={"dataShape:FileSystemFile"})
	public InfoTable BrowseFileSystem(
			@BrilabexServiceParameter(name="path", description="Directory path", baseType = "STRING") String path
			) throws Exception
	{
		checkConnection();
		ValueCollection params = new ValueCollection();
		params.put("path", new StringPrimitive(path));
		// BrowseFileSystem is the remote-facing twin of BrowseDirectory: both send the same single
		// path parameter to the edge service named BrowseDirectory.
		return callService("BrowseDirectory", params, BaseTypes.INFOTABLE);
	}
	
	@BrilabexServiceDefinition(name = "BrowseDirectory", description = "Get a list of files and/or directories on the Edge Thing", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "Browse Results", baseType = "INFOTABLE", aspects={"dataShape:FileSystemFile"})
	public InfoTable BrowseDirectory(
			@BrilabexServiceParameter(name="path", description="Directory path", baseType = "STRING") String path
			) throws Exception
	{
		checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        return callService("BrowseDirectory", params, BaseTypes.INFOTABLE);
	}


	@BrilabexServiceDefinition(name = "GetFileListing", description = "Get file system listing", aspects = { "isRemote:true" }, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects={"dataShape:FileSystemFile"})
	public InfoTable GetFileListing(
			@BrilabexServiceParameter(name="path", description="Directory path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name="nameMask", description="Name mask", baseType = "STRING") String nameMask 
			) throws Exception
	{
        checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        // The name mask is added only when it is non-empty, so a null or empty mask leaves the key
        // out of the request entirely rather than sending an empty value.
        if (StringUtilities.isNonEmpty(nameMask))
            params.put("nameMask", new StringPrimitive(nameMask));
        // The request goes to the edge's ListFiles service, so GetFileListing and ListFiles build
        // identical requests for the same arguments.
        return callService("ListFiles", params, BaseTypes.INFOTABLE);
	}
	
	@BrilabexServiceDefinition(name = "ListFiles", description = "Get file system listing", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects={"dataShape:FileSystemFile"})
	public InfoTable ListFiles(
			@BrilabexServiceParameter(name="path", description="Directory path", baseType = "STRING") String path,
			@BrilabexServiceParameter(name="nameMask", description="Name mask", baseType = "STRING") String nameMask 
			) throws Exception
	{
        checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        if (StringUtilities.isNonEmpty(nameMask))
            params.put("nameMask", new StringPrimitive(nameMask));
        return callService("ListFiles", params, BaseTypes.INFOTABLE);
	}
	
	
	@BrilabexServiceDefinition(name = "ListDirectories", description = "Get listing of directories", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Results", baseType = "INFOTABLE", aspects={"dataShape:FileSystemDirectory"})
	public InfoTable ListDirectories(
			@BrilabexServiceParameter(name="path", description="Directory path", baseType = "STRING") String path
			) throws Exception
	{
        checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        // Only the path is sent here, and the result is declared with the FileSystemDirectory
        // shape rather than FileSystemFile.
        return callService("ListDirectories", params, BaseTypes.INFOTABLE);
	}
	
	
	@BrilabexServiceDefinition(name = "CreateBinaryFile", description = "Create a new file from binary data", isPrivate = true, aspects = { "isRemote:true" }, category = "FileTransfer")
	public void CreateBinaryFile(
			@BrilabexServiceParameter(name="path", description="File path", baseType = "STRING") String path, 
			@BrilabexServiceParameter(name="data", description="The data to write to the file", baseType = "BLOB") byte[] data,
			@BrilabexServiceParameter(name="overwrite", description="Overwrite the file if it already exists", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean overwrite 
			) throws Exception
	{
        checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        // The bytes travel as a single BLOB value, so the whole file content is held in one
        // request.
        params.put("data", new BlobPrimitive(data));
		// The overwrite flag is wrapped exactly as passed; its default of false is declared only
		// in the annotation, not applied in code.
		params.put("overwrite", new BooleanPrimitive(overwrite));
        // NOTHING is passed as the expected type and the return value of callService is ignored.
        callService("CreateBinaryFile", params, BaseTypes.NOTHING);
	}

	@BrilabexServiceDefinition(name = "ReadFromBinaryFile", description = "Read from a binary file", isPrivate = true, aspects = { "isRemote:true" }, category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "File Read Results", baseType = "INFOTABLE", aspects={"dataShape:ReadFromBinaryFileResult"})
	public InfoTable ReadFromBinaryFile(
			@BrilabexServiceParameter(name="path", description="File path", baseType = "STRING") String path, 
			@BrilabexServiceParameter(name="offset", description="File offset in bytes", baseType = "NUMBER") Double offset, 
			@BrilabexServiceParameter(name="count", description="Number of bytes to read", baseType = "INTEGER") Integer count
			) throws Exception
	{
        checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        // The offset is carried as a NUMBER holding a Double, which can express positions past
        // Integer.MAX_VALUE such as 3000000000, while count stays an INTEGER. For example, offset
        // 3000000000 with count 8192 asks for 8192 bytes starting at that position.
        params.put("offset", new NumberPrimitive(offset));
        params.put("count", new IntegerPrimitive(count));
        return callService("ReadFromBinaryFile", params, BaseTypes.INFOTABLE);
	}

	// The method is synchronized on this instance, as is MoveFile. On one thing, concurrent writes
	// therefore go out one after another and never overlap a move.
	@BrilabexServiceDefinition(name = "WriteToBinaryFile", description = "Write to a binary file", isPrivate = true, category = "FileTransfer")
	public synchronized void WriteToBinaryFile(
			@BrilabexServiceParameter(name="path", description="File path", baseType = "STRING") String path, 
			@BrilabexServiceParameter(name="offset", description="File offset in bytes", baseType = "NUMBER") Double offset, 
			@BrilabexServiceParameter(name="data", description="Initial data", baseType = "BLOB") byte[] data 
			) throws Exception
	{
        checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        params.put("offset", new NumberPrimitive(offset));
        params.put("data", new BlobPrimitive(data));
        // Unlike AppendToBinaryFile, this write names an explicit offset and sends nothing back to
        // the caller.
        callService("WriteToBinaryFile", params, BaseTypes.NOTHING);
	}

	@BrilabexServiceDefinition(name = "AppendToBinaryFile", description = "Append to a binary file", isPrivate = true, aspects = { "isRemote:true" }, category = "FileTransfer")
	public void AppendToBinaryFile(
			@BrilabexServiceParameter(name="path", description="File path", baseType = "STRING") String path,  
			@BrilabexServiceParameter(name="data", description="Initial data", baseType = "BLOB") byte[] data 
			) throws Exception
	{
        checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        params.put("data", new BlobPrimitive(data));
        // No offset is sent; only the path and the data travel to the edge's AppendToBinaryFile
        // service.
        callService("AppendToBinaryFile", params, BaseTypes.NOTHING);
	}
	
	// Shares the instance monitor with WriteToBinaryFile, so a move waits for any write in
	// progress on the same thing.
	@BrilabexServiceDefinition(name = "MoveFile", description = "Move a file", aspects = { "isRemote:true" }, category = "FileSystemServices")
	public synchronized void MoveFile(
			@BrilabexServiceParameter(name="sourcePath", description="Path of file to move", baseType = "STRING") String sourcePath, 
			@BrilabexServiceParameter(name="targetPath", description="Target path", baseType = "STRING") String targetPath,
			@BrilabexServiceParameter(name="overwrite", description="Overwrite existing file", baseType = "BOOLEAN", aspects = {"defaultValue:false"}) Boolean overwrite 
			) throws Exception
	{
        checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("sourcePath", new StringPrimitive(sourcePath));
        params.put("targetPath", new StringPrimitive(targetPath));
        params.put("overwrite", new BooleanPrimitive(overwrite));
        callService("MoveFile", params, BaseTypes.NOTHING);
	}
	
	@BrilabexServiceDefinition(name = "DeleteFile", description = "Delete a file", aspects = { "isRemote:true" }, category = "FileSystemServices")
	public void DeleteFile(
			@BrilabexServiceParameter(name="path", description="File path", baseType = "STRING") String path 
			) throws Exception
	{
        checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("path", new StringPrimitive(path));
        // Only the path is sent; there is no overwrite or recursion flag, and no result is read
        // back.
        callService("DeleteFile", params, BaseTypes.NOTHING);
	}
	
	@BrilabexServiceDefinition(name = "GetDirectoryStructure", description = "Get directory structure", category = "FileTransfer")
	@BrilabexServiceResult(name = "result", description = "The directory structure at the edge", baseType = "INFOTABLE", aspects={"dataShape:FileSystemDirectory"}) 
	public InfoTable GetDirectoryStructure() throws Exception {
	    checkConnection();
        // The service takes no arguments, so null is passed in place of a parameter collection, as
        // GetTransferInfo does.
        return callService("GetDirectoryStructure", null, BaseTypes.INFOTABLE);
	}
	
	@BrilabexServiceDefinition(name="ValidateFileTransfer", description="validate the file transfer based on the validation signature", category="FileTransfer")
	public void ValidateFileTransfer(
			@BrilabexServiceParameter(name="sid", description="File transfer Job ID", baseType="STRING") String sid,
			@BrilabexServiceParameter(name="toUri", description="File destination uri", baseType="STRING") String toUri,
			@BrilabexServiceParameter(name="fromUri", description="File source uri", baseType="STRING", aspects = {"defaultValue:"}) String fromUri,
			@BrilabexServiceParameter(name="md5", description="Checksum signature used for validation", baseType="STRING") String md5
			) throws Exception
	{
	    checkConnection();
        ValueCollection params = new ValueCollection();
        params.put("sid", new StringPrimitive(sid));
        params.put("toUri", new StringPrimitive(toUri));
        // All four values are forwarded as strings, including fromUri, whose empty default lives
        // only in the annotation. Nothing is returned to the caller.
        params.put("fromUri", new StringPrimitive(fromUri));
        params.put("md5", new StringPrimitive(md5));
        callService("ValidateFileTransfer", params, BaseTypes.NOTHING);
	}
	
}
