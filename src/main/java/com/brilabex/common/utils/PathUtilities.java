package com.brilabex.common.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;

import java.io.File;
import java.io.IOException;

/**
 * This class contains functions useful for paths.
 */
public class PathUtilities {
	/**
	 * @param directory Directory to make
	 * @return path Canonical path of the directory
	 * @throws IOException
	 */
    public static String createPath(String directory) throws IOException {
    	boolean dirCreated = false;
    	// The canonical form resolves "." and ".." segments and symbolic links, and it can throw
    	// IOException.
    	String path = PathUtilities.scrub(directory);
    	File f = new File(path);
    
    	if (!f.exists()) {
    		// mkdirs returns false if any level could not be created. An existing path passes the
    		// check even if it is a file.
    		dirCreated = f.mkdirs();
    	} else {
    		// the directory already exists we're ok
    		dirCreated = true;
    	}
    	
    	if (!dirCreated) {
    		throw new IOException("BRILABEX WARNING: could not create directory: " + directory);
    	}
    	
    	return path;
    }

    /**
     * @param pathParts Path parts to concatenate
     * @return path Full path to concatenated path parts 
     * @throws IOException
     */
    public static String concatPaths(Object... pathParts) throws IOException {
        StringBuilder pathBuffer = new StringBuilder();
        
        int total = pathParts.length;
        int last = total -1;
        //loop over passed-in args & concatenate..
        for (int i=0; i < total; i++)  {
            if (i < last) {
                // A separator goes after every part except the last. Parts are converted by string
                // concatenation, so a null part becomes "null".
                pathBuffer.append(pathParts[i] + File.separator);
            }
            else {
                pathBuffer.append(pathParts[i]);
            }
        }
    
        String newPath = PathUtilities.scrub(pathBuffer.toString());
        return newPath;
    }

    /**
     * @param path Path to scrub
     * @return scrubbedPath Scrubbed path 
     * @throws IOException
     */
    public static String scrub(String path) throws IOException {
    	File f = new File(path);
    	String scrubbedPath = f.getCanonicalPath();
    	return scrubbedPath; 
    }

    /**
     * @param path Path to validate
     * @throws Exception
     */
	public static void validatePath(String path) throws Exception {
		if(StringUtilities.isNullOrEmpty(path)){
			throw new InvalidRequestException("No Path Was Specified", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// Any "..", even inside a name such as "a..b", is rejected.
		if (path.indexOf("..")>=0) {
			throw new InvalidRequestException("No Relative Paths Are permitted", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	public static String concatPaths(String path1, String path2) {
		StringBuilder sbPath = new StringBuilder(path1);
		// Exactly one "/" is added when neither side has one. If both sides have one, the double
		// slash is kept. For example, ("a", "b") becomes "a/b".
		if(!(path1.endsWith("/") || path2.startsWith("/")))
			sbPath.append("/");
		sbPath.append(path2);
		return sbPath.toString();
	}
}
