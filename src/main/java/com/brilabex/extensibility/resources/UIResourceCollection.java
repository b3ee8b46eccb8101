package com.brilabex.extensibility.resources;

import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.extensibility.utils.UIResourceUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.w3c.dom.Element;

/**
 * The script and style files of a package or entity, deployed under Common/extensions and
 * registered in the Composer and Runtime pages.
 */
public class UIResourceCollection extends FileResourceCollection {

	public static final String CollectionName = "UIResources";

	public static UIResourceCollection fromXML(Element e) throws Exception {
		UIResourceCollection collection = new UIResourceCollection();
		collection.setFileResources(FileResourceList.fromXML(e, CollectionName));
		return collection;
	}

	public static UIResourceCollection fromJSON(JSONArray json) throws Exception {
		UIResourceCollection collection = new UIResourceCollection();
		collection.setFileResources(FileResourceList.fromJSON(json));
		return collection;
	}

	/**
	 * Builds the registration of the files of one type for one target. relativePath is the
	 * deployment folder relative to the Common web folder. Scripts are read from their deployed
	 * files and combined into the optimized content; style sheets are linked where they are
	 * deployed, so that the relative URLs inside them keep working.
	 */
	public UIResourceRegistrationContent generateRegistrationContent(FileResourceType type, UIResourceUtilities.UITarget target, String relativePath) throws IOException {
		UIResourceRegistrationContent content = new UIResourceRegistrationContent();
		for (FileResource resource : getFileResources()) {
			if (resource.getType() != type)
				continue;
			// Composer takes only development files and Runtime only runtime files; any other
			// target takes every file of the type.
			if (target == UIResourceUtilities.UITarget.Composer && !resource.isDevelopment())
				continue;
			if (target == UIResourceUtilities.UITarget.Runtime && !resource.isRuntime())
				continue;

			// Types other than JS and CSS add nothing.
			if (type == FileResourceType.JS) {
				// Read from the deployed copy, so deploy must run before registration. Scripts are
				// added in list order.
				File file = new File(ExtensionPackageConstants.getCommonWebLocation() + File.separator + relativePath, resource.getFile());
				content.addOptimizedContent(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
			} else if (type == FileResourceType.CSS) {
				// Example: relativePath "extensions/pkg" and file "ui/a.css" give "../" +
				// DIR_COMMON + "/extensions/pkg/ui/a.css".
				String href = "../" + ExtensionPackageConstants.DIR_COMMON + "/" + relativePath + "/" + resource.getFile();
				content.addExternalContentEntry("\t<link type=\"text/css\" rel=\"stylesheet\" href=\"" + href + "\" />");
			}
		}
		return content;
	}
}
