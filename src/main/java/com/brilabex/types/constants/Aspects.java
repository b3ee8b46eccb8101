/*
 * Defines the well-known aspect names as string constants and static lookup tables that map each
 * aspect name to the BaseTypes value its setting holds. A static initializer fills the tables
 * once, when the class loads: one map holding every well-known aspect, one map per base type for
 * aspects tied to that value type, and one map per kind of definition (field, parameter, property,
 * service, subscription, event, root entity). getAspectType reads the full map and falls back to
 * STRING. isTypeSpecific flags the aspects whose value type follows the owning field.
 * createQualifiedName and splitQualifiedName build and break apart dot-joined names. The maps are
 * public, non-final static fields, so any caller can change them after the initializer has run.
 */
package com.brilabex.types.constants;

import com.brilabex.types.BaseTypes;

import java.util.HashMap;

/**
 * This class captures the definitions of any "well known" aspects. Users can create any aspect, so this doesn't need
 * to be comprehensive. For those aspects with a well known meaning in the framework core or with special meaning in
 * reporting these are the definitions.
 * 
 * TODO: Ensure complete mapping of aspects to objects and properties.
 * 
 */
public class Aspects {

    public static final String ASPECT_PREFIX                = "aspect";
    /**
     * Both createQualifiedName overloads join with this, and splitQualifiedName turns it into a
     * regex by putting a backslash in front. That escapes only the first character, so the
     * delimiter must stay a single character for the split to match what the join built.
     */
    public static final String ASPECT_DELIMITER             = ".";

    /**
     * The value of this aspect is a data shape name. It appears in ALL_ASPECTS and in the
     * INFOTABLE entry of ASPECTS_BY_BASETYPE, both with DATASHAPENAME.
     */
    public static final String ASPECT_DATASHAPE             = "dataShape";
    public static final String ASPECT_LOCALDATASHAPE        = "localDataShape";

    public static final String ASPECT_ISNULLABLE            = "isNullable";
    public static final String ASPECT_ISDELETED             = "isDeleted";
    public static final String ASPECT_TOOLTIP               = "tooltip";
    public static final String ASPECT_FRIENDLYNAME          = "friendlyName";

    public static final String ASPECT_PATTERN               = "pattern";

    public static final String ASPECT_MINIMUMVALUE          = "minimumValue";
    public static final String ASPECT_MAXIMUMVALUE          = "maximumValue";
    /**
     * Every map records defaultValue as STRING, even under NUMBER and INTEGER, and it is one of
     * the three names that isTypeSpecific reports as true.
     */
    public static final String ASPECT_DEFAULTVALUE          = "defaultValue";
    public static final String ASPECT_SELECTOPTIONS         = "selectOptions";
    public static final String ASPECT_UNITS                 = "units";

    public static final String ASPECT_CACHETIME             = "cacheTime";

    public static final String ASPECT_THINGSHAPE            = "thingShape";
    public static final String ASPECT_THINGTEMPLATE         = "thingTemplate";
    public static final String ASPECT_MASHUPTYPE            = "mashupType";
    public static final String ASPECT_TAGTYPE               = "tagType";

    // boolean
    public static final String ASPECT_ISPRIMARYKEY          = "isPrimaryKey";
    /**
     * isRequired is the only aspect placed in PARAMETER_DEFINITION_ASPECTS.
     */
    public static final String ASPECT_ISREQUIRED            = "isRequired";
    public static final String ASPECT_ISENTITYDATASHAPE     = "isEntityDataShape";
    public static final String ASPECT_ISHIDDEN              = "isHidden";

    public static final String ASPECT_ISSTREAMENTRY         = "isStreamEntry";
    public static final String ASPECT_ISDATATABLEENTRY      = "isDataTableEntry";
    public static final String ASPECT_ISCONTENTCRAWLERENTRY = "isContentCrawlerEntry";

    /**
     * isAsync is shared by SERVICE_DEFINITION_ASPECTS and SUBSCRIPTION_ASPECTS.
     */
    public static final String ASPECT_ISASYNC               = "isAsync";
    public static final String ASPECT_ISADMIN               = "isAdmin";
    public static final String ASPECT_ISREMOTE              = "isRemote";
    public static final String ASPECT_ISUSER                = "isUser";
    /**
     * Although it sits among the boolean flags, expression maps to STRING in ALL_ASPECTS and is
     * put in no per-kind or per-type map.
     */
    public static final String ASPECT_EXPRESSION            = "expression";
    public static final String ASPECT_ISSYSTEMSHAPE         = "isSystemShape";

