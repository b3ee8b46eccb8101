/*
 * Stores a navigation menu entity: a label, an image URL, group references and an ordered list of
 * items, and exposes two services that return either the raw items or the effective menu for the
 * caller. loadEffectiveMenu walks the menu and, through MenuManager, each submenu an item links
 * to. It keeps only the items the caller's groups allow and emits a flat MenuEntry table whose
 * parentMenuId and menuId columns encode the tree. The XML and JSON writers also embed an
 * effective menu built under a super-user context, so their output depends on which submenus
 * MenuManager can resolve at that moment.
 */
package com.brilabex.navigation;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.MenuManager;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Binds two list-style mappings to the services defined below: EffectiveMenu to GetEffectiveMenu
 * and MenuItems to GetMenuItems. Neither mapping has a query or delete service.
 */
@BrilabexServiceMappings(
    mappings = {
        @BrilabexServiceMapping(
            name = "EffectiveMenu",
            description = "Effective Menu",
            queryService = "",
            deleteService = "",
            listService = "GetEffectiveMenu"),
        @BrilabexServiceMapping(
            name = "MenuItems",
            description = "Menu items",
            queryService = "",
            deleteService = "",
            listService = "GetMenuItems")
    })
public class Menu extends ServiceProviderEntity {
    // loadMenuItems treats an item with this link type as a reference to another menu. It recurses
    // into the menu named by the item's link target instead of emitting a row for the item. This
    // value is also the linkType written on a menu's own row.
    public static final String LINKTYPE_MENU = "Menu";
    public static final String LINKTYPE_MASHUP = "Mashup";
    public static final String LINKTYPE_HYPERLINK = "Hyperlink";
    // Parent ID given to the top-level menu entry of an effective menu.
    public static final String ROOT_ID = "";

    private static Logger _logger =
        LogUtilities.getInstance().getApplicationLogger(Menu.class);
    private String _menuLabel = "";
    private String _imageURL = "";
    // These are the menu's own group references. loadMenuItems checks them for any item that has
    // no group references of its own.
    private EntityReferenceCollection _groups = new EntityReferenceCollection();
    // The list order sets the row order in both the raw item table and the effective menu, and it
    // also drives the numbering of leaf ids.
    private MenuItemCollection _menuitems = new MenuItemCollection();

    @Override
    public void initializeEntity() throws Exception {
        super.initializeEntity();
    }

    public InfoTable getMenuItemsAsInfoTable() throws Exception {
        return _menuitems.toInfoTable();
    }

    public String getMenuLabel() {
        return _menuLabel;
    }

    public String getImageURL() {
        return _imageURL;
    }

    public void setImageURL(String value) {
        this._imageURL = value;
    }

    public void setGroups(EntityReferenceCollection value) {
        _groups = value;
    }
    public EntityReferenceCollection getGroups() {
        return _groups;
    }
    /**
     * Returns one EntityReferenceCollection which contains a union of all EntityReferences
     * for the menu and its menu items.
     */
    public EntityReferenceCollection getAllGroupReferences() {
        EntityReferenceCollection allGroups = new EntityReferenceCollection();
        allGroups.addMembers(getGroups());

        for (MenuItem item : getMenuItems()) {
            allGroups.addMembers(item.getGroups());
        }

        return allGroups;
    }
    public void setMenuLabel(String value) {
        _menuLabel = value;
    }
    public MenuItemCollection getMenuItems() {
        return _menuitems;
    }
    public void setMenuItems(MenuItemCollection values) {
        _menuitems = values;
    }

    @BrilabexServiceDefinition(
        name = "GetMenuItems",
        description = "Get menu items for this menu",
        category = "MenuItems")
    @BrilabexServiceResult(
        name = "MenuItems",
        description = "Menu items",
        baseType = "INFOTABLE",
        aspects = {"dataShape:MenuEntry"})
    public InfoTable GetMenuItems() throws Exception {
        return getMenuItemsAsInfoTable();
    }

