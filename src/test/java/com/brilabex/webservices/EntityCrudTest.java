/*
 * Takes the server's REST entity collections through a full lifecycle and checks how answers are
 * formatted. Each entity's JSON body supplies its name, from which the item path is derived. The
 * loop asserts creation, rejection of a duplicate, read, listing, update, delete and absence, each
 * step relying on the state left by the one before.
 */
package com.brilabex.webservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EntityCrudTest {
	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	private static String auth() {
		return WebAppServer.basic("Administrator", "admin");
	}

	@Test
	void eachCollectionCreatesReadsListsUpdatesAndDeletes() throws Exception {
		// Each pair is a collection name and its creation body. The data shape marks id as primary
		// key, and the organization has a unit of its own name plus a connection from "" to it.
		String[][] entities = {
			{ "Things", "{\"name\":\"CrudTestThing\",\"thingTemplate\":\"GenericThing\"}" },
			{ "DataShapes", "{\"name\":\"CrudTestShape\",\"fieldDefinitions\":{\"id\":{\"name\":\"id\",\"baseType\":\"STRING\",\"aspects\":{\"isPrimaryKey\":true}},\"level\":{\"name\":\"level\",\"baseType\":\"NUMBER\"}}}" },
			{ "Users", "{\"name\":\"CrudTestUser\",\"password\":\"crudTest1\"}" },
			{ "Groups", "{\"name\":\"CrudTestGroup\"}" },
			{ "Organizations", "{\"name\":\"CrudTestOrg\",\"organizationalUnits\":{\"CrudTestOrg\":{\"name\":\"CrudTestOrg\",\"members\":[]}},\"connections\":[{\"from\":\"\",\"to\":\"CrudTestOrg\"}]}" },
			{ "Networks", "{\"name\":\"CrudTestNetwork\"}" },
			{ "Mashups", "{\"name\":\"CrudTestMashup\"}" },
			{ "MediaEntities", "{\"name\":\"CrudTestMedia\",\"content\":\"iVBORw0KGgo=\"}" },
			{ "ModelTags", "{\"name\":\"CrudTestVocabulary\"}" } };
		for (String[] entity : entities) {
			String collection = "/" + entity[0];
			JSONObject body = new JSONObject(entity[1]);
			String path = collection + "/" + body.getString("name");
			// The path is the assertion message, so a failure names the entity that broke.
			assertEquals(200, WebAppServer.admin("PUT", collection, entity[1]).statusCode(), path);
			// Repeating the same PUT must fail with 409 because the name already exists.
			assertEquals(409, WebAppServer.admin("PUT", collection, entity[1]).statusCode(), path);
			assertEquals(body.getString("name"), new JSONObject(WebAppServer.admin("GET", path, null).body()).getString("name"), path);
			// The listing is checked by substring, which expects compact JSON with no space after
			// the colon.
			assertTrue(WebAppServer.admin("GET", collection, null).body().contains("\"name\":\"" + body.getString("name") + "\""), path);

			// JSONObject.put returns the same object, so the update sends the whole entity with
			// description set to "changed".
			assertEquals(200, WebAppServer.admin("PUT", path, body.put("description", "changed").toString()).statusCode(), path);
			assertEquals("changed", new JSONObject(WebAppServer.admin("GET", path, null).body()).getString("description"), path);

			assertEquals(200, WebAppServer.admin("DELETE", path, null).statusCode(), path);
			assertEquals(404, WebAppServer.admin("GET", path, null).statusCode(), path);
			// A second delete of the gone entity answers 404 rather than 200.
			assertEquals(404, WebAppServer.admin("DELETE", path, null).statusCode(), path);
		}
	}

	@Test
	void answersComeAsJsonXmlHtmlOrCsvByAcceptHeaderOrParameter() throws Exception {
		// The description gives the CSV and JSON checks a second column with a known value.
		WebAppServer.admin("PUT", "/Groups", "{\"name\":\"CrudTestFormats\",\"description\":\"fmt\"}");
		HttpResponse<String> xml = WebAppServer.send("GET", "/Groups", null, "Authorization", auth(), "Accept", "text/xml");
		assertTrue(xml.headers().firstValue("Content-Type").get().startsWith("text/xml"));
		assertTrue(xml.body().contains("<InfoTable>") && xml.body().contains("CrudTestFormats"));
		String html = WebAppServer.send("GET", "/Groups/CrudTestFormats", null, "Authorization", auth(), "Accept", "text/html").body();
		assertTrue(html.startsWith("<HTML>") && html.contains("CrudTestFormats"));
		// A static image path is expected to answer 200 without any Authorization header.
		assertEquals(200, WebAppServer.send("GET", "/images/BrilabexLogo.png", null).statusCode());
		// The Accept query parameter selects CSV like the header would; the body opens with a
		// quoted header row.
		String csv = WebAppServer.send("GET", "/Groups?Accept=text/csv", null, "Authorization", auth()).body();
		assertTrue(csv.startsWith("\"name\",\"description\"") && csv.contains("\"CrudTestFormats\",\"fmt\""));
		// A single entity in XML is an element named after its type with the name as an attribute,
		// unlike the list's InfoTable.
		String entityXml = WebAppServer.send("GET", "/Groups/CrudTestFormats?Accept=text/xml", null, "Authorization", auth()).body();
		assertTrue(entityXml.contains("<Group ") && entityXml.contains("name=\"CrudTestFormats\""));
		assertEquals("fmt", new JSONObject(WebAppServer.send("GET", "/Groups/CrudTestFormats?Accept=application/json", null, "Authorization", auth()).body()).getString("description"));
	}
}
