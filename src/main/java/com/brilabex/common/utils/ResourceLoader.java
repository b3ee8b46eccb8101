package com.brilabex.common.utils;

import java.io.InputStream;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Utility class for working with resources.
 * Resources can be loaded as Strings, XML, JSON and InputStream. Resources
 * should, if possible, be loaded using the stream based API.
 * Streams can be converted to byte buffers and String as needed using the
 * {@link StreamUtilities} class.
 */
public class ResourceLoader {

    /**
     * Returns a stream for the given resource
     * @param source The final class of your code that is making the call on the jar (this.class)
     * @param path The path to the resource to be loaded (i.e. /filePath/file.xml)
     * @return The stream for the resource
     */
    public static InputStream loadResourceAsStream(Object source, String path) throws Exception {
        try {
            // The path resolves against the runtime class of source, and a leading "/" means the
            // classpath root. A missing resource yields null here rather than an exception.
            InputStream is = source.getClass().getResourceAsStream(path);
            return is;
        }
        catch (Exception eGet) {
            // The cause is dropped; only the path appears in the message.
            throw new Exception("Unable to load resource [" + path + "]");
        }
    }

    /**
     * Loads the given resource into a String and returns it
     * @param source The final class of your code that is making the call on the jar (this.class)
     * @param path The path to the resource to be loaded (i.e. /filePath/file.xml)
     * @return The entire contents of the resource converted to a String
     */
    public static String loadResourceAsString(Object source, String path) throws Exception {
    	try {
    		InputStream is = source.getClass().getResourceAsStream(path);
    		// A missing resource gives a null stream, and reading it fails into the catch below.
    		// The stream is not closed here.
    		return StreamUtilities.readStreamToString(is);
    	}
    	catch (Exception eGet) {
    		throw new Exception("Unable to load resource [" + path + "]");
    	}
    }
    
    /**
     * Returns a JSONObject for the given resource
     * @param source The final class of your code that is making the call on the jar (this.class)
     * @param path The path to the resource to be loaded (i.e. /filePath/file.json)
     * @return The JSONObject for the resource
     */
    public static JSONObject loadResourceAsJSON(Object source, String path) throws Exception {
    	try {
    		InputStream is = source.getClass().getResourceAsStream(path);
    		return JSONUtilities.readJSON(StreamUtilities.readStreamToString(is));
    	}
    	catch (Exception eGet) {
    		throw new Exception("Unable to load resource [" + path + "]");
    	}
    }
    
    /**
     * Returns a loaded DOM document
     * @param source The final class of your code that is making the call on the jar (this.class)
     * @param path The path to the resource to be loaded (i.e. /filePath/file.xml)
     * @return A document instance of the XML of the resource
     */
    public static Document loadResourceAsXML(Object source, String path) throws Exception {
    	// There is no wrapping here, so exceptions from loading or parsing reach the caller
    	// unchanged.
    	return XMLUtilities.getDocument(loadResourceAsStream(source, path));
    }
}