    @BrilabexServiceDefinition(
        name = "GetEffectiveMenu",
        description = "Get menu items for the current user",
        category = "MenuItems")
    @BrilabexServiceResult(
        name = "MenuItems",
        description = "Menu items",
        baseType = "INFOTABLE",
        aspects = {"dataShape:MenuEntry"})
    public InfoTable GetEffectiveMenu() throws Exception {
        return loadEffectiveMenu(ThreadLocalContext.getSecurityContext());
    }

    // Starts the walk at this menu with the root parent id and a fresh set of visited names, so
    // cycle detection does not carry over between calls. The MenuEntry shape matches the rows that
    // Menu and MenuItem both emit through toEntryValueCollection.
    public InfoTable loadEffectiveMenu(SecurityContext securityContext) throws Exception {
        // Build up a list of all menuitems applicable to this user.
        InfoTable menuItems = InfoTableInstanceFactory.createInfoTableFromDataShape("MenuEntry");
        HashSet<String> referencedMenuList = new HashSet<>();
        String parentId = Menu.ROOT_ID;
        loadMenuItems(this, parentId, menuItems, referencedMenuList, securityContext);
        return menuItems;
    }

    // Appends rows depth-first: first a row for the menu itself, then, for each permitted item in
    // list order, either the linked submenu's rows or one row for the item. A menu with no
    // permitted items adds nothing, and its submenus are not visited. The caller owns menuItems
    // and referencedMenuList, which are shared across the whole recursion.
    public void loadMenuItems(Menu menu,
            String parentID,
            InfoTable menuItems,
            HashSet<String> referencedMenuList,
            SecurityContext securityContext) throws Exception {
        String menuName = menu.getName();
        // Names are recorded for the whole traversal, not just the current branch. A menu reached
        // a second time by any path is therefore logged and skipped, and this also stops reference
        // cycles from recursing without end.
        if (referencedMenuList.contains(menuName))  {
            _logger.error("There is a recursive reference to menu [" + menuName + "] in menu " + this.getName() + " within parent menu " + parentID);
            return;
        }
        // The name is recorded before the permission check, so a menu that ends up adding no rows
        // still counts as visited.
        referencedMenuList.add(menuName);
        // A menu only adds its menu items if the user is privileged to see the menu OR its items. So first
        // determine if the user can view any menuitems.
        ArrayList<MenuItem> permittedItems = new ArrayList<>();

        for (MenuItem menuitem : menu.getMenuItems()) {

            // Super-user and administrative contexts see every item without any group check.
            boolean permitted = securityContext.isSuperUserContext()
                    || securityContext.isAdministrativeAccount();
            if (!permitted) {
                // If the caller's group collection is null, nothing is permitted beyond the
                // privileged case above.
                EntityReferenceCollection groups = securityContext.getGroups();

                if(null != groups) {

                    //If the menu item contains groups/org references
                    if(menuitem.getGroups().size() > 0) {


                        // An item's own group references take precedence: when it has any, only
                        // those are checked and the menu's groups are ignored. A single match is
                        // enough.
                        for(EntityReference group : menuitem.getGroups()) {

                            if(groups.containsMember(group.getName(),
                                    RelationshipTypes.BrilabexRelationshipTypes.Group)) {

                                permitted = true;
                                break;
                            }
                        }
                    }
                    //If there aren't groups/org references at the menu item, but there are groups/org
                    //references at the top level, use those
                    else {

                        // If neither the item nor the menu has group references, the item stays
                        // hidden from callers without privilege.
                        for(EntityReference group : menu.getGroups()) {

                            if(groups.containsMember(group.getName(),
                                    RelationshipTypes.BrilabexRelationshipTypes.Group)) {

                                permitted = true;
                                break;
                            }
                        }

                    }

                }

            }
            if(permitted) {
                permittedItems.add(menuitem);
            }

        }
        String newParentID;
        // Builds the dotted path of menu names that serves as this menu's id and as its children's
        // parent id. For example, root menu Main called with parent "" gets Main, its submenu
        // Tools gets Main.Tools, and a submenu of Tools named Extras gets Main.Tools.Extras.
        if (StringUtilities.isNullOrEmpty(parentID)) {
            newParentID = menu.getName();
        } else {
            newParentID = parentID + "." + menu.getName();
        }
        if (permittedItems.size() > 0) {
            // The menu row keeps the caller's parentID as its parent, so the root row's parent is
            // ROOT_ID and each submenu row points at the menu that linked it.
            ValueCollection menuValues = menu.toEntryValueCollection();
            menuValues.put("parentMenuId", new StringPrimitive(parentID));
            menuValues.put("menuId", new StringPrimitive(newParentID));
            menuItems.addRow(menuValues);
            // Numbers leaf items only; submenu items do not advance the counter. For example,
            // items [Hyperlink, Menu, Mashup] under Main give Main_0 for the first and Main_1 for
            // the third, with the submenu's rows placed between them.
            int entryIndex = 0;
            for (MenuItem menuitem : permittedItems) {
                if (menuitem.getLinkType().equals(Menu.LINKTYPE_MENU)) {
                    // A submenu that MenuManager cannot find by name is logged and skipped, and
                    // the remaining items are still processed.
                    Menu subMenu = MenuManager.getInstance().getEntityDirect(menuitem.getLinkTarget());
                    if (subMenu != null) {
                        loadMenuItems(subMenu, newParentID, menuItems, referencedMenuList, securityContext);
                    } else {
                        _logger.warn("Submenu " + menuitem.getLinkTarget() + " in " + menu.getName() + " does not exist");
                    }
                } else {
                    ValueCollection menuItemValues = menuitem.toEntryValueCollection();
                    menuItemValues.put("parentMenuId", new StringPrimitive(newParentID));
                    menuItemValues.put("menuId", new StringPrimitive(newParentID + "_" + Integer.toString(entryIndex)));
                    entryIndex++;
                    menuItems.addRow(menuItemValues);
                }
            }
        }
    }

