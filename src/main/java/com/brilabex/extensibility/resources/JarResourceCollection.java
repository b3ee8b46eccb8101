package com.brilabex.extensibility.resources;

import org.json.JSONArray;
import org.w3c.dom.Element;

/**
 * The jar files of a package or entity, deployed to the web application's extension library folder.
 */
public class JarResourceCollection extends FileResourceCollection {

	/**
	 * Used in parse errors to name the list that holds a bad FileResource.
	 */
	public static final String CollectionName = "JarResources";

	public static JarResourceCollection fromXML(Element e) throws Exception {
		JarResourceCollection collection = new JarResourceCollection();
		collection.setFileResources(FileResourceList.fromXML(e, CollectionName));
		return collection;
	}

	public static JarResourceCollection fromJSON(JSONArray json) throws Exception {
		JarResourceCollection collection = new JarResourceCollection();
		// A null array gives an empty collection.
		collection.setFileResources(FileResourceList.fromJSON(json));
		return collection;
	}
}
