/*
 * Holds the file entries of one resource collection, in order. It reads them from the FileResource
 * children of an XML element or from a JSON array, and writes them back as a JSON array.
 */
package com.brilabex.extensibility.resources;

import java.util.ArrayList;

import org.json.JSONArray;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileResourceList extends ArrayList<FileResource> {

	/**
	 * Reads the FileResource children of a collection element, for example the JarResources
	 * element.
	 */
	public static FileResourceList fromXML(Element element, String collectionName) throws Exception {
		FileResourceList list = new FileResourceList();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Only direct child elements named FileResource are read; text nodes, other elements
			// and deeper descendants are skipped.
			if (child instanceof Element && "FileResource".equals(child.getNodeName())) {
				try {
					list.add(FileResource.fromXML((Element) child));
				} catch (Exception eParse) {
					// The error names the collection, for example "Invalid FileResource in
					// JarResources: ...", and keeps the parse error as its cause.
					throw new Exception("Invalid FileResource in " + collectionName + ": " + eParse.getMessage(), eParse);
				}
			}
		}
		return list;
	}

	/**
	 * A null array, as optJSONArray gives for a missing key, makes an empty list.
	 */
	public static FileResourceList fromJSON(JSONArray json) throws Exception {
		FileResourceList list = new FileResourceList();
		if (json != null) {
			for (int i = 0; i < json.length(); i++) {
				// Each entry must be a JSON object, or getJSONObject throws; here the error is not
				// wrapped with the collection name.
				list.add(FileResource.fromJSON(json.getJSONObject(i)));
			}
		}
		return list;
	}

	public JSONArray toJSON() throws Exception {
		JSONArray json = new JSONArray();
		for (FileResource resource : this) {
			// Entries are written in list order, so the same order is restored when the array is
			// read back.
			json.put(resource.toJSON());
		}
		return json;
	}
}
