package com.brilabex.extensibility.resources;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

/**
 * A list of file resources that can be copied from where a package was extracted to where the
 * server uses them, and removed from there again.
 */
public abstract class FileResourceCollection {
	private FileResourceList _fileResources = new FileResourceList();

	public FileResourceList getFileResources() {
		return _fileResources;
	}

	public void setFileResources(FileResourceList value) {
		_fileResources = value;
	}

	public JSONArray toJSON() throws Exception {
		return getFileResources().toJSON();
	}

	/**
	 * Copies each file from the folder "from" to the same relative path under "to".
	 */
	public void deploy(String from, String to) throws IOException {
		// Stops at the first failed copy; files copied before it stay in place.
		for (FileResource resource : getFileResources()) {
			// copyFile creates missing parent folders of the target and overwrites an existing
			// file.
			FileUtils.copyFile(new File(from, resource.getFile()), new File(to, resource.getFile()));
		}
	}

	/**
	 * Deletes each file from the folder it was deployed to. A file already gone is skipped.
	 */
	public void undeploy(String from) throws IOException {
		for (FileResource resource : getFileResources()) {
			File file = new File(from, resource.getFile());
			if (file.exists()) {
				// forceDelete also removes a folder together with its contents.
				FileUtils.forceDelete(file);
			}
		}
	}
}
