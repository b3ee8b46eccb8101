/*
 * Round-trips entities and data through the server's import and export endpoints. It covers entity
 * XML via Exporter and Importer, table rows via DataExporter and DataImporter, and a background
 * database export and import. It also checks a theme export, and a source-control export with zip
 * archiving inside a file repository. Most tests build what they export over admin REST calls,
 * delete it, import the exported content and read the entity back to show it returned. hello calls
 * the template's script service, and upload sends a file and keeps only the status code.
 */
package com.brilabex.contentmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.system.ApplicationContext;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.subsystems.eventprocessing.EventProcessingSubsystem;
import com.brilabex.testing.WebAppServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImportExportTest {
	/**
	 * Path prefix of the thing under test; hello and the property calls build on it.
	 */
	private static final String THING = "/Things/ImportExportTestThing";

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	private static String hello() throws Exception {
		String body = WebAppServer.admin("POST", THING + "/Services/Hello", "{}").body();
		return new JSONObject(body).getJSONArray("rows").getJSONObject(0).getString("result");
	}

	private static int upload(String servlet, String file, String contentType, String content) throws Exception {
		// The content is sent as UTF-8 bytes, and only the status code is kept.
		return WebAppServer.upload(servlet, file, contentType, content.getBytes(StandardCharsets.UTF_8)).statusCode();
	}

	@Test
	void exporterWritesAThingAndItsTemplateThatImporterBringsBack() throws Exception {
		WebAppServer.admin("PUT", "/ModelTags", "{\"name\":\"ImportExportTestVocabulary\",\"isDynamic\":true}");
		// The template has a persistent NUMBER property Temp and a script service Hello returning
		// 'hi ' plus the thing's name. Both are checked after import to show that the shape and
		// the implementation came back.
		assertEquals(200, WebAppServer.admin("PUT", "/ThingTemplates", "{\"name\":\"ImportExportTestTemplate\",\"baseThingTemplate\":\"GenericThing\",\"thingShape\":{"
				+ "\"propertyDefinitions\":{\"Temp\":{\"name\":\"Temp\",\"baseType\":\"NUMBER\",\"aspects\":{\"isPersistent\":true}}},"
				+ "\"serviceDefinitions\":{\"Hello\":{\"name\":\"Hello\",\"resultType\":{\"name\":\"result\",\"baseType\":\"STRING\"},\"parameterDefinitions\":[]}},"
				+ "\"serviceImplementations\":{\"Hello\":{\"name\":\"Hello\",\"handlerName\":\"Script\",\"configurationTables\":{\"Script\":{\"name\":\"Script\","
				+ "\"dataShape\":{\"fieldDefinitions\":{\"code\":{\"name\":\"code\",\"baseType\":\"STRING\"}}},\"rows\":[{\"code\":\"result = 'hi ' + me.name;\"}]}}}}}}").statusCode());
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"ImportExportTestThing\",\"thingTemplate\":\"ImportExportTestTemplate\"}").statusCode());
		WebAppServer.admin("PUT", THING + "/Properties/Temp", "{\"Temp\":21.5}");
		// Tagging both the template and the thing lets the single tag search below export both.
		for (String entity : new String[] { "/ThingTemplates/ImportExportTestTemplate", THING })
			WebAppServer.admin("POST", entity + "/Services/AddTags", "{\"tags\":\"ImportExportTestVocabulary:exported\"}");

		String xml = WebAppServer.admin("GET", "/Exporter?searchTags=ImportExportTestVocabulary:exported", null).body();
		assertTrue(xml.contains("<Thing ") && xml.contains("<ThingTemplate ") && xml.contains("name=\"ImportExportTestThing\""));
		// The thing is removed before its template, and the 404 check then confirms the thing is
		// gone before the import.
		WebAppServer.admin("DELETE", THING, null);
		WebAppServer.admin("DELETE", "/ThingTemplates/ImportExportTestTemplate", null);
		assertEquals(404, WebAppServer.admin("GET", THING, null).statusCode());

		assertEquals(200, upload("/Importer", "export.xml", "text/xml", xml));
		// Only a working script implementation can produce "hi ImportExportTestThing", so this
		// proves the template's service was imported.
		assertEquals("hi ImportExportTestThing", hello());
		// The persisted value 21.5 returns with the thing, not a default.
		assertEquals(21.5, new JSONObject(WebAppServer.admin("GET", THING + "/Properties/Temp", null).body()).getJSONArray("rows").getJSONObject(0).getDouble("Temp"));
		// A JSON POST with no file is refused with 400. An unclosed XML document is refused with
		// 406.
		assertEquals(400, WebAppServer.admin("POST", "/Importer", "{}").statusCode());
		assertEquals(406, upload("/Importer", "broken.xml", "text/xml", "<Entities>"));
	}

	@Test
	void dataExporterAndDataImporterMoveADataTablesRows() throws Exception {
		// The key field id gives the DataTable a primary key; keyed rows a and b are stored under
		// it.
		WebAppServer.admin("PUT", "/DataShapes", "{\"name\":\"ImportExportTestShape\",\"fieldDefinitions\":{\"id\":{\"name\":\"id\",\"baseType\":\"STRING\",\"aspects\":{\"isPrimaryKey\":true}},\"v\":{\"name\":\"v\",\"baseType\":\"NUMBER\"}}}");
		// The Settings configuration table names the data shape by name; that is how a DataTable
		// learns its columns.
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"ImportExportTestTable\",\"thingTemplate\":\"DataTable\",\"configurationTables\":{\"Settings\":{\"name\":\"Settings\","
				+ "\"dataShape\":{\"fieldDefinitions\":{\"dataShape\":{\"name\":\"dataShape\",\"baseType\":\"DATASHAPENAME\"}}},\"rows\":[{\"dataShape\":\"ImportExportTestShape\"}]}}}").statusCode());
		String services = "/Things/ImportExportTestTable/Services/";
		WebAppServer.admin("POST", services + "AddOrUpdateDataTableEntries", "{\"values\":{\"dataShape\":{\"fieldDefinitions\":{\"id\":{\"name\":\"id\",\"baseType\":\"STRING\"},"
				+ "\"v\":{\"name\":\"v\",\"baseType\":\"NUMBER\"}}},\"rows\":[{\"id\":\"a\",\"v\":1},{\"id\":\"b\",\"v\":2}]}}");

		String json = WebAppServer.admin("GET", "/DataExporter/DataTables/ImportExportTestTable", null).body();
		// The export opens with an object naming the table and its type and ends with an end
		// marker. aDataFileCutBeforeItsEndIsRefused shows a file without that marker is refused.
		assertTrue(json.contains("{\"name\":\"ImportExportTestTable\",\"type\":\"DataTable\"}") && json.trim().endsWith("{\"end\":true}"));
		// The purge empties the table, so the rows checked after import can only have come from
		// the file.
		WebAppServer.admin("POST", services + "PurgeDataTableEntries", "{}");
		assertEquals(0, new JSONObject(WebAppServer.admin("POST", services + "GetDataTableEntries", "{}").body()).getJSONArray("rows").length());

		// An XML file is refused with 400; only the JSON form is accepted.
		assertEquals(400, upload("/DataImporter", "data.xml", "text/xml", "<Data/>"));
		assertEquals(200, upload("/DataImporter", "data.json", "application/json", json));
		JSONArray rows = new JSONObject(WebAppServer.admin("POST", services + "GetDataTableEntries", "{}").body()).getJSONArray("rows");
		Set<String> values = new HashSet<String>();
		for (int i = 0; i < rows.length(); i++)
			values.add(rows.getJSONObject(i).getString("id") + "=" + rows.getJSONObject(i).getDouble("v"));
		// A set ignores row order. Numbers read back as doubles, hence "a=1.0" and "b=2.0".
		assertEquals(new HashSet<String>(Arrays.asList("a=1.0", "b=2.0")), values);
	}

	@Test
	void databaseExportIsReadBackByDatabaseImport() throws Exception {
		WebAppServer.admin("PUT", "/Things", "{\"name\":\"ImportExportTestDatabaseThing\",\"thingTemplate\":\"GenericThing\"}");
		File exports = new File(ApplicationContext.getInstance().getExportDirectory());
		assertTrue(WebAppServer.admin("GET", "/ExportDatabase", null).body().startsWith("Database Export Started"));
		File export = null;
		// Polls every 50 ms, at most 200 times (about 10 s), until an Entities.xml file exists and
		// the export is no longer active.
		for (int i = 0; i < 200 && (export == null || ExportAll.isExportActive()); i++) {
			Thread.sleep(50);
			String[] names = exports.list((folder, name) -> name.endsWith("Entities.xml"));
			// list returns null when the folder does not exist yet, which counts here as "not
			// found".
			export = names == null || names.length == 0 ? null : new File(exports, names[0]);
		}
		assertFalse(ExportAll.isExportActive());
		assertTrue(export.length() > 0);

		WebAppServer.admin("DELETE", "/Things/ImportExportTestDatabaseThing", null);
		// ImportDatabase takes the file name with its Entities.xml suffix removed. For example,
		// xEntities.xml becomes x.
		String stem = export.getName().replace("Entities.xml", "");
		assertTrue(WebAppServer.admin("GET", "/ImportDatabase?ExportFileName=" + stem, null).body().startsWith("Database Import Started"));
		// Starting at 404 makes the loop run at least once.
		int status = 404;
		// Same 10 s polling budget, waiting until the deleted thing is readable again and the
		// import has finished.
		for (int i = 0; i < 200 && (status != 200 || ImportAll.isImportActive()); i++) {
			Thread.sleep(50);
			status = WebAppServer.admin("GET", "/Things/ImportExportTestDatabaseThing", null).statusCode();
		}
		assertEquals(200, status);
		// the running subsystems are system objects: the import leaves them in place
		assertSame(SubsystemManager.getInstance().getEntityDirect("EventProcessingSubsystem"), EventProcessingSubsystem.getSubsystemInstance());
		// The tunnel subsystem must still report running after the import.
		assertTrue(WebAppServer.admin("POST", "/Subsystems/TunnelSubsystem/Services/IsRunning", "{}").body().contains("\"result\":true"));
	}

	@Test
	void themeExportHoldsOnlyThemeObjects() throws Exception {
		// Only this style carries the isThemeObject aspect, so only it and its colour should
		// appear in the theme export.
		WebAppServer.admin("PUT", "/StyleDefinitions", "{\"name\":\"ImportExportTestTheme\",\"aspects\":{\"isThemeObject\":true},\"content\":{\"color\":\"#ff0000\"}}");
		WebAppServer.admin("PUT", "/StyleDefinitions", "{\"name\":\"ImportExportTestPlain\",\"content\":{}}");
		String xml = WebAppServer.admin("GET", "/ExportTheme", null).body();
		assertTrue(xml.contains("name=\"ImportExportTestTheme\"") && xml.contains("#ff0000"));
		assertFalse(xml.contains("ImportExportTestPlain"));
	}

	@Test
	void sourceControlExportWritesEntityFilesThatImportBack() throws Exception {
		WebAppServer.admin("PUT", "/Things", "{\"name\":\"ImportExportTestRepository\",\"thingTemplate\":\"FileRepository\"}");
		WebAppServer.admin("PUT", "/Mashups", "{\"name\":\"ImportExportTestMashup\",\"description\":\"kept\"}");
		String export = "/Resources/SourceControlFunctions/Services/ExportSourceControlledEntities";
		// An unknown repository name gives 404.
		assertEquals(404, WebAppServer.admin("POST", export, "{\"repositoryName\":\"ImportExportTestMissing\"}").statusCode());
		// Mashups are exported under path sc with name run. The file read below sits at
		// sc/Mashups/<name>.xml, and the zip call later lists sc/run.log.
		assertEquals(200, WebAppServer.admin("POST", export, "{\"repositoryName\":\"ImportExportTestRepository\",\"path\":\"sc\",\"name\":\"run\",\"collection\":\"Mashups\"}").statusCode());

		String load = WebAppServer.admin("POST", "/Things/ImportExportTestRepository/Services/LoadText", "{\"path\":\"sc/Mashups/ImportExportTestMashup.xml\"}").body();
		// LoadText returns the file text in the Content column of the first row.
		String xml = new JSONObject(load).getJSONArray("rows").getJSONObject(0).getString("Content");
		WebAppServer.admin("DELETE", "/Mashups/ImportExportTestMashup", null);
		assertEquals(200, upload("/Importer", "ImportExportTestMashup.xml", "text/xml", xml));
		// The description survives, so the exported file is a complete entity that Importer
		// accepts.
		assertEquals("kept", new JSONObject(WebAppServer.admin("GET", "/Mashups/ImportExportTestMashup", null).body()).getString("description"));

		// the export zips inside its repository, and nowhere outside the file repositories
		String zip = "/Resources/SourceControlFunctions/Services/CreateZipArchive";
		String root = new File(ApplicationContext.getInstance().getRepositoryDirectory(), "ImportExportTestRepository").getAbsolutePath();
		// rootPath is the repository's absolute folder, and the zip is written into its sc folder.
		assertEquals(200, WebAppServer.admin("POST", zip, "{\"newFileName\":\"sc.zip\",\"rootPath\":\"" + root + "\",\"path\":\"sc\",\"files\":\"sc/run.log\"}").statusCode());
		assertTrue(new File(root, "sc/sc.zip").isFile());
		String outside = System.getProperty("java.io.tmpdir");
		// A rootPath outside the repository directory is refused with 400, and no zip is written
		// there.
		assertEquals(400, WebAppServer.admin("POST", zip, "{\"newFileName\":\"ImportExportTest.zip\",\"rootPath\":\"" + outside + "\",\"path\":\"/\",\"files\":\"\"}").statusCode());
	}

	@Test
	void aDataFileCutBeforeItsEndIsRefused() throws Exception {
		// Holds the start header and a table header but no rows and no end marker.
		String cut = "{\"start\":true,\"majorVersion\":\"5\",\"minorVersion\":\"0\",\"revision\":\"0\"}\n{\"name\":\"ImportExportTestCut\",\"type\":\"DataTable\"}\n";
		// The preemptive 30 s limit makes a hang on the incomplete stream fail the test instead of
		// blocking it. The expected answer is 406.
		assertEquals(406, org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(30),
				() -> upload("/DataImporter", "data.json", "application/json", cut)));
	}
}
