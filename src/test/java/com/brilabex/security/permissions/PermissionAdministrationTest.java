/*
 * Checks over REST that permissions stored on things, templates and collections decide what one
 * ordinary user may do. start creates that user, a group holding it, and a thing with a number
 * property p, a script service Calc that returns 2, and two events, Ping and Pong. All setup goes
 * through admin, which fails the test on any status but 200. Requests made as the user go through
 * user with Basic credentials, while grant builds one permission entry as JSON. Tests share these
 * entities, and the two steps that change collection-wide permissions put the saved originals back
 * in finally blocks.
 */
package com.brilabex.security.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Run-time, design-time and visibility permissions set over REST and enforced on a user's requests. */
class PermissionAdministrationTest {
	/**
	 * These names are created once in start and reused by every test.
	 */
	private static final String USER = "PermAdminTestUser";
	private static final String GROUP = "PermAdminTestGroup";
	private static final String THING = "PermAdminTestThing";

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		admin("POST", "/Resources/EntityServices/Services/CreateUser", "{\"name\":\"" + USER + "\",\"description\":\"\",\"password\":\"permpass1\"}");
		admin("POST", "/Resources/EntityServices/Services/CreateGroup", "{\"name\":\"" + GROUP + "\",\"description\":\"\"}");
		admin("POST", "/Groups/" + GROUP + "/Services/AddMember", "{\"member\":\"" + USER + "\",\"type\":\"User\"}");
		admin("PUT", "/Things", "{\"name\":\"" + THING + "\",\"thingTemplate\":\"GenericThing\",\"thingShape\":{"
				+ "\"propertyDefinitions\":{\"p\":{\"name\":\"p\",\"baseType\":\"NUMBER\"}},"
				+ "\"serviceDefinitions\":{\"Calc\":{\"name\":\"Calc\",\"parameterDefinitions\":{},\"resultType\":{\"name\":\"result\",\"baseType\":\"NUMBER\"}}},"
				+ "\"serviceImplementations\":{\"Calc\":{\"name\":\"Calc\",\"handlerName\":\"Script\",\"configurationTables\":{\"Script\":{\"name\":\"Script\","
				+ "\"dataShape\":{\"fieldDefinitions\":{\"code\":{\"name\":\"code\",\"baseType\":\"STRING\"}}},\"rows\":[{\"code\":\"var result = 2;\"}]}}}},"
				+ "\"eventDefinitions\":{\"Ping\":{\"name\":\"Ping\",\"dataShape\":\"AlertEvent\"},\"Pong\":{\"name\":\"Pong\",\"dataShape\":\"AlertEvent\"}}}}");
	}

	/**
	 * Every setup step must answer 200; the failure message carries the path and response body, so
	 * a failing step names itself.
	 */
	private static void admin(String method, String path, String json) throws Exception {
		HttpResponse<String> response = WebAppServer.admin(method, path, json);
		assertEquals(200, response.statusCode(), path + ": " + response.body());
	}

	/**
	 * Sends the request as the test user and returns only the status; Accept JSON goes with every
	 * call.
	 */
	private static int user(String method, String path, String json) throws Exception {
		return WebAppServer.send(method, path, json, "Authorization", WebAppServer.basic(USER, "permpass1"), "Accept", "application/json").statusCode();
	}

	/**
	 * Builds one resource entry for one principal; for example, grant("Ping", "EventInvoke",
	 * GROUP, "Group", true) gives
	 * {"resourceName":"Ping","EventInvoke":[{"name":"PermAdminTestGroup","type":"Group","isPermitted":true}]},
	 * and the resource "*" covers every member of that kind.
	 */
	private static String grant(String resource, String permission, String name, String type, boolean permitted) {
		return "{\"resourceName\":\"" + resource + "\",\"" + permission + "\":[{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"isPermitted\":" + permitted + "}]}";
	}

	@Test
	void runTimePermissionsOnAThingAndItsTemplateDecideWhatTheUserMayDo() throws Exception {
		String thing = "/Things/" + THING;
		// Before any grant, every read, write, service call and event answers 401 for the user.
		assertEquals(401, user("GET", thing + "/Properties/p", null));
		assertEquals(401, user("PUT", thing + "/Properties/p", "{\"p\":3}"));
		assertEquals(401, user("POST", thing + "/Services/Calc", "{}"));
		assertEquals(401, user("POST", thing + "/Events/Ping", "{}"));

		// One PUT sets four grants at once: the user may read any property and write p, while the
		// group may invoke any service and only Ping, so the group membership made in start is
		// what lets Calc and Ping through.
		admin("PUT", thing + "/RunTimePermissions/*", "{\"permissions\":[" + grant("*", "PropertyRead", USER, "User", true) + ","
				+ grant("p", "PropertyWrite", USER, "User", true) + "," + grant("*", "ServiceInvoke", GROUP, "Group", true) + ","
				+ grant("Ping", "EventInvoke", GROUP, "Group", true) + "]}");
		assertEquals(200, user("GET", thing + "/Properties/p", null));
		assertEquals(200, user("PUT", thing + "/Properties/p", "{\"p\":3}"));
		assertEquals(200, user("POST", thing + "/Services/Calc", "{}"));
		assertEquals(200, user("POST", thing + "/Events/Ping", "{}"));
		// a grant names its resource: the other event stays refused
		assertEquals(401, user("POST", thing + "/Events/Pong", "{}"));

		// a template grants its instances; a deny on the thing itself wins over it
		admin("POST", "/Resources/EntityServices/Services/CreateThingTemplate", "{\"name\":\"PermAdminTestTemplate\",\"description\":\"\",\"thingTemplateName\":\"GenericThing\"}");
		admin("POST", "/Resources/EntityServices/Services/CreateThing", "{\"name\":\"PermAdminTestInstance\",\"description\":\"\",\"thingTemplateName\":\"PermAdminTestTemplate\"}");
		// The instance is created through the entity services with no grant of its own, so reading
		// its name is refused at first.
		String instance = "/Things/PermAdminTestInstance/Properties/name";
		assertEquals(401, user("GET", instance, null));
		admin("PUT", "/ThingTemplates/PermAdminTestTemplate/InstanceRunTimePermissions/*", "{\"permissions\":[" + grant("*", "PropertyRead", GROUP, "Group", true) + "]}");
		assertEquals(200, user("GET", instance, null));
		// The deny names the user directly while the template's allow names the group, so the
		// final 401 shows that the instance's own deny outranks the allow it inherits.
		admin("PUT", "/Things/PermAdminTestInstance/RunTimePermissions/*", "{\"permissions\":[" + grant("name", "PropertyRead", USER, "User", false) + "]}");
		assertEquals(401, user("GET", instance, null));

		// the template's own services
		String templateService = "/ThingTemplates/PermAdminTestTemplate/Services/GetImplementingThings";
		// The template's own service stays refused until a ServiceInvoke grant is put on the
		// template's RunTimePermissions.
		assertEquals(401, user("POST", templateService, "{}"));
		admin("PUT", "/ThingTemplates/PermAdminTestTemplate/RunTimePermissions/*", "{\"permissions\":[" + grant("*", "ServiceInvoke", USER, "User", true) + "]}");
		assertEquals(200, user("POST", templateService, "{}"));
	}

	@Test
	void entityListWithPermissionMaskFillsMaxItemsWithPermittedEntitiesOnly() throws Exception {
		// Four things get no grant and one gets PropertyRead for the user; the user also needs
		// ServiceInvoke on the listing service itself before it can call it.
		for (String name : new String[] { "Denied1", "Denied2", "Denied3", "Denied4", "Granted" })
			admin("PUT", "/Things", "{\"name\":\"PermAdminTestList" + name + "\",\"thingTemplate\":\"GenericThing\"}");
		admin("PUT", "/Things/PermAdminTestListGranted/RunTimePermissions/*", "{\"permissions\":[" + grant("*", "PropertyRead", USER, "User", true) + "]}");
		admin("PUT", "/Resources/EntityServices/RunTimePermissions/*", "{\"permissions\":[" + grant("GetEntityListWithPermissionMask", "ServiceInvoke", USER, "User", true) + "]}");
		String list = "/Resources/EntityServices/Services/GetEntityListWithPermissionMask";
		// The request asks for things whose name property the user may read, with room for one
		// row; since four matching things are refused, getting exactly the granted one shows that
		// refused entities are dropped before maxItems is applied.
		String masked = "{\"type\":\"Thing\",\"nameMask\":\"PermAdminTestList*\",\"permissionType\":\"PropertyRead\",\"permissionTarget\":\"name\",\"maxItems\":1}";
		HttpResponse<String> response = WebAppServer.send("POST", list, masked, "Authorization", WebAppServer.basic(USER, "permpass1"), "Accept", "application/json");
		JSONArray rows = new JSONObject(response.body()).getJSONArray("rows");
		assertEquals(1, rows.length(), response.body());
		assertEquals("PermAdminTestListGranted", rows.getJSONObject(0).getString("name"));
		// without a mask every thing is listed; the many refused ones must not use up maxItems
		response = WebAppServer.send("POST", list, masked.replace("\"nameMask\":\"PermAdminTestList*\",", ""), "Authorization", WebAppServer.basic(USER, "permpass1"), "Accept", "application/json");
		assertEquals(1, new JSONObject(response.body()).getJSONArray("rows").length(), response.body());
	}

	@Test
	void collectionPermissionsDecideCreationAndVisibility() throws Exception {
		String created = "{\"name\":\"PermAdminTestCreated\",\"thingTemplate\":\"GenericThing\"}";
		// The user may not create a thing until the group is added to Create in the Things
		// collection's design-time permissions.
		assertEquals(401, user("PUT", "/Things", created));
		// The collection permissions are read first and put back in finally; the edited copy is
		// parsed from original.toString() so that adding to its Create array leaves original
		// unchanged.
		JSONObject original = new JSONObject(WebAppServer.admin("GET", "/Things/*/DesignTimePermissions/*", null).body());
		try {
			JSONObject permissions = new JSONObject(original.toString());
			permissions.getJSONArray("Create").put(new JSONObject().put("name", GROUP).put("type", "Group").put("isPermitted", true));
			admin("PUT", "/Things/*/DesignTimePermissions/*", permissions.toString());
			assertEquals(200, user("PUT", "/Things", created));
		} finally {
			admin("PUT", "/Things/*/DesignTimePermissions/*", original.toString());
		}
		// Once the originals are back, a second creation is refused, so the restore took effect.
		assertEquals(401, user("PUT", "/Things", "{\"name\":\"PermAdminTestRefused\",\"thingTemplate\":\"GenericThing\"}"));

		// visibility: with the collection no longer open to Everyone, the list shows only what an
		// organization of the user may see
		admin("POST", "/Resources/EntityServices/Services/CreateOrganization", "{\"name\":\"PermAdminTestOrg\",\"description\":\"\",\"topOUName\":\"PermAdminTestUnit\",\"topOUDescription\":\"\"}");
		// The group, and through it the user, joins the new organization's top unit.
		admin("POST", "/Organizations/PermAdminTestOrg/Services/AddMember", "{\"name\":\"PermAdminTestUnit\",\"member\":\"" + GROUP + "\",\"type\":\"Group\"}");
		for (String vocabulary : new String[] { "PermAdminTestSeen", "PermAdminTestHidden" })
			admin("POST", "/Resources/EntityServices/Services/CreateModelTagVocabulary", "{\"name\":\"" + vocabulary + "\",\"description\":\"\",\"dynamic\":false}");
		// Only the Seen vocabulary gets a visibility entry, for PermAdminTestOrg; Hidden gets
		// none.
		admin("PUT", "/ModelTags/PermAdminTestSeen/VisibilityPermissions/*", "{\"Visibility\":[{\"name\":\"PermAdminTestOrg\",\"type\":\"Organization\"}]}");
		// The collection's visibility is saved as raw text and put back in finally; inside the try
		// it is narrowed to the Development organization.
		String collection = WebAppServer.admin("GET", "/ModelTags/*/VisibilityPermissions/*", null).body();
		try {
			admin("PUT", "/ModelTags/*/VisibilityPermissions/*", "{\"Visibility\":[{\"name\":\"Development\",\"type\":\"Organization\"}]}");
			HttpResponse<String> list = WebAppServer.send("GET", "/ModelTags", null, "Authorization", WebAppServer.basic(USER, "permpass1"), "Accept", "application/json");
			JSONArray rows = new JSONObject(list.body()).getJSONArray("rows");
			// Exactly one row must come back, and it must be Seen, so nothing else reaches the
			// user through the narrowed collection.
			assertEquals(1, rows.length(), list.body());
			assertEquals("PermAdminTestSeen", rows.getJSONObject(0).getString("name"));
		} finally {
			admin("PUT", "/ModelTags/*/VisibilityPermissions/*", collection);
		}
	}
}
