/*
 * Keeps an ordered list of menu items and converts it to two table shapes and to and from XML and
 * JSON, one item at a time through MenuItem. List order is kept in every conversion, and Menu
 * relies on it when it builds rows and numbers leaf ids.
 */
package com.brilabex.navigation;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.InfoTable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@SuppressWarnings("serial")
public class MenuItemCollection extends ArrayList<MenuItem> {

    /**
     * Each row includes the item's nested group table; Menu uses this for the raw item listing.
     */
    public InfoTable toInfoTable() throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.MenuItem);
        for (MenuItem item : this) {
            it.addRow(item.toValueCollection());
        }
        return it;
    }

    /**
     * Produces rows in the MenuEntry shape without groups or ids, the same shape that
     * Menu.loadEffectiveMenu fills.
     */
    public InfoTable toEntryInfoTable() throws Exception {
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("MenuEntry");
        for (MenuItem item : this) {
            it.addRow(item.toEntryValueCollection());
        }
        return it;
    }


    /**
     * Reads only the elements that XMLUtilities.getChildElementsByTagName returns for the MenuItem
     * tag, in the order returned.
     */
    public static MenuItemCollection fromXML(Element element) throws Exception {
        MenuItemCollection collection = new MenuItemCollection();

        ArrayList<Element> nlElements =
            XMLUtilities.getChildElementsByTagName(element, BrilabexRelationshipTypes.MenuItem.name());

        for (int i = 0; i < nlElements.size(); i++) {
            Element eThing = nlElements.get(i);
            MenuItem item = MenuItem.fromXML(eThing);
            collection.add(item);
        }
        return collection;
    }

    /**
     * Writes each item as a MenuItem element, the tag that fromXML looks for.
     */
    public Element toXML(Document doc, String name) throws Exception {
        Element eMenuItems = doc.createElement(name);
        for (MenuItem item : this) {
            Element eMenuItem =
                item.toXML(doc, BrilabexRelationshipTypes.MenuItem.name());
            eMenuItems.appendChild(eMenuItem);
        }
        return eMenuItems;
    }


    /**
     * getJSONObject throws if an entry is not a JSON object, so one bad entry fails the whole
     * read.
     */
    public static MenuItemCollection fromJSON(JSONArray jsonArray) throws Exception {
        MenuItemCollection collection = new MenuItemCollection();

        int nRows = jsonArray.length();
        for (int rowNo = 0; rowNo < nRows; rowNo++) {
            JSONObject jsonRow = jsonArray.getJSONObject(rowNo);
            MenuItem item = MenuItem.fromJSON(jsonRow);
            collection.add(item);
        }

        return collection;
    }


    public JSONArray toJSON() throws Exception {
        JSONArray jsonArray = JSONUtilities.createJSONArray();

        for (MenuItem item : this) {
            jsonArray.put(item.toJSON());
        }
        return jsonArray;
    }

}