    // Builds the MenuEntry header row for a menu. linkType is always the menu type and
    // linkPriority is fixed at 0; parentMenuId and menuId are added by loadMenuItems.
    public ValueCollection toEntryValueCollection() {
        ValueCollection values = new ValueCollection();
        values.put("linkType", new StringPrimitive(LINKTYPE_MENU));
        values.put("linkPriority", new NumberPrimitive(0));
        values.put("title", new StringPrimitive(getMenuLabel()));
        values.put("description", new StringPrimitive(getDescription()));
        values.put("imageURL", new StringPrimitive(getImageURL()));
        return values;
    }

    // Returns a one-row table holding the base entity values plus the label, the image URL and the
    // nested item and group tables. Any exception raised while building it, including from the
    // nested tables, yields a new empty InfoTable instead of being thrown.
    @Override
    public InfoTable toInfoTable() {
        InfoTable it;
        try {
            it = InfoTableInstanceFactory.createInfoTableFromType(BrilabexRelationshipTypes.Menu);
            ValueCollection values = super.toValueCollection();
            values.put("menuLabel", new StringPrimitive(getMenuLabel()));
            values.put("imageURL", new StringPrimitive(getImageURL()));
            values.put("menuItems", new InfoTablePrimitive(getMenuItems().toInfoTable()));
            values.put("groupReferences", new InfoTablePrimitive(getGroups().toInfoTable()));
            it.addRow(values);
        } catch (Exception e) {
            it = new InfoTable();
        }
        return it;
    }

    @Override
    public BrilabexRelationshipTypes getEntityType() {
        return BrilabexRelationshipTypes.Menu;
    }

