/*
 * Holds one menu entry: its link type, destination and target, a default flag, the group
 * references that decide its visibility, and display text. It renders itself as rows for two table
 * shapes and converts to and from XML and JSON; each reader accepts the field names its matching
 * writer produces.
 */
package com.brilabex.navigation;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MenuItem {

    String _linkType = "";
    String _linkDestination = "";
    /**
     * For items of the menu link type, this holds the name of the submenu that Menu.loadMenuItems
     * looks up. Items of other link types are emitted as rows with this value unchanged.
     */
    String _linkTarget = "";
    Boolean _isDefault = false;
    /**
     * When non-empty, Menu.loadMenuItems checks these groups instead of the owning menu's groups.
     * When empty, the item falls back to the menu's groups.
     */
    EntityReferenceCollection _groups = new EntityReferenceCollection();
    String _title = "";
    String _description = "";
    String _imageURL = "";

    public String getLinkType() {
        return _linkType;
    }

    public void setLinkType(String value) {
        _linkType = value;
    }

    public String getLinkDestination() {
        return _linkDestination;
    }

    public void setLinkDestination(String value) {
        _linkDestination = value;
    }

    public Boolean isDefault() {
        return _isDefault;
    }

    public void setDefault(Boolean value) {
        _isDefault = value;
    }

    public String getLinkTarget() {
        return _linkTarget;
    }

    public void setLinkTarget(String value) {
        _linkTarget = value;
    }

    public void setGroups(EntityReferenceCollection value) {
        _groups = value;
    }
    public EntityReferenceCollection getGroups() {
        return _groups;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String value) {
        _title = value;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String value) {
        _description = value;
    }

    public String getImageURL() {
        return _imageURL;
    }

    public void setImageURL(String value) {
        _imageURL = value;
    }

    /**
     * Builds the full row for the MenuItem table: the entry columns plus the group references as a
     * nested table. MenuItemCollection.toInfoTable uses it.
     */
    public ValueCollection toValueCollection()
    {
        ValueCollection values = toEntryValueCollection();
        values.put("groups", new InfoTablePrimitive(_groups.toInfoTable()));
        return values;
    }
    /**
     * Builds a MenuEntry row with no groups column. Menu.loadMenuItems adds parentMenuId and
     * menuId to it, which is why those keys are left out here.
     */
    public ValueCollection toEntryValueCollection()
    {
        ValueCollection values = new ValueCollection();

        values.put("linkType", new StringPrimitive(_linkType));
        values.put("linkDestination", new StringPrimitive(_linkDestination));
        values.put("linkTarget", new StringPrimitive(_linkTarget));
        values.put("isDefault", new BooleanPrimitive(_isDefault));
        values.put("title", new StringPrimitive(_title));
        values.put("description", new StringPrimitive(_description));
        values.put("imageURL", new StringPrimitive(_imageURL));
        return values;
    }

    /**
     * DOM returns an empty string for an absent attribute, so each string field becomes empty when
     * its attribute is missing.
     */
    public static MenuItem fromXML(Element element) throws Exception {
        MenuItem item = new MenuItem();
        item.setLinkType(element.getAttribute("linkType"));
        item.setLinkDestination(element.getAttribute("linkDestination"));
        item.setLinkTarget(element.getAttribute("linkTarget"));
        String isDefault = element.getAttribute("isDefault");
        try {
            // parseBoolean gives true only for true in any letter case. An absent or different
            // value gives false.
            item.setDefault(Boolean.parseBoolean(isDefault));
        } catch (Exception eParse) {
            item.setDefault(false);
        }

        // Starts empty so that an item without a GroupReferences child still gets a non-null
        // collection.
        EntityReferenceCollection groups = new EntityReferenceCollection();
        Element elementGroups =
            XMLUtilities.getChildElementByTagName(element,
                BrilabexRelationshipTypes.GroupReferences.name());
        if (elementGroups != null) {
            // Update legacy nodes
            NodeList nlLegacyMembers = elementGroups.getElementsByTagName(BrilabexRelationshipTypes.GroupReference.name());
            for(int j = 0; j < nlLegacyMembers.getLength(); j++) {
                Element eMember = (Element)nlLegacyMembers.item(j);
                eMember.getOwnerDocument().renameNode(eMember, null, BrilabexRelationshipTypes.Member.name());
            }

            groups =
                EntityReferenceCollection.fromXMLWithDefault(
                        elementGroups,
                        BrilabexRelationshipTypes.Group);
        }

        item.setGroups(groups);

        item.setTitle(element.getAttribute("title"));
        item.setDescription(element.getAttribute("description"));
        item.setImageURL(element.getAttribute("imageURL"));
        return item;
    }

    /**
     * Writes every field as an attribute and always appends a GroupReferences child, even when it
     * is empty; fromXML reads that child back.
     */
    public Element toXML(Document doc, String name) throws Exception {
        Element element = doc.createElement(name);

        element.setAttribute("linkType", getLinkType());
        element.setAttribute("linkDestination", getLinkDestination());
        element.setAttribute("linkTarget", getLinkTarget());
        element.setAttribute("isDefault", Boolean.toString(isDefault()));

        // GroupReferences
        Element eEntityReferences =
            getGroups()
                .toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.GroupReferences.name());
        element.appendChild(eEntityReferences);

        element.setAttribute("title", getTitle());
        element.setAttribute("description", getDescription());
        element.setAttribute("imageURL", getImageURL());

        return element;
    }


    /**
     * optString without a default returns an empty string for absent keys, and isDefault falls
     * back to false. A sparse object therefore yields an item with empty fields and no groups.
     */
    public static MenuItem fromJSON(JSONObject jsonObject) throws Exception {
        MenuItem item = new MenuItem();

        item.setLinkType(jsonObject.optString("linkType"));
        item.setLinkDestination(jsonObject.optString("linkDestination"));
        item.setLinkTarget(jsonObject.optString("linkTarget"));
        item.setDefault(jsonObject.optBoolean("isDefault", false));

        // GroupReferences
        EntityReferenceCollection groups = new EntityReferenceCollection();
        JSONArray jsonEntityReferences = jsonObject.optJSONArray("groupReferences");
        if (jsonEntityReferences != null) {
            groups = EntityReferenceCollection.fromJSONWithDefault(jsonEntityReferences, BrilabexRelationshipTypes.Group);
        }
        item.setGroups(groups);

        item.setTitle(jsonObject.optString("title"));
        item.setDescription(jsonObject.optString("description"));
        item.setImageURL(jsonObject.optString("imageURL"));
        return item;
    }

    /**
     * Writes the keys fromJSON reads, with the groups stored under groupReferences as a JSON
     * array.
     */
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        jsonObject.put("linkType", getLinkType());
        jsonObject.put("linkDestination", getLinkDestination());
        jsonObject.put("linkTarget", getLinkTarget());
        jsonObject.put("isDefault", isDefault());

        // GroupReferences
        JSONArray jsonEntityReferences = getGroups().toJSON();
        jsonObject.put("groupReferences", jsonEntityReferences);

        jsonObject.put("title", getTitle());
        jsonObject.put("description", getDescription());
        jsonObject.put("imageURL", getImageURL());

        return jsonObject;
    }
}
