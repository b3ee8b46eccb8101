/*
 * Creates one FileRepository thing for all tests and drives its file services over REST as the
 * administrator. Helpers assert a 200 reply and turn result rows into a space-separated list of
 * names. The tests save, load, list, rename, move, zip, extract and delete files, and also upload
 * and download through the two servlets. Paths that climb above the repository root must be
 * refused. Each test works in its own folders of the shared repository.
 */
package com.brilabex.things.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FileRepositoryThingTest {
	static final String REPO = "FileRepositoryThingTest_Repo";

	/**
	 * Runs once, so every test works in the same repository.
	 */
	@BeforeAll
	static void createRepository() throws Exception {
		WebAppServer.start();
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + REPO + "\",\"thingTemplate\":\"FileRepository\"}").statusCode());
	}

	static HttpResponse<String> call(String service, String json) throws Exception {
		return WebAppServer.admin("POST", "/Things/" + REPO + "/Services/" + service, json);
	}

	/**
	 * Fails with the reply body as message unless the status is 200, and returns null for an empty
	 * body.
	 */
	static JSONObject ok(String service, String json) throws Exception {
		HttpResponse<String> response = call(service, json);
		assertEquals(200, response.statusCode(), response.body());
		return response.body().isEmpty() ? null : new JSONObject(response.body());
	}

	/**
	 * Each name is followed by one space, e.g. "b.json c.txt ", so contains("c.txt ") does not
	 * also match longer names.
	 */
	static String names(String service, String json) throws Exception {
		JSONArray rows = ok(service, json).getJSONArray("rows");
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < rows.length(); i++)
			names.append(rows.getJSONObject(i).getString("name")).append(' ');
		return names.toString();
	}

	@Test
	void filesAreSavedLoadedListedRenamedZippedAndDeleted() throws Exception {
		ok("SaveText", "{\"path\":\"/docs/a.txt\",\"content\":\"hello repo\"}");
		assertEquals("hello repo", ok("LoadText", "{\"path\":\"/docs/a.txt\"}").getJSONArray("rows").getJSONObject(0).getString("Content"));
		ok("SaveJSON", "{\"path\":\"/docs/b.json\",\"content\":{\"k\":1}}");
		assertEquals(1, ok("LoadJSON", "{\"path\":\"/docs/b.json\"}").getInt("k"));
		ok("CreateFolder", "{\"path\":\"/empty\"}");
		assertTrue(names("ListDirectories", "{\"path\":\"/\"}").contains("empty "));
		ok("RenameFile", "{\"path\":\"/docs/a.txt\",\"name\":\"c.txt\"}");
		String listed = names("ListFiles", "{\"path\":\"/docs\"}");
		// "b.json " is 7 characters and "c.txt " is 6, so a length of 13 means only those two
		// files remain after the rename.
		assertTrue(listed.length() == 13 && listed.contains("b.json ") && listed.contains("c.txt "), listed);
		// The name mask *.txt keeps c.txt and leaves out b.json.
		assertEquals("c.txt ", names("GetFileListing", "{\"path\":\"/docs\",\"nameMask\":\"*.txt\"}"));

		// files is a comma-separated list; the archive lands at /docs.zip and keeps the docs
		// folder, so extraction under /unzipped gives /unzipped/docs/c.txt.
		ok("CreateZipArchive", "{\"newFileName\":\"docs.zip\",\"path\":\"/\",\"files\":\"/docs/c.txt,/docs/b.json\"}");
		ok("ExtractZipArchive", "{\"zipFileName\":\"/docs.zip\",\"path\":\"/unzipped\"}");
		assertEquals("hello repo", ok("LoadText", "{\"path\":\"/unzipped/docs/c.txt\"}").getJSONArray("rows").getJSONObject(0).getString("Content"));

		ok("DeleteFile", "{\"path\":\"/docs/c.txt\"}");
		// After the delete only b.json is left in /docs.
		assertEquals("b.json ", names("ListFiles", "{\"path\":\"/docs\"}"));
		// paths that climb out of the repository are refused
		assertEquals(406, call("LoadText", "{\"path\":\"../../platform-settings.json\"}").statusCode());
		assertEquals(406, call("SaveText", "{\"path\":\"/docs/../../x.txt\",\"content\":\"x\"}").statusCode());
	}

	@Test
	void nestedZipEntriesAreExtractedAndFileInfoGivesTheFilePath() throws Exception {
		// SaveText creates the missing folders /reports/2024 on the way.
		ok("SaveText", "{\"path\":\"/reports/2024/jan.csv\",\"content\":\"a,b\"}");
		ok("CreateZipArchive", "{\"newFileName\":\"reports.zip\",\"path\":\"/\",\"files\":\"/reports/2024/jan.csv\"}");
		ok("ExtractZipArchive", "{\"zipFileName\":\"/reports.zip\",\"path\":\"/nested\"}");
		JSONObject info = ok("GetFileInfo", "{\"path\":\"/nested/reports/2024/jan.csv\"}").getJSONArray("rows").getJSONObject(0);
		// The reported path is the repository path including the extraction folder /nested.
		assertEquals("/nested/reports/2024/jan.csv", info.getString("path"));
	}

	@Test
	void uploaderAndDownloaderServletsStayInsideTheRepository() throws Exception {
		// A file uploaded to /up can be downloaded at /up/up.txt with its content and a
		// Content-Disposition naming the file.
		assertEquals(200, upload("/up", "up.txt", "uploaded content").statusCode());
		HttpResponse<String> download = download("/up/up.txt");
		assertEquals(200, download.statusCode());
		assertEquals("uploaded content", download.body());
		assertEquals("attachment; filename=\"up.txt\"", download.headers().firstValue("Content-Disposition").orElse(""));

		// An upload path above the root answers 400 with a message, while a download path above
		// the root answers 406.
		HttpResponse<byte[]> outside = upload("/../..", "escape.txt", "x");
		assertEquals(400, outside.statusCode());
		assertTrue(new String(outside.body(), StandardCharsets.UTF_8).contains("outside of the File Repository"));
		assertEquals(406, download("/../../platform-settings.json").statusCode());
	}

	/**
	 * Downloads through the servlet with the repository and path as query parameters and basic
	 * auth as Administrator.
	 */
	static HttpResponse<String> download(String path) throws Exception {
		return WebAppServer.send("GET", "/FileRepositoryDownloader?download-repository=" + REPO + "&download-path=" + path, null,
				"Authorization", WebAppServer.basic("Administrator", "admin"));
	}

	/**
	 * Uploads one file as form data whose repository and target path fields carry the suffix -0.
	 */
	static HttpResponse<byte[]> upload(String path, String fileName, String content) throws Exception {
		return WebAppServer.upload("/FileRepositoryUploader", fileName, "text/plain", content.getBytes(StandardCharsets.UTF_8), "upload-repository-0", REPO, "upload-path-0", path);
	}

	@Test
	void moveFileWithoutOverwriteKeepsTheExistingTarget() throws Exception {
		ok("SaveText", "{\"path\":\"/move/a.txt\",\"content\":\"a\"}");
		ok("SaveText", "{\"path\":\"/move/b.txt\",\"content\":\"b\"}");
		// Without overwrite the move is refused with 406 and b.txt keeps "b"; with overwrite it
		// takes a's content.
		assertEquals(406, call("MoveFile", "{\"sourcePath\":\"/move/a.txt\",\"targetPath\":\"/move/b.txt\",\"overwrite\":false}").statusCode());
		assertEquals("b", ok("LoadText", "{\"path\":\"/move/b.txt\"}").getJSONArray("rows").getJSONObject(0).getString("Content"));
		ok("MoveFile", "{\"sourcePath\":\"/move/a.txt\",\"targetPath\":\"/move/b.txt\",\"overwrite\":true}");
		assertEquals("a", ok("LoadText", "{\"path\":\"/move/b.txt\"}").getJSONArray("rows").getJSONObject(0).getString("Content"));
	}

	@Test
	void anArchiveWithFolderEntriesExtractsAgainOverItsFolders() throws Exception {
		// The archive holds an explicit folder entry d/ before d/f.txt; closing the
		// ZipOutputStream ends the archive before its bytes are read.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("d/"));
			zip.putNextEntry(new ZipEntry("d/f.txt"));
			zip.write("in d".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, WebAppServer.upload("/FileRepositoryUploader", "folders.zip", "application/zip", bytes.toByteArray(), "upload-repository-0", REPO, "upload-path-0", "/zips").statusCode());
		// The second extraction into /twice meets the folder d made by the first and must still
		// succeed.
		ok("ExtractZipArchive", "{\"zipFileName\":\"/zips/folders.zip\",\"path\":\"/twice\"}");
		ok("ExtractZipArchive", "{\"zipFileName\":\"/zips/folders.zip\",\"path\":\"/twice\"}");
		assertEquals("in d", ok("LoadText", "{\"path\":\"/twice/d/f.txt\"}").getJSONArray("rows").getJSONObject(0).getString("Content"));
	}
}
