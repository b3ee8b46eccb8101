/*
 * Administers users, groups, organizations and application keys over REST, then checks the effect
 * by logging in or by reading results back. start creates one user with a known first password,
 * and every test uses it. things tries a Basic login as that user with a given password, withKey
 * tries an appKey header, and names turns a rows result into one name string. Only the password
 * test logs in with a password, since it changes the password. The other tests use keys or
 * WebAppServer.admin, so they do not depend on which password is current.
 */
package com.brilabex.security.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.testing.WebAppServer;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Users, groups, organizations and application keys administered over REST, then used to log in. */
class UserAdministrationTest {
	private static final String USER = "UserAdminTestUser";

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		assertEquals(200, WebAppServer.admin("POST", "/Resources/EntityServices/Services/CreateUser",
				"{\"name\":\"" + USER + "\",\"description\":\"\",\"password\":\"firstpass1\"}").statusCode());
	}

	/**
	 * Returns the status of GET /Things as the shared user, so 200 means the password is current
	 * and the account is enabled.
	 */
	private static int things(String password) throws Exception {
		return WebAppServer.send("GET", "/Things", null, "Authorization", WebAppServer.basic(USER, password), "Accept", "application/json").statusCode();
	}

	/**
	 * Sends the same request, authenticated only by an appKey header.
	 */
	private static int withKey(String keyId) throws Exception {
		return WebAppServer.send("GET", "/Things", null, "appKey", keyId, "Accept", "application/json").statusCode();
	}

	/**
	 * Asserts 200 first, then joins each row's name with a trailing ';'; for example, rows Users
	 * and UserAdminTestGroup give "Users;UserAdminTestGroup;", so callers check membership and
	 * order with one string.
	 */
	private static String names(HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		StringBuilder names = new StringBuilder();
		JSONArray rows = new JSONObject(response.body()).getJSONArray("rows");
		for (int i = 0; i < rows.length(); i++)
			names.append(rows.getJSONObject(i).getString("name")).append(';');
		return names.toString();
	}

	@Test
	void passwordsAreAssignedAndChangedOnlyWhenLongEnough() throws Exception {
		String path = "/Users/" + USER + "/Services/";
		// Two refusals answer 500, because "ab" is too short and assigned1 differs from assigned2;
		// the third call, with a matching pair, succeeds.
		assertEquals(500, WebAppServer.admin("POST", path + "AssignNewPassword", "{\"newPassword\":\"ab\",\"newPasswordConfirm\":\"ab\"}").statusCode());
		assertEquals(500, WebAppServer.admin("POST", path + "AssignNewPassword", "{\"newPassword\":\"assigned1\",\"newPasswordConfirm\":\"assigned2\"}").statusCode());
		assertEquals(200, WebAppServer.admin("POST", path + "AssignNewPassword", "{\"newPassword\":\"assigned1\",\"newPasswordConfirm\":\"assigned1\"}").statusCode());
		// The first password stops working once the new one is assigned.
		assertEquals(401, things("firstpass1"));
		assertEquals(200, things("assigned1"));

		// the user changes its own password: the old one must be right and the new one long enough
		String auth = WebAppServer.basic(USER, "assigned1");
		// The same rules hold for ChangePassword, sent as the user itself: x is too short and
		// wrongpass is not the current password.
		assertEquals(500, WebAppServer.send("POST", path + "ChangePassword", "{\"oldPassword\":\"assigned1\",\"newPassword\":\"x\",\"newPasswordConfirm\":\"x\"}", "Authorization", auth).statusCode());
		assertEquals(500, WebAppServer.send("POST", path + "ChangePassword", "{\"oldPassword\":\"wrongpass\",\"newPassword\":\"changed12\",\"newPasswordConfirm\":\"changed12\"}", "Authorization", auth).statusCode());
		assertEquals(200, WebAppServer.send("POST", path + "ChangePassword", "{\"oldPassword\":\"assigned1\",\"newPassword\":\"changed12\",\"newPasswordConfirm\":\"changed12\"}", "Authorization", auth).statusCode());
		assertEquals(200, things("changed12"));

		// a disabled user is refused; enabled again, it logs in
		for (boolean enabled : new boolean[] { false, true }) {
			// The whole user record is fetched, only its enabled flag is changed, and the record
			// is put back; the loop runs false and then true, so the user ends up enabled.
			JSONObject user = new JSONObject(WebAppServer.admin("GET", "/Users/" + USER, null).body()).put("enabled", enabled);
			assertEquals(200, WebAppServer.admin("PUT", "/Users/" + USER, user.toString()).statusCode());
			assertEquals(enabled ? 200 : 401, things("changed12"));
		}
	}

	@Test
	void membersJoinGroupsAndOrganizationUnits() throws Exception {
		assertEquals(200, WebAppServer.admin("POST", "/Resources/EntityServices/Services/CreateGroup", "{\"name\":\"UserAdminTestGroup\",\"description\":\"\"}").statusCode());
		assertEquals(200, WebAppServer.admin("POST", "/Groups/UserAdminTestGroup/Services/AddMember", "{\"member\":\"" + USER + "\",\"type\":\"User\"}").statusCode());
		// An unknown member type answers 406, and so does adding the user to Users, which the next
		// line shows it already belongs to.
		assertEquals(406, WebAppServer.admin("POST", "/Groups/UserAdminTestGroup/Services/AddMember", "{\"member\":\"" + USER + "\",\"type\":\"Person\"}").statusCode());
		assertEquals(406, WebAppServer.admin("POST", "/Groups/Users/Services/AddMember", "{\"member\":\"" + USER + "\",\"type\":\"User\"}").statusCode());
		// The exact string shows that the user belongs to Users and the new group, in that order,
		// and to no other group.
		assertEquals("Users;UserAdminTestGroup;", names(WebAppServer.admin("POST", "/Users/" + USER + "/Services/GetGroups", null)));

		assertEquals(200, WebAppServer.admin("POST", "/Resources/EntityServices/Services/CreateOrganization",
				"{\"name\":\"UserAdminTestOrg\",\"description\":\"\",\"topOUName\":\"UserAdminTestTop\",\"topOUDescription\":\"\"}").statusCode());
		String org = "/Organizations/UserAdminTestOrg/Services/";
		// Adding a unit under an unknown parent answers 500, while adding a member to an unknown
		// unit answers 404.
		assertEquals(500, WebAppServer.admin("POST", org + "AddOrganizationalUnit", "{\"parentName\":\"NoSuchUnit\",\"name\":\"UserAdminTestSub\"}").statusCode());
		assertEquals(200, WebAppServer.admin("POST", org + "AddOrganizationalUnit", "{\"parentName\":\"UserAdminTestTop\",\"name\":\"UserAdminTestSub\"}").statusCode());
		assertEquals(404, WebAppServer.admin("POST", org + "AddMember", "{\"name\":\"NoSuchUnit\",\"member\":\"" + USER + "\",\"type\":\"User\"}").statusCode());
		assertEquals(200, WebAppServer.admin("POST", org + "AddMember", "{\"name\":\"UserAdminTestSub\",\"member\":\"" + USER + "\",\"type\":\"User\"}").statusCode());
		// GetMembers on the sub unit returns only this user, and the user's units come back as
		// organization:unit names.
		assertEquals(USER + ";", names(WebAppServer.admin("POST", org + "GetMembers", "{\"name\":\"UserAdminTestSub\"}")));
		assertTrue(names(WebAppServer.admin("POST", "/Users/" + USER + "/Services/GetOrganizations", null)).contains("UserAdminTestOrg;"));
		assertTrue(names(WebAppServer.admin("POST", "/Users/" + USER + "/Services/GetOrganizationalUnits", null)).contains("UserAdminTestOrg:UserAdminTestSub;"));
	}

	@Test
	void applicationKeyLogsInOnlyFromItsWhitelist() throws Exception {
		assertEquals(200, WebAppServer.admin("POST", "/Resources/EntityServices/Services/CreateApplicationKey",
				"{\"name\":\"UserAdminTestKey\",\"description\":\"\",\"user\":\"" + USER + "\",\"whitelist\":\"10.1.2.3\"}").statusCode());
		HttpResponse<String> id = WebAppServer.admin("POST", "/ApplicationKeys/UserAdminTestKey/Services/GetKeyID", null);
		// The key id is read from KeyID in the first row of GetKeyID.
		String keyId = new JSONObject(id.body()).getJSONArray("rows").getJSONObject(0).getString("KeyID");

		assertEquals(401, withKey(keyId));
		assertEquals(200, WebAppServer.admin("POST", "/ApplicationKeys/UserAdminTestKey/Services/SetIPWhitelist", "{\"list\":\"10.1.2.3,127.0.0.*\"}").statusCode());
		assertEquals(200, withKey(keyId));
	}

	@Test
	void applicationKeyGivenANewIdNoLongerLogsInWithTheOldOne() throws Exception {
		String key = "{\"name\":\"UserAdminTestRekeyed\",\"clientName\":\"c\",\"userNameReference\":\"" + USER + "\"}";
		assertEquals(200, WebAppServer.admin("PUT", "/ApplicationKeys", key).statusCode());
		String oldId = new JSONObject(WebAppServer.admin("GET", "/ApplicationKeys/UserAdminTestRekeyed", null).body()).getString("keyId");
		assertEquals(200, withKey(oldId));
		// A fixed id replaces the generated one through a PUT of the same key JSON with keyId
		// added; afterwards only the new id logs in.
		String newId = "0a1b2c3d-0000-4000-8000-000000000001";
		assertEquals(200, WebAppServer.admin("PUT", "/ApplicationKeys/UserAdminTestRekeyed", new JSONObject(key).put("keyId", newId).toString()).statusCode());
		assertEquals(200, withKey(newId));
		assertEquals(401, withKey(oldId));
	}

	@Test
	void deletingAUnitMovesOnlyItsChildrenUp() throws Exception {
		assertEquals(200, WebAppServer.admin("POST", "/Resources/EntityServices/Services/CreateOrganization",
				"{\"name\":\"UserAdminTestTree\",\"description\":\"\",\"topOUName\":\"UserAdminTestRoot\",\"topOUDescription\":\"\"}").statusCode());
		String org = "/Organizations/UserAdminTestTree/Services/";
		// Each pair is a parent followed by a new child, giving the chain Root, A, B, C; the order
		// matters because each parent must already exist.
		String[][] units = { { "UserAdminTestRoot", "UserAdminTestA" }, { "UserAdminTestA", "UserAdminTestB" }, { "UserAdminTestB", "UserAdminTestC" } };
		for (String[] unit : units)
			assertEquals(200, WebAppServer.admin("POST", org + "AddOrganizationalUnit", "{\"parentName\":\"" + unit[0] + "\",\"name\":\"" + unit[1] + "\"}").statusCode());
		// Deleting A with deleteChildren false should reattach B to Root while C stays under B,
		// which the loop checks through GetParentName.
		assertEquals(200, WebAppServer.admin("POST", org + "DeleteOrganizationalUnit", "{\"name\":\"UserAdminTestA\",\"deleteChildren\":false}").statusCode());
		for (String[] parentAndUnit : new String[][] { { "UserAdminTestRoot", "UserAdminTestB" }, { "UserAdminTestB", "UserAdminTestC" } }) {
			String body = WebAppServer.admin("POST", org + "GetParentName", "{\"name\":\"" + parentAndUnit[1] + "\"}").body();
			assertEquals(parentAndUnit[0], new JSONObject(body).getJSONArray("rows").getJSONObject(0).getString("result"));
		}
	}
}
