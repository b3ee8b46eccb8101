/*
 * Checks the Database thing template against a live PostgreSQL. Setup encrypts the password
 * through a script service, then creates a Database thing whose ConnectionInfo table holds the
 * JDBC settings and whose five services run the SQL held in each implementation's Query table. The
 * string helpers assemble that create body, and call and rows post to the thing's services. The
 * single test runs MakeTable first because the later steps use the table it creates.
 */
package com.brilabex.things.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;
import com.brilabex.things.RuntimeThings;

import java.net.http.HttpResponse;
import java.sql.DriverManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the PostgreSQL that .ci/run starts: BRILABEX_TEST_DB_URL (default
 * jdbc:postgresql://localhost:5432/brilabex_test), user and password brilabex. Without that
 * variable and without a server on the default, the test is skipped. The password goes in encrypted,
 * made by a script service with encryptPropertyValue as the README tells a user.
 */
class DatabaseSystemTest {
	static final String DB = "DatabaseSystemTest_Db";
	/**
	 * An unset variable falls back to a local default, which is used only if a server answers
	 * there.
	 */
	static final String URL = System.getenv().getOrDefault("BRILABEX_TEST_DB_URL", "jdbc:postgresql://localhost:5432/brilabex_test");

	@BeforeAll
	static void createDatabaseThing() throws Exception {
		try {
			// A throwaway connection probes the database before anything else is set up.
			DriverManager.getConnection(URL, "brilabex", "brilabex").close();
		} catch (Exception e) {
			// With the variable unset the assumption aborts and the class is skipped; with it set
			// the assumption passes and the error is rethrown, so a configured but unreachable
			// database fails the run.
			Assumptions.assumeTrue(System.getenv("BRILABEX_TEST_DB_URL") != null, "no PostgreSQL at " + URL);
			throw e;
		}
		WebAppServer.start();
		// A GenericThing with one script service is created only to produce the encrypted form of
		// the password.
		new RuntimeThings().service("EncryptPassword", "STRING", "var result = encryptPropertyValue('brilabex');").create("DatabaseSystemTest_Secrets", "GenericThing");
		String password = RuntimeThings.rows("/Things/DatabaseSystemTest_Secrets/Services/EncryptPassword", null).getJSONObject(0).getString("result");
		// AddRow, ListRows and IdOfLabel refer to their parameters with [[name]] or <<name>>
		// tokens; Broken's statement is not valid SQL, and the test expects its syntax error.
		assertEquals(200, WebAppServer.admin("PUT", "/Things", "{\"name\":\"" + DB + "\",\"thingTemplate\":\"Database\",\"configurationTables\":{\"ConnectionInfo\":"
				+ "{\"name\":\"ConnectionInfo\",\"dataShape\":{\"fieldDefinitions\":{" + field("jDBCDriverClass", "STRING") + "," + field("jDBCConnectionURL", "STRING") + ","
				+ field("connectionValidationString", "STRING") + "," + field("userName", "STRING") + "," + field("password", "PASSWORD") + "}},"
				+ "\"rows\":[{\"jDBCDriverClass\":\"org.postgresql.Driver\",\"jDBCConnectionURL\":\"" + URL + "\",\"connectionValidationString\":\"SELECT 1\","
				+ "\"userName\":\"brilabex\",\"password\":\"" + password + "\"}]}},\"thingShape\":{\"serviceDefinitions\":{"
				+ definition("MakeTable", "NUMBER", "") + "," + definition("AddRow", "NUMBER", field("id", "INTEGER") + "," + field("label", "STRING")) + ","
				+ definition("ListRows", "INFOTABLE", field("minId", "INTEGER")) + "," + definition("IdOfLabel", "INFOTABLE", field("label", "STRING")) + ","
				+ definition("Broken", "INFOTABLE", "") + "},\"serviceImplementations\":{"
				+ implementation("MakeTable", "SQLCommand", "DROP TABLE IF EXISTS dbthing_test; CREATE TABLE dbthing_test (id integer primary key, label varchar(40))") + ","
				+ implementation("AddRow", "SQLCommand", "INSERT INTO dbthing_test (id, label) VALUES ([[id]], [[label]])") + ","
				+ implementation("ListRows", "SQLQuery", "SELECT id, label FROM dbthing_test WHERE id >= [[minId]] ORDER BY id") + ","
				+ implementation("IdOfLabel", "SQLQuery", "SELECT id FROM dbthing_test WHERE label = <<label>>") + ","
				+ implementation("Broken", "SQLQuery", "SELEC id FROM dbthing_test") + "}}}").statusCode());
	}

	/**
	 * Builds one name-keyed entry: field("id", "INTEGER") gives
	 * "id":{"name":"id","baseType":"INTEGER"}, used for data shape fields and parameters alike.
	 */
	static String field(String name, String baseType) {
		return "\"" + name + "\":{\"name\":\"" + name + "\",\"baseType\":\"" + baseType + "\"}";
	}

	/**
	 * Parameters come already joined; an empty string means the service takes none.
	 */
	static String definition(String name, String resultType, String parameters) {
		return "\"" + name + "\":{\"name\":\"" + name + "\",\"resultType\":{\"name\":\"result\",\"baseType\":\"" + resultType + "\"},"
				+ "\"parameterDefinitions\":{" + parameters + "}}";
	}

	/**
	 * The SQL goes verbatim into a JSON string, so it must hold no double quote or backslash.
	 */
	static String implementation(String name, String handler, String sql) {
		return "\"" + name + "\":{\"name\":\"" + name + "\",\"handlerName\":\"" + handler + "\",\"configurationTables\":{\"Query\":{\"name\":\"Query\","
				+ "\"dataShape\":{\"fieldDefinitions\":{" + field("sql", "STRING") + "}},\"rows\":[{\"sql\":\"" + sql + "\"}]}}}";
	}

	/**
	 * Returns the raw response without checking its status, which the error cases need.
	 */
	static HttpResponse<String> call(String service, String json) throws Exception {
		return WebAppServer.admin("POST", "/Things/" + DB + "/Services/" + service, json);
	}

	/**
	 * Fails on any status but 200, then returns the rows array of the body.
	 */
	static JSONArray rows(String service, String json) throws Exception {
		HttpResponse<String> response = call(service, json);
		assertEquals(200, response.statusCode(), response.body());
		return new JSONObject(response.body()).getJSONArray("rows");
	}

	@Test
	void sqlServicesCreateFillAndQueryATableWithParameters() throws Exception {
		// Drops and recreates the table, so a rerun starts from an empty table.
		rows("MakeTable", "{}");
		assertEquals(1, rows("AddRow", "{\"id\":1,\"label\":\"one\"}").getJSONObject(0).getInt("result"));
		// This label carries a quote, a semicolon and a second statement; reading it back word for
		// word, with the table still there, shows it was bound as a value and not spliced into the
		// SQL.
		rows("AddRow", "{\"id\":2,\"label\":\"two'); DROP TABLE dbthing_test; --\"}");
		rows("AddRow", "{\"id\":3,\"label\":\"three\"}");

		// minId 2 keeps ids 2 and 3, in id order from the query's ORDER BY.
		JSONArray listed = rows("ListRows", "{\"minId\":2}");
		assertEquals(2, listed.length());
		assertEquals(2, listed.getJSONObject(0).get("id"));
		assertEquals("two'); DROP TABLE dbthing_test; --", listed.getJSONObject(0).getString("label"));
		assertEquals("three", listed.getJSONObject(1).getString("label"));
		// a <<name>> token binds its value as a parameter too
		assertEquals(3, rows("IdOfLabel", "{\"label\":\"three\"}").getJSONObject(0).get("id"));

		// The % in the mask matches any suffix, so dbthing% finds dbthing_test.
		JSONArray tables = rows("GetTables", "{\"tableNameMask\":\"dbthing%\"}");
		assertEquals("dbthing_test", tables.getJSONObject(0).getString("name"));
		JSONArray columns = rows("GetColumns", "{\"tableName\":\"dbthing_test\",\"columnNameMask\":\"%\"}");
		// Column types come back as base types: integer as INTEGER and varchar(40) as STRING.
		assertEquals("id INTEGER label STRING", columns.getJSONObject(0).getString("name") + " " + columns.getJSONObject(0).getString("baseType")
				+ " " + columns.getJSONObject(1).getString("name") + " " + columns.getJSONObject(1).getString("baseType"));

		// a failing statement answers its database error
		HttpResponse<String> duplicate = call("AddRow", "{\"id\":1,\"label\":\"again\"}");
		// Id 1 already exists, so the primary key refuses the row and PostgreSQL's message comes
		// back in the body.
		assertEquals(500, duplicate.statusCode());
		assertTrue(duplicate.body().contains("duplicate key"), duplicate.body());
		HttpResponse<String> broken = call("Broken", "{}");
		// The misspelled keyword fails at the database, and its error answers 500.
		assertEquals(500, broken.statusCode());
		assertTrue(broken.body().contains("syntax error"), broken.body());
	}
}