    public static final String ASPECT_ISALLOWOVERRIDE       = "isAllowOverride";
    /**
     * isEditable appears in the property, service and event definition maps, each time as BOOLEAN.
     */
    public static final String ASPECT_ISEDITABLE            = "isEditable";

    public static final String ASPECT_ISPERSISTENT          = "isPersistent";
    public static final String ASPECT_ISBUILTIN             = "isBuiltIn";
    public static final String ASPECT_ISREADONLY            = "isReadOnly";

    public static final String ASPECT_DATACHANGETYPE        = "dataChangeType";
    public static final String ASPECT_DATACHANGETHRESHOLD   = "dataChangeThreshold";

    public static final String ASPECT_ISFOLDED              = "isFolded";

    // Entity Types
    public static final String ASPECT_ISSYSTEMOBJECT           = "isSystemObject";
    /**
     * All five entity-type flags go into ROOT_ENTITY_ASPECTS as BOOLEAN, together with
     * isSystemShape.
     */
    public static final String ASPECT_ISEDITABLESYSTEMOBJECT   = "isEditableSystemObject";
    public static final String ASPECT_ISEDITABLEEXTENSIONOBJECT= "isEditableExtensionObject";
    public static final String ASPECT_ISTHEMEOBJECT            = "isThemeObject";
    public static final String ASPECT_ISEXTENSION              = "isExtension";

    /**
     * Holds every aspect-name constant declared above, mapped to the base type of its value, and
     * is the only table getAspectType reads. The prefix and delimiter constants are not aspect
     * names and have no entry.
     */
    public static HashMap<String, BaseTypes> ALL_ASPECTS                        = new HashMap<String, BaseTypes>();
    /**
     * Each per-kind map below holds a subset of ALL_ASPECTS' keys, and each shared key has the
     * same value type in both, so a lookup in either map agrees.
     */
    public static HashMap<String, BaseTypes> FIELD_DEFINITION_ASPECTS           = new HashMap<String, BaseTypes>();
    public static HashMap<String, BaseTypes> PARAMETER_DEFINITION_ASPECTS       = new HashMap<String, BaseTypes>();
    public static HashMap<String, BaseTypes> PROPERTY_DEFINITION_ASPECTS        = new HashMap<String, BaseTypes>();
    public static HashMap<String, BaseTypes> SERVICE_DEFINITION_ASPECTS         = new HashMap<String, BaseTypes>();
    public static HashMap<String, BaseTypes> SUBSCRIPTION_ASPECTS               = new HashMap<String, BaseTypes>();
    public static HashMap<String, BaseTypes> EVENT_DEFINITION_ASPECTS           = new HashMap<String, BaseTypes>();
    public static HashMap<String, BaseTypes> ROOT_ENTITY_ASPECTS                = new HashMap<String, BaseTypes>();
    /**
     * Keyed by the base type of the field that carries the aspects. The initializer gives every
     * BaseTypes constant its own map, so get with a non-null key never returns null. Only
     * INFOTABLE, THINGNAME, NUMBER, INTEGER and STRING receive entries; every other base type
     * keeps an empty map.
     */
    public static HashMap<BaseTypes, HashMap<String, BaseTypes>> ASPECTS_BY_BASETYPE   = new HashMap<BaseTypes, HashMap<String, BaseTypes>>();