    // Reads the common entity attributes first, then the menu attributes and the MenuItems and
    // GroupReferences children. An absent child element leaves the matching field at its empty
    // default.
    public static Menu fromXML(Element element) throws Exception {
        Menu entity = new Menu();

        // Read the attributes from the element that are common to all entities
        entity.readRootEntityFromXML(element);
        String imageURL = element.getAttribute("imageURL");
        if (imageURL != null) {
            entity.setImageURL(imageURL);
        }
        String menuLabel = element.getAttribute("menuLabel");
        if (menuLabel != null) {
            entity.setMenuLabel(menuLabel);
        }
        Element elementMenuItems =
            XMLUtilities.getChildElementByTagName(element,
                BrilabexRelationshipTypes.MenuItems.name());
        if (elementMenuItems != null) {
            MenuItemCollection menuItems = MenuItemCollection.fromXML(elementMenuItems);
            entity.setMenuItems(menuItems);
        }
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

            EntityReferenceCollection groups =
                EntityReferenceCollection.fromXMLWithDefault(
                        elementGroups,
                        BrilabexRelationshipTypes.Group);
            entity.setGroups(groups);
        }

        return entity;
    }

    // Writes the stored fields, then appends an effectiveMenu element computed with a fresh
    // super-user context, so it lists every item of every resolvable submenu regardless of groups.
    // fromXML does not read this element back.
    @Override
    public Element toXML(Document doc, String name) throws Exception {
        Element element = doc.createElement(name);

        // Write the attributes to the element that are common to all entities
        writeRootEntityToXML(element);

        // Write the entity-specific attributes
        element.setAttribute("menuLabel", getMenuLabel());
        element.setAttribute("imageURL", getImageURL());

        Element eMenuItems =
            getMenuItems()
                .toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.MenuItems.name());
        element.appendChild(eMenuItems);

        // GroupReferences
        Element eEntityReferences =
            getGroups()
                .toXML(doc, RelationshipTypes.BrilabexRelationshipTypes.GroupReferences.name());
        element.appendChild(eEntityReferences);

        // Effective Menu
        InfoTable itEffectiveMenu = loadEffectiveMenu(SecurityContext.createSuperUserContext());
        Element eEffectiveMenu = itEffectiveMenu.toXML(doc, "effectiveMenu");
        element.appendChild(eEffectiveMenu);

        return element;
    }


    // A missing menuLabel becomes the literal ??? and a missing imageURL becomes empty. Unlike
    // fromXML, the groups are always replaced, with an empty collection when groupReferences is
    // absent.
    public static Menu fromJSON(JSONObject jsonObject) throws Exception {
        Menu entity = new Menu();

        // Read the attributes from the element that are common to all entities
        entity.readRootEntityFromJSON(jsonObject);

        entity.setMenuLabel(jsonObject.optString("menuLabel", "???"));
        entity.setImageURL(jsonObject.optString("imageURL", ""));

        // MenuItems
        JSONArray jsonMenuItems = jsonObject.optJSONArray("menuItems");
        if (jsonMenuItems != null) {
            MenuItemCollection menuItems = MenuItemCollection.fromJSON(jsonMenuItems);
            entity.setMenuItems(menuItems);
        }

        // GroupReferences
        EntityReferenceCollection groups = new EntityReferenceCollection();
        JSONArray jsonEntityReferences = jsonObject.optJSONArray("groupReferences");
        if (jsonEntityReferences != null) {
            groups = EntityReferenceCollection.fromJSONWithDefault(jsonEntityReferences, BrilabexRelationshipTypes.Group);
        }
        entity.setGroups(groups);
        return entity;
    }

    @Override
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        // Write the attributes to the element that are common to all entities
        writeRootEntityToJSON(jsonObject);

        // Write the entity-specific attributes
        jsonObject.put("menuLabel", getMenuLabel());
        jsonObject.put("imageURL", getImageURL());

        // MenuItems
        jsonObject.put("menuItems", getMenuItems().toJSON());

        // GroupReferences
        jsonObject.put("groupReferences", getGroups().toJSON());

        // Effective Menu
        InfoTable itEffectiveMenu = loadEffectiveMenu(SecurityContext.createSuperUserContext());
        JSONObject jsonEffectiveMenu = itEffectiveMenu.toJSON();
        jsonObject.put("effectiveMenu", jsonEffectiveMenu);

        return jsonObject;
    }

}
