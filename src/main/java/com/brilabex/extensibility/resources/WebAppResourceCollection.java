package com.brilabex.extensibility.resources;

import com.brilabex.logging.LogUtilities;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.w3c.dom.Element;

/**
 * This is a collection of WebApp FileResources, It allows operations of deploying to a server
 * or undeploying from a server. It is expected that these file resources are in the format
 * of WAR archives. No explicit check is done to ensure this is true.
 */
public class WebAppResourceCollection extends FileResourceCollection {

    /**
     * Also passed to FileResourceList.fromXML when reading the element.
     */
    public static final String CollectionName = "WebAppResources";
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(UIResourceCollection.class);

    /**
     * Creates a new WebAppResourceCollection from an element.
     *
     * @param e xml element defining the web application
     * @return The Web Applications for the element
     */
    public static WebAppResourceCollection fromXML(Element e) throws Exception {

        WebAppResourceCollection collection = new WebAppResourceCollection();

        collection.setFileResources(
            FileResourceList.fromXML(e, CollectionName)
        );

        return collection;

    }

    /**
     * Converts a JSONArray into a resource list.
     * @param json json array
     * @return The Web Applications for the JSON
     * @throws Exception if anything goes wrong
     */
    public static WebAppResourceCollection fromJSON(JSONArray json) throws Exception {

        WebAppResourceCollection collection = new WebAppResourceCollection();

        collection.setFileResources(
            FileResourceList.fromJSON(json)
        );

        return collection;

    }

    /**
     * Converts this object to a JSON array of json objects.
     * @return json array
     * @throws Exception if anything goes wrong
     */
    public JSONArray toJSON() throws Exception {
        return this.getFileResources().toJSON();
    }

    /**
     * Deploys all web applications from a source to a destination.
     *
     * @param from source path
     * @param to destination path
     * @throws IOException if copy or deployment fails
     */
    @Override
    public void deploy(String from, String to) throws IOException {

        File fromLocation = new File(from);
        File toLocation = new File(to);
        for(FileResource fr : this.getFileResources()) {
            String webappName = fr.getFile();

            if (_logger.isDebugEnabled()) {
                _logger.debug("Deploying webapp resource [{}] [from: {}, to: {}]",
                    webappName, from, to);
            }

            // Each name is checked against both the source and the destination roots. Any
            // IOException, including a rejected name, ends the loop, so later resources are not
            // deployed.
            File file = resolveWithin(fromLocation, webappName);

            if (file.isDirectory()) {

                // assume directory is .war directory structure
                File toDir = resolveWithin(toLocation, webappName);
                FileUtils.copyDirectory(file, toDir);

            } else {

                // assume its a war file
                File toFile = resolveWithin(toLocation, webappName);
                FileUtils.copyFile(file, toFile);

            }

        }

    }

    /**
     * Removes web applications from deployment.
     *
     * @param from source path
     * @throws IOException if deletion fails
     */
    @Override
    public void undeploy(String from) throws IOException {

        File fromLocation = new File(from);
        for(FileResource fr : this.getFileResources()) {
            String webappName = fr.getFile();

            if (_logger.isDebugEnabled()) {
                _logger.debug("Undeploying webapp resource [{}] [from: {}]",
                    webappName, from);
            }

            // Every failure for one resource, including a name rejected by resolveWithin, is only
            // logged, so the remaining resources are still processed.
            try {
                File file = resolveWithin(fromLocation, webappName);
                if (file.exists()) {
                    if(file.isDirectory()) {
                        FileUtils.deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                } else {
                    // A resource that is already gone is not treated as an error.
                    _logger.warn(webappName + " no longer exists for undeploy. Continuing with extension removal.");
                }
            }catch(IOException x) {
                _logger.error("Unable to remove WebApp FileResource [resource: {}].  Resource will be removed/re-deployed when server is restarted",webappName);
            } catch (Exception err) {
                _logger.error("Unable to remove WebApp FileResource [resource: {}].  Resource will be removed/re-deployed when server is restarted",webappName);
            }

        }


    }

    /**
     * Resolves name under base and rejects it unless its canonical path lies strictly inside base.
     * Canonical paths resolve ".." segments and symbolic links before the check.
     */
    private static File resolveWithin(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/srv/apps2" from passing as inside
        // "/srv/apps". It also makes a name that resolves to base itself, such as ".", fail.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException(String.format("Web application resource [%s] resolves outside of [%s]", name, basePath));
        }
        return file;
    }


}
