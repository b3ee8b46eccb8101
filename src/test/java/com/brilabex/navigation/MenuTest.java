/*
 * Checks, through the admin HTTP interface of the shared test server, that asking a menu for its
 * effective form flattens nested menus into ordered rows, each with an id, its parent's id and a
 * title. The test stores two menus that link to each other, requests the main one's effective menu
 * and compares every row in order.
 */
package com.brilabex.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.testing.WebAppServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MenuTest {
	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Builds one menu item as a JSON object by plain concatenation, so the values must not contain
	 * quotes or backslashes.
	 */
	private static String item(String type, String target, String title) {
		return "{\"linkType\":\"" + type + "\",\"linkTarget\":\"" + target + "\",\"title\":\"" + title + "\"}";
	}

	@Test
	void effectiveMenuExpandsSubmenusOnceWithDottedIds() throws Exception {
		// the submenu links back to the main menu: that link is skipped rather than followed again
		WebAppServer.admin("PUT", "/Menus", "{\"name\":\"MenuTestSub\",\"menuLabel\":\"Sub\",\"menuItems\":["
				+ item("Mashup", "MenuTestB", "Leaf B") + "," + item("Menu", "MenuTestMain", "Back") + "]}");
		WebAppServer.admin("PUT", "/Menus", "{\"name\":\"MenuTestMain\",\"menuLabel\":\"Main\",\"menuItems\":["
				+ item("Mashup", "MenuTestA", "Leaf A") + "," + item("Menu", "MenuTestSub", "Sub") + "," + item("Hyperlink", "http://x", "Leaf C") + "]}");
		JSONArray rows = new JSONObject(WebAppServer.admin("POST", "/Menus/MenuTestMain/Services/GetEffectiveMenu", "{}").body()).getJSONArray("rows");
		// Expected rows in order. The root row has an empty parent. Leaf C is the third item but
		// gets _1, because the submenu before it takes a dotted id instead of a numbered one. The
		// submenu's own leaf uses that dotted id as its parent. The Back link yields no row.
		String[][] expected = { { "MenuTestMain", "", "Main" }, { "MenuTestMain_0", "MenuTestMain", "Leaf A" },
				{ "MenuTestMain.MenuTestSub", "MenuTestMain", "Sub" }, { "MenuTestMain.MenuTestSub_0", "MenuTestMain.MenuTestSub", "Leaf B" },
				{ "MenuTestMain_1", "MenuTestMain", "Leaf C" } };
		// The row count is checked first, so a missing or extra row fails before the per-field
		// checks.
		assertEquals(expected.length, rows.length());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i][0], rows.getJSONObject(i).getString("menuId"));
			assertEquals(expected[i][1], rows.getJSONObject(i).getString("parentMenuId"));
			assertEquals(expected[i][2], rows.getJSONObject(i).getString("title"));
		}
	}
}