    // Static constructor
    static {
        // This has to run before the get(...).put calls further down. Without it those calls would
        // hit null and throw during class initialization, leaving the class unusable.
        for (BaseTypes baseType : BaseTypes.values()) {
            ASPECTS_BY_BASETYPE.put(baseType, new HashMap<String, BaseTypes>());
        }

        // The Root aspects
        ALL_ASPECTS.put(ASPECT_DATASHAPE, BaseTypes.DATASHAPENAME);
        ALL_ASPECTS.put(ASPECT_LOCALDATASHAPE, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_THINGSHAPE, BaseTypes.THINGSHAPENAME);
        ALL_ASPECTS.put(ASPECT_THINGTEMPLATE, BaseTypes.THINGTEMPLATENAME);
        ALL_ASPECTS.put(ASPECT_MASHUPTYPE, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_TAGTYPE, BaseTypes.STRING);

        // ALL_ASPECTS records the bounds as NUMBER. Only the INTEGER entry of ASPECTS_BY_BASETYPE
        // records them as INTEGER.
        ALL_ASPECTS.put(ASPECT_MINIMUMVALUE, BaseTypes.NUMBER);
        ALL_ASPECTS.put(ASPECT_MAXIMUMVALUE, BaseTypes.NUMBER);
        ALL_ASPECTS.put(ASPECT_DEFAULTVALUE, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_UNITS, BaseTypes.STRING);

        // cacheTime is stored here and in PROPERTY_DEFINITION_ASPECTS, both as NUMBER.
        ALL_ASPECTS.put(ASPECT_CACHETIME, BaseTypes.NUMBER);

        ALL_ASPECTS.put(ASPECT_PATTERN, BaseTypes.STRING);
        // pattern and selectOptions are stored as STRING here and again in the STRING entry of
        // ASPECTS_BY_BASETYPE.
        ALL_ASPECTS.put(ASPECT_SELECTOPTIONS, BaseTypes.STRING);

        ALL_ASPECTS.put(ASPECT_EXPRESSION, BaseTypes.STRING);

        ALL_ASPECTS.put(ASPECT_DATACHANGETYPE, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_DATACHANGETHRESHOLD, BaseTypes.NUMBER);

        ALL_ASPECTS.put(ASPECT_ISPRIMARYKEY, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISPERSISTENT, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISBUILTIN, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISREADONLY, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISREQUIRED, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISHIDDEN, BaseTypes.BOOLEAN);

        ALL_ASPECTS.put(ASPECT_ISSYSTEMOBJECT, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISEDITABLESYSTEMOBJECT, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISEDITABLEEXTENSIONOBJECT, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISTHEMEOBJECT, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISEXTENSION, BaseTypes.BOOLEAN);

        ALL_ASPECTS.put(ASPECT_ISENTITYDATASHAPE, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISSTREAMENTRY, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISDATATABLEENTRY, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISCONTENTCRAWLERENTRY, BaseTypes.BOOLEAN);

        ALL_ASPECTS.put(ASPECT_ISEDITABLE, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISALLOWOVERRIDE, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISNULLABLE, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISDELETED, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISSYSTEMSHAPE, BaseTypes.BOOLEAN);

        ALL_ASPECTS.put(ASPECT_ISASYNC, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISUSER, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISADMIN, BaseTypes.BOOLEAN);
        ALL_ASPECTS.put(ASPECT_ISREMOTE, BaseTypes.BOOLEAN);

        ALL_ASPECTS.put(ASPECT_ISFOLDED, BaseTypes.BOOLEAN);

        ALL_ASPECTS.put(ASPECT_TOOLTIP, BaseTypes.STRING);
        ALL_ASPECTS.put(ASPECT_FRIENDLYNAME, BaseTypes.STRING);

        // the basetype specific aspect mappings
        ASPECTS_BY_BASETYPE.get(BaseTypes.INFOTABLE).put(ASPECT_DATASHAPE, BaseTypes.DATASHAPENAME);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INFOTABLE).put(ASPECT_LOCALDATASHAPE, BaseTypes.STRING);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INFOTABLE).put(ASPECT_ISENTITYDATASHAPE, BaseTypes.BOOLEAN);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INFOTABLE).put(ASPECT_ISSTREAMENTRY, BaseTypes.BOOLEAN);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INFOTABLE).put(ASPECT_ISDATATABLEENTRY, BaseTypes.BOOLEAN);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INFOTABLE).put(ASPECT_ISCONTENTCRAWLERENTRY, BaseTypes.BOOLEAN);

        // A THINGNAME field can carry a shape and a template aspect, whose values are names of the
        // matching entity kinds.
        ASPECTS_BY_BASETYPE.get(BaseTypes.THINGNAME).put(ASPECT_THINGSHAPE, BaseTypes.THINGSHAPENAME);
        ASPECTS_BY_BASETYPE.get(BaseTypes.THINGNAME).put(ASPECT_THINGTEMPLATE, BaseTypes.THINGTEMPLATENAME);

        ASPECTS_BY_BASETYPE.get(BaseTypes.NUMBER).put(ASPECT_MINIMUMVALUE, BaseTypes.NUMBER);
        ASPECTS_BY_BASETYPE.get(BaseTypes.NUMBER).put(ASPECT_MAXIMUMVALUE, BaseTypes.NUMBER);
        ASPECTS_BY_BASETYPE.get(BaseTypes.NUMBER).put(ASPECT_DEFAULTVALUE, BaseTypes.STRING);
        ASPECTS_BY_BASETYPE.get(BaseTypes.NUMBER).put(ASPECT_UNITS, BaseTypes.STRING);

        // For integer fields the bounds are typed INTEGER. getAspectType does not read this map,
        // so getAspectType("minimumValue") still returns NUMBER.
        ASPECTS_BY_BASETYPE.get(BaseTypes.INTEGER).put(ASPECT_MINIMUMVALUE, BaseTypes.INTEGER);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INTEGER).put(ASPECT_MAXIMUMVALUE, BaseTypes.INTEGER);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INTEGER).put(ASPECT_DEFAULTVALUE, BaseTypes.STRING);
        ASPECTS_BY_BASETYPE.get(BaseTypes.INTEGER).put(ASPECT_UNITS, BaseTypes.STRING);

        ASPECTS_BY_BASETYPE.get(BaseTypes.STRING).put(ASPECT_PATTERN, BaseTypes.STRING);
        ASPECTS_BY_BASETYPE.get(BaseTypes.STRING).put(ASPECT_SELECTOPTIONS, BaseTypes.STRING);

        // now, put the aspects in the appropriate entity maps for easy retrieval
        FIELD_DEFINITION_ASPECTS.put(ASPECT_ISPRIMARYKEY, BaseTypes.BOOLEAN);
        // Field definitions get key, null and deleted flags plus the two display strings, tooltip
        // and friendlyName.
        FIELD_DEFINITION_ASPECTS.put(ASPECT_ISNULLABLE, BaseTypes.BOOLEAN);
        FIELD_DEFINITION_ASPECTS.put(ASPECT_ISDELETED, BaseTypes.BOOLEAN);
        FIELD_DEFINITION_ASPECTS.put(ASPECT_TOOLTIP, BaseTypes.STRING);
        FIELD_DEFINITION_ASPECTS.put(ASPECT_FRIENDLYNAME, BaseTypes.STRING);

        PARAMETER_DEFINITION_ASPECTS.put(ASPECT_ISREQUIRED, BaseTypes.BOOLEAN);

        // Property definitions carry the change-detection pair, cache time and four boolean flags.
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_DATACHANGETYPE, BaseTypes.STRING);
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_DATACHANGETHRESHOLD, BaseTypes.NUMBER);
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_CACHETIME, BaseTypes.NUMBER);
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_ISPERSISTENT, BaseTypes.BOOLEAN);
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_ISBUILTIN, BaseTypes.BOOLEAN);
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_ISREADONLY, BaseTypes.BOOLEAN);
        PROPERTY_DEFINITION_ASPECTS.put(ASPECT_ISEDITABLE, BaseTypes.BOOLEAN);

        ROOT_ENTITY_ASPECTS.put(ASPECT_ISSYSTEMOBJECT, BaseTypes.BOOLEAN);
        ROOT_ENTITY_ASPECTS.put(ASPECT_ISEDITABLESYSTEMOBJECT, BaseTypes.BOOLEAN);
        ROOT_ENTITY_ASPECTS.put(ASPECT_ISEDITABLEEXTENSIONOBJECT, BaseTypes.BOOLEAN);
        ROOT_ENTITY_ASPECTS.put(ASPECT_ISTHEMEOBJECT, BaseTypes.BOOLEAN);
        ROOT_ENTITY_ASPECTS.put(ASPECT_ISEXTENSION, BaseTypes.BOOLEAN);
        ROOT_ENTITY_ASPECTS.put(ASPECT_ISSYSTEMSHAPE, BaseTypes.BOOLEAN);

        // Service definitions share isEditable with properties and events, and isAsync with
        // subscriptions.
        SERVICE_DEFINITION_ASPECTS.put(ASPECT_ISEDITABLE, BaseTypes.BOOLEAN);
        SERVICE_DEFINITION_ASPECTS.put(ASPECT_ISALLOWOVERRIDE, BaseTypes.BOOLEAN);
        SERVICE_DEFINITION_ASPECTS.put(ASPECT_ISASYNC, BaseTypes.BOOLEAN);
        SERVICE_DEFINITION_ASPECTS.put(ASPECT_ISUSER, BaseTypes.BOOLEAN);
        SERVICE_DEFINITION_ASPECTS.put(ASPECT_ISADMIN, BaseTypes.BOOLEAN);
        SERVICE_DEFINITION_ASPECTS.put(ASPECT_ISREMOTE, BaseTypes.BOOLEAN);

        SUBSCRIPTION_ASPECTS.put(ASPECT_ISASYNC, BaseTypes.BOOLEAN);

        EVENT_DEFINITION_ASPECTS.put(ASPECT_ISEDITABLE, BaseTypes.BOOLEAN);
    }

    /**
     * String.split takes a regex, and a bare "." would match any character, so the delimiter is
     * escaped. For example, "Pump.temperature.units" becomes ["Pump", "temperature", "units"].
     * split drops trailing empty strings, so "Pump." gives ["Pump"]. A part that itself contains a
     * dot cannot be recovered, and a null name throws NullPointerException.
     */
    public static String[] splitQualifiedName(String name) {
        return name.split("\\" + ASPECT_DELIMITER);
    }

    /**
     * Unknown names, including user-defined aspects and a null name (HashMap accepts null as a key
     * and returns null for it), fall back to STRING. For example, "cacheTime" gives NUMBER, while
     * "myAspect" gives STRING.
     */
    public static BaseTypes getAspectType(String name) {
        BaseTypes type = ALL_ASPECTS.get(name);

        if (type == null) {
            type = BaseTypes.STRING;
        }

        return type;
    }

    /**
     * Checks to see if this aspect is one that can vary based on the type of the field. This is handle different base
     * types (string vs. boolean vs. numeric,...) these need to be appropriately rendered. Consumers need to know that
     * this aspect is considered type specific to do this. TODO: Do we need something more generic like
     * allowBaseTypeOverride=true or something
     * 
     * @param name
     *            The aspect name
     * @return True if its a type specific aspect.
     */
    public static boolean isTypeSpecific(String name) {
        // Exactly three names return true. units, although it is in the numeric per-type maps,
        // returns false. Calling equals on name means a null name throws NullPointerException.
        if (name.equals(ASPECT_DEFAULTVALUE)) {
            return true;
        }

        if (name.equals(ASPECT_MINIMUMVALUE)) {
            return true;
        }

        if (name.equals(ASPECT_MAXIMUMVALUE)) {
            return true;
        }

        return false;
    }

    /**
     * Create a qualified name for use in aspects. Utility method.
     * 
     * @param objectName
     *            The object name
     * @param aspectName
     *            The aspect name
     * @return The object and aspect names joined by the delimiter
     */
    public static String createQualifiedName(String objectName, String aspectName) {
        // For example, ("temperature", "units") gives "temperature.units". A null objectName makes
        // the StringBuilder constructor throw, while a null aspectName is appended as the text
        // "null".
        StringBuilder sbName = new StringBuilder(objectName);
        sbName.append(ASPECT_DELIMITER);
        sbName.append(aspectName);

        return sbName.toString();
    }

    /**
     * Create a qualified name for use in entity based objects. Same as the other with an entity name prepended. Utility
     * method.
     * 
     * @param entityName
     *            The entity name
     * @param objectName
     *            The object name
     * @param aspectName
     *            The aspect name
     * @return The entity, object and aspect names joined by the delimiter
     */
    public static String createQualifiedName(String entityName, String objectName, String aspectName) {
        // For example, ("Pump", "temperature", "units") gives "Pump.temperature.units".
        // splitQualifiedName turns that back into three parts only when no part contains the
        // delimiter.
        StringBuilder sbName = new StringBuilder(entityName);
        sbName.append(ASPECT_DELIMITER);
        sbName.append(objectName);
        sbName.append(ASPECT_DELIMITER);
        sbName.append(aspectName);

        return sbName.toString();
    }

}
