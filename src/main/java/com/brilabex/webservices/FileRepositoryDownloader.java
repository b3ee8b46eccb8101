/*
 * Streams one file from a named file repository back to the caller as an attachment. It checks
 * that the caller may invoke the repository's file-listing service, rejects relative paths, and
 * picks a content type from the servlet container's MIME mapping. Failures set only an HTTP
 * status, with no body, and the thread-local context is cleaned up after every request.
 */
package com.brilabex.webservices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.things.repository.FileRepositoryThing;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;

public class FileRepositoryDownloader extends HttpServlet 
{	
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(FileRepositoryDownloader.class);
	
    public static final String SERVLET_NAME = "FileRepositoryDownloader";
    /**
     * The file is copied to the response in chunks of this many bytes.
     */
    public static final int STREAM_CHUNK_SIZE = 1024;

    public static final String QUERY_PARAM_REPO_NAME = "download-repository";
    public static final String QUERY_PARAM_PATH = "download-path";

	@Override
	public String getServletName()
	{
		return SERVLET_NAME;
	}
	
	/**
	 * Standard servlet method for handling GET requests.
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		try {
			FileRepositoryThing fileRepository = null;
		    
			String fileRepositoryName = request.getParameter(QUERY_PARAM_REPO_NAME);
			// The lookup is by name; a name that resolves to no thing is reported as a bad
			// request.
			fileRepository = (FileRepositoryThing)ThingUtilities.findThing(fileRepositoryName);
			if (fileRepository == null) {
				throw new InvalidRequestException("File Repository [" + fileRepositoryName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
			}

			// Authorization is checked against the repository's GetFileListing service, so a
			// caller allowed to list files may also download them.
			fileRepository.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "GetFileListing",
							ThreadLocalContext.getSecurityContext(), false);
			
			//get path
			String path = request.getParameter(QUERY_PARAM_PATH);
						
			//ensure there's no anykind of relative path and construct a file object correctly
			if (path.indexOf("..") >= 0){
				// The check is a plain substring match: "a/../b" is rejected, and so is a name
				// such as "file..txt". A plain Exception maps to Not Acceptable, not Bad Request.
				throw new Exception("No Relative Paths Are permitted");	
			} 
			
			File rootFile = new File(fileRepository.getRootPath());
			File repoFile = new File(rootFile, path);
			
		    ServletOutputStream outStream = response.getOutputStream();
		    ServletContext servletContext = this.getServletConfig().getServletContext();	    
		    
		    //attempt to set the correct mime type of the file
		    String fileName = repoFile.getName();

		    // Unknown extensions fall back to application/octet-stream, so the browser treats the
		    // file as a binary download.
		    String mimeType = servletContext.getMimeType(fileName);
		    if(StringUtilities.isNullOrEmpty(mimeType)){
		    	mimeType = "application/octet-stream";
		    }

		    response.setContentType(mimeType);
		    // The length is cast to int, so the header is only accurate for files under
		    // 2,147,483,648 bytes.
		    response.setContentLength((int)repoFile.length());
		    // The file name is checked before it is placed inside the quoted Content-Disposition
		    // value.
		    RESTAPIConstants.checkResponseString(fileName);
		    response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		    
		    //write file to response
		    
		    byte[] buffer = new byte[STREAM_CHUNK_SIZE];
		    int length = 0;
		    DataInputStream inStream = new DataInputStream(new FileInputStream(repoFile));
		    try {
		    	// Copies up to 1024 bytes per read until read returns -1 at end of file.
		    	while ((inStream != null) && (length = inStream.read(buffer)) != -1) {
		    		outStream.write(buffer, 0, length);
		    	}
		    } finally {
		    	// Closed in a finally block, so the file handle is released even if writing to the
		    	// client fails.
		    	inStream.close();
		    }
		    outStream.flush();
		    outStream.close();


		}
		catch (InvalidRequestException ire)
		{
			try
			{
			    LogUtilities.logExceptionDetails(FileRepositoryDownloader.class, ire, "Invalid Request Exception: ");
			    // Only a status is sent; no message body is written for errors.
			    response.setStatus(ire.getStatusCode().httpCode());
			    return;
			}
			catch (Exception ioe)
			{
	            _logger.error("Error sending response: {}", ioe.toString());
			}
		} 
		catch (Exception e) 
		{
		    try
		    {
		        LogUtilities.logExceptionDetails(FileRepositoryDownloader.class, e, "Internal Error: ");
		        // A missing file surfaces here as an I/O exception and is reported as Not
		        // Acceptable.
		        response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode());
		        
			    return;

		    }
		    catch (Exception ioe)
		    {
                _logger.error("Error sending response: {}", ioe.toString());

		    }
		}
		finally
		{
            ThreadLocalContext.cleanupContext();
		}
	}
}
