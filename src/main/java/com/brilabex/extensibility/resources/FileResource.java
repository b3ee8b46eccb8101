/*
 * Holds one file entry of an extension package and converts it to and from XML elements and JSON
 * objects. The JSON written by toJSON holds every field, so fromJSON reads back the same values.
 * Missing flags default to true in both readers.
 */
package com.brilabex.extensibility.resources;

import com.brilabex.common.utils.JSONUtilities;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * One file of an extension package: a jar, a script or style sheet, or a web application. The
 * development and runtime flags say whether a UI file is registered for Composer, for Runtime, or
 * for both.
 */
public class FileResource {
	/**
	 * Defaults for a resource built with no input: a jar with empty file and description,
	 * registered for both targets.
	 */
	private FileResourceType _type = FileResourceType.JAR;
	private String _file = "";
	private String _description = "";
	private boolean _isDevelopment = true;
	private boolean _isRuntime = true;

	public FileResourceType getType() {
		return _type;
	}

	public void setType(FileResourceType value) {
		_type = value;
	}

	public String getFile() {
		return _file;
	}

	public void setFile(String value) {
		_file = value;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String value) {
		_description = value;
	}

	public boolean isDevelopment() {
		return _isDevelopment;
	}

	public void setDevelopment(boolean value) {
		_isDevelopment = value;
	}

	public boolean isRuntime() {
		return _isRuntime;
	}

	public void setRuntime(boolean value) {
		_isRuntime = value;
	}

	public static FileResource fromXML(Element element) {
		FileResource resource = new FileResource();
		// The type must match a constant name exactly, case included. "jar" or a missing attribute
		// (read as "") makes valueOf throw IllegalArgumentException.
		resource.setType(FileResourceType.valueOf(element.getAttribute("type")));
		// A missing file or description attribute is read by DOM as an empty string, not null.
		resource.setFile(element.getAttribute("file"));
		resource.setDescription(element.getAttribute("description"));
		// A missing flag keeps its default of true.
		if (element.hasAttribute("isDevelopment"))
			resource.setDevelopment(Boolean.parseBoolean(element.getAttribute("isDevelopment")));
		if (element.hasAttribute("isRuntime"))
			resource.setRuntime(Boolean.parseBoolean(element.getAttribute("isRuntime")));
		return resource;
	}

	public static FileResource fromJSON(JSONObject json) throws Exception {
		FileResource resource = new FileResource();
		// Type and file are required here, and getString throws if either is missing, while
		// description falls back to "".
		resource.setType(FileResourceType.valueOf(json.getString("type")));
		resource.setFile(json.getString("file"));
		resource.setDescription(json.optString("description", ""));
		resource.setDevelopment(json.optBoolean("isDevelopment", true));
		resource.setRuntime(json.optBoolean("isRuntime", true));
		return resource;
	}

	public JSONObject toJSON() throws Exception {
		JSONObject json = JSONUtilities.createJSON();
		// Writing name() keeps the type readable by valueOf in fromJSON.
		json.put("type", getType().name());
		json.put("file", getFile());
		json.put("description", getDescription());
		json.put("isDevelopment", isDevelopment());
		json.put("isRuntime", isRuntime());
		return json;
	}
}
