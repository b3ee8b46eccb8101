/*
 * Accepts multipart uploads of extension package archives from administrators and installs the
 * packages inside them. Each uploaded file is written into its own temporary directory under the
 * extension package root, unpacked there, and each extracted package is installed in its own
 * transaction. Install failures are collected rather than stopping the loop, and after the
 * temporary directory is deleted they are thrown as one combined message. The response body is
 * "OK" on success, or the error message with an HTTP status. Logging for this class is raised to
 * INFO for the duration of the request and set back to WARN afterwards.
 */
package com.brilabex.webservices;

import ch.qos.logback.classic.Level;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.extensibility.utils.ExtensionPackageUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.persistence.ITransactionState;
import com.brilabex.persistence.TransactionFactory;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

public class ExtensionPackageUploader extends HttpServlet
{
    /**
     * Shared by all requests; used only to report failures that occur while writing an error
     * response.
     */
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ExtensionPackageUploader.class);    
    public static final String SERVLET_NAME = "Extensions";
   
    /**
     * The maximum size a file upload can be and still remain in memory
     */
    public static final int MAX_INMEMORY_SIZE = 10*1024*1024;
    

    @Override
    public String getServletName()
    {
    	return SERVLET_NAME;
    }
    
    /**
     * Handles every HTTP method the same way, since it overrides service rather than a single
     * doXxx method.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The writer is taken before the try so that the error handlers and the finally block can
        // write to and close the same writer.
        PrintWriter sw = response.getWriter();

        // Don't cache
        request.setCharacterEncoding("UTF-8");
        // The no-cache headers are set up front, so they apply to success and error responses
        // alike.
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Expires", "0");
        response.setHeader("Cache-Control", "no-store, no-cache");
        response.addHeader("Cache-Control", "post-check=0, pre-check=0");
        response.setHeader("Pragma", "no-cache");

        try
        {
            // Must run before any work that should be logged at INFO; disableLogging in the
            // finally block restores WARN even when the request fails.
            enableLogging();
            
            // Make sure the caller is an admin account
            SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
            // The admin check runs before the request body is parsed, so non-admin callers are
            // rejected without any file being written to disk.
            if( !securityContext.isAdministrativeAccount() ) 
            {
                throw new InvalidRequestException("Extensions can only be uploaded by Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
            }
            
            // Only multipart requests carry file items, so anything else is rejected as a bad
            // request.
            boolean isMultipart = ServletFileUpload.isMultipartContent(request);
            if( !isMultipart ) 
            {
                throw new InvalidRequestException("Invalid format: BrilaBex TXP files must be uploaded as multi-part files", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
                    
            DiskFileItemFactory factory = new DiskFileItemFactory();            
            String uploadRootLocation = ExtensionPackageConstants.getExtensionPackageRootLocation();
            File uploadRootDirectory = new File(uploadRootLocation);
            // Items up to 10*1024*1024 = 10,485,760 bytes stay in memory; larger ones are buffered
            // to temporary files under the extension root directory.
            factory.setSizeThreshold(MAX_INMEMORY_SIZE);
            factory.setRepository(uploadRootDirectory);
            ServletFileUpload upload = new ServletFileUpload(factory);

            // Created once per request and shared by all file items, so failures from earlier
            // files are still held when a later file finishes.
            Map<String, Exception> installExceptions = new HashMap<>();
            
            // Get the files and process the upload
            @SuppressWarnings("unchecked")
            List<FileItem> items = (List<FileItem>)upload.parseRequest(request);
            Iterator<FileItem> iter = items.iterator();
            while (iter.hasNext()) 
            {
                FileItem item = iter.next();

                // Plain form fields are skipped; only file parts are treated as package archives.
                if( !item.isFormField() ) 
                {
                    String filePath = item.getName();
                    // Strips any client-side directory from the submitted name, e.g.
                    // "C:\\dir\\pkg.zip" becomes "pkg.zip", so the file lands directly in the temp
                    // directory.
                    String fileName = FilenameUtils.getName(filePath);
                    String packageName = ExtensionPackageUtilities.getPackageNameFromZip(fileName);
                    File tempUploadLocation = null;
                    
                    try
                    {
                        // Upload into a temporary directory of its own, separate from the directory the
                        //  package gets installed to.
                        String tempUploadDirectoryName = ExtensionPackageUtilities.generatePackageUploadDirectoryName(packageName);
                        // The temp directory is separate from the install directory, so deleting
                        // it in the finally block does not remove installed content.
                        tempUploadLocation = new File(uploadRootDirectory, tempUploadDirectoryName);
                        tempUploadLocation.mkdirs();
                    
                        File tempUploadFile = new File(tempUploadLocation, fileName);
                        // Writes the whole upload to disk, because the extraction step reads from
                        // a file.
                        item.write(tempUploadFile);
                    
                        File extractTo = new File(tempUploadLocation, packageName);
                        // Returns one entry per extracted package, mapping the package name to the
                        // directory it was unpacked into.
                        Map<String, File> extractedPackages = ExtensionPackageUtilities.extractPackageZipFiles(tempUploadFile, extractTo);

                        // go through each package and kick of a new transaction for installation
                        // we do this per package so that we get as many installed as possible before throwing back exceptions
                        for(Map.Entry<String, File> extractedPackage : extractedPackages.entrySet())
                        {
                            String name = extractedPackage.getKey();
                            File installFrom = extractedPackage.getValue();
                            // Each package installs into a directory named after the package,
                            // directly under the extension root.
                            File installTo = new File(uploadRootDirectory, name);
                            
                            // A new transaction per package keeps one package's failure from
                            // affecting the others that install in the same upload.
                            ITransactionState transaction = TransactionFactory.createTransactionState();
                            try
                            {
                                transaction.start();
                                // this should result in either success or encapsulate appropriate failure criteria
                                ExtensionPackageUtilities.installExtensionPackage(name, installFrom, installTo);
                                // Marked only when installExtensionPackage returns normally;
                                // commit in the finally block runs in either case.
                                transaction.success();
                            }
                            catch (Exception x)
                            {
                                // The exception is recorded under the package name and the loop
                                // carries on with the next package.
                                installExceptions.put(name, x);
                            }
                            finally
                            {
                                transaction.commit();
                            }
                        }                   
                    }
                    finally
                    {
                        // double purpose here, general cleanup of the temporary uploaded extension location
                        if(tempUploadLocation != null && tempUploadLocation.exists())
                        {
                            // Runs whether extraction and installation succeeded or threw, so the
                            // uploaded archive and its extracted copy never outlive the request.
                            FileUtils.deleteDirectory(tempUploadLocation);
                        }
                        
                        // Checked after each file item, so the first file with a failed install
                        // stops processing before any later file items.
                        if(installExceptions.size() > 0)
                        {
                            StringBuilder exceptionMessage = new StringBuilder();
                            for (Map.Entry<String, Exception> entry : installExceptions.entrySet())
                            {
                                String name = entry.getKey();
                                Exception x = entry.getValue();
                                // Example message: "[package: A, error: msg]" for each failed
                                // package, concatenated with no separator.
                                exceptionMessage.append(String.format("[package: %s, error: %s]", name, x.getMessage()));
                            }
                                                       
                            // A plain Exception falls through to the general handler below and
                            // produces a 406 Not Acceptable status with this text as the body.
                            throw new Exception(exceptionMessage.toString());
                        }
                    }
                }
            }   
            
            // Report success
            sw.println("OK");
        }
        catch (InvalidRequestException ire)
        {
            try
            {
                LogUtilities.logExceptionDetails(ExtensionPackageUploader.class, ire, "Invalid Request Exception: ");
                // The status comes from the exception itself, e.g. unauthorized for non-admin
                // callers or bad request for non-multipart bodies.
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
                LogUtilities.logExceptionDetails(ExtensionPackageUploader.class, e, "Internal Error: ");
                // Any other failure, including collected install errors, is reported as Not
                // Acceptable.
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
            // Cleanup runs after both normal completion and the early returns in the catch blocks,
            // so the thread-local context never leaks to the next request on this thread.
            disableLogging();
            ThreadLocalContext.cleanupContext();            
            
            if( sw != null ) {
                sw.flush();
                sw.close();
            }
        }        
    }   
    
    private void enableLogging()
    {
        // Raises the logger named after this class to INFO.
        LogUtilities.setLoggerLevel(this.getClass().getName(), Level.INFO);
    }
    
    private void disableLogging()
    {
        // Sets the logger named after this class back to WARN.
        LogUtilities.setLoggerLevel(this.getClass().getName(), Level.WARN);
    }
}
