/*
 * Receives multipart POSTs that name a file repository and a target folder and stores each
 * uploaded file in that repository. Form fields and files are read in the order they arrive using
 * the streaming upload iterator, so the repository field must come before any file part, and the
 * path field before the files it applies to. Each file is authorized against the repository's
 * CreateFolder service, checked to resolve inside the repository root, and then copied in
 * 1024-byte chunks. Errors are written back as text with an HTTP status, and the thread-local
 * context is cleared after every request.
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

public class FileRepositoryUploader extends HttpServlet
{
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(FileRepositoryUploader.class);
	
	public static final String SERVLET_NAME = "FileRepositoryUploader";
    public static final int STREAM_CHUNK_SIZE = 1024;

    /**
     * Matched by substring, so any field name containing this text, such as "upload-repository-1",
     * selects the repository.
     */
    public static final String QUERY_PARAM_REPO_NAME = "upload-repository-";
    /**
     * Also matched by substring; if several path fields arrive, the most recent one applies to the
     * files that follow it.
     */
    public static final String QUERY_PARAM_PATH = "upload-path-";
    
	@Override
	public String getServletName()
	{
		return SERVLET_NAME;
	}
	
	/**
	 * Standard servlet method for handling POST requests.
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
    	
		PrintWriter sw = response.getWriter();
        // Don't cache
		request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Expires", "0");
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");

        try 
        {	    	
        	FileRepositoryThing fileRepository = null;

			//get path
			String path = "";
		    String fileName = null;
        	
        	// No factory is given, so the streaming iterator below reads items straight from the
        	// request body instead of buffering them.
        	ServletFileUpload upload = new ServletFileUpload();
        	
        	boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            if( !isMultipart ) {
                throw new InvalidRequestException("Invalid format: BrilaBex TXP files must be uploaded as multi-part files", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }

    		// Items are read in order; a later item can only be reached after the current one is
    		// handled.
    		FileItemIterator iter = upload.getItemIterator(request); 
   		
            while (iter.hasNext()) {
            	
            	FileItemStream item = iter.next();
            	String name = item.getFieldName();
            	InputStream inStream = item.openStream();
            	if(item.isFormField()){
            		
            		String value = Streams.asString(inStream);
            		
            		if(name.indexOf(QUERY_PARAM_REPO_NAME) >= 0) {
            			
            			// Each repository field replaces the repository used for the files that
            			// follow it.
            			fileRepository = (FileRepositoryThing)ThingUtilities.findThing(value);
            			if (fileRepository == null) {
            				throw new InvalidRequestException("File Repository [" + value + "] does not exist", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            			}

            			// Authorization is checked as soon as a repository is named, so an
            			// unauthorized caller is rejected before any file data is read.
            			fileRepository.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "CreateFolder",
            							ThreadLocalContext.getSecurityContext(), false);
            			
            			continue;
            		}
            		
            		if(name.indexOf(QUERY_PARAM_PATH) >= 0) {            			            			            			
            			path = value;
            			continue;
            		}            
            		

            	} else {
        		    // Only the base name of the client's file name is kept, e.g. "C:\\tmp\\a.txt"
        		    // becomes "a.txt".
        		    fileName = FilenameUtils.getName(item.getName());        		    
            		byte[] streamBytes = new byte[STREAM_CHUNK_SIZE];
            		
                	// A file part that arrives before any repository field is rejected, because
                	// there is nowhere to store it.
                	if (fileRepository == null) {
                		throw new InvalidRequestException("No File Repository was specified.",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                	} 
                	
                	// Checked again for each file, since the repository in effect may have changed
                	// since it was named.
                	fileRepository.checkRunTimeAuthorization(PermissionTypes.ServiceInvoke, "CreateFolder",
    									ThreadLocalContext.getSecurityContext(), false);
                    
                    if (StringUtilities.isNullOrEmpty(fileName) || inStream == null) {
                    	throw new InvalidRequestException("No File was specified.",RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            		}
            		
            		int bytesRead = 0;
            		
            		// Example: path "docs" and file "a.txt" give "docs" + separator + "a.txt". If
            		// no path field came first, path is empty and filePath begins with the
            		// separator.
            		String filePath = path + File.separator + fileName;
            		// Rejects any target that resolves outside the root, such as a path of
            		// "../other".
            		if (!isWithinRepository(fileRepository.getRootPath(), filePath)) {
            			throw new InvalidRequestException("Path [" + filePath + "] is outside of the File Repository", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            		}
            		
            		FileOutputStream outStream = fileRepository.openFileForWrite(filePath, FileRepositoryThing.FileMode.WRITE);
            		try {
            			// Reads up to 1024 bytes at a time; the loop ends when read returns -1 at
            			// end of stream.
            			while ((bytesRead = inStream.read(streamBytes, 0 , STREAM_CHUNK_SIZE)) > 0) {
            				outStream.write(streamBytes, 0, bytesRead);
            			}
            		} finally {
            			// The stream is closed through the repository in a finally block, so it is
            			// released even if copying fails part way.
            			fileRepository.closeOutputStream(outStream);
            		}
            	}
            }
        }
        catch (InvalidRequestException ire)
        {
            try
            {
                LogUtilities.logExceptionDetails(FileRepositoryUploader.class, ire, "Invalid Request Exception: ");
                response.setStatus(ire.getStatusCode().httpCode());

                // Now, send it back
                sw.write(ire.getMessage());
            }
            catch (Exception ioe)
            {
                _logger.error("Error sending response: {}", ioe.toString());
            }
            
            return;
        }
        catch (Exception e)
        {
            try
            {
                LogUtilities.logExceptionDetails(FileRepositoryUploader.class, e, "Internal Error: ");
                // Failures other than InvalidRequestException, such as I/O or authorization
                // errors, are reported as Not Acceptable with their message as the body.
                response.setStatus(RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE.httpCode());

                // Now, send it back
                sw.write(e.getMessage());
            }
            catch (Exception ioe)
            {
                _logger.error("Error sending response: {}", ioe.toString());
            }
   
            return;
        }
        finally
        {
            ThreadLocalContext.cleanupContext();
            
            if( sw != null ) {
                sw.flush();
                sw.close();
            }
        }
	}

	/**
	 * Both paths are made canonical, which resolves "." and ".." segments, before comparing.
	 * Path.startsWith compares whole name elements, so with root /data/repo, "../x" resolves to
	 * /data/x and returns false. A sibling such as /data/repo2 is also refused.
	 */
	private static boolean isWithinRepository(String rootPath, String relativePath) throws IOException
	{
		File rootFile = new File(rootPath).getCanonicalFile();
		File targetFile = new File(rootFile, relativePath).getCanonicalFile();
		return targetFile.toPath().startsWith(rootFile.toPath());
	}
}
