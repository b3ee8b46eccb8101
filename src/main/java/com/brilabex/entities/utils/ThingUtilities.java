/*
 * Static helpers for things: validating entity names, looking things up through the thing manager,
 * building a runtime thing from a stored definition, and loading initial property values.
 * createThingInstance resolves the definition's template, asks that template's package for a new
 * instance, copies the definition onto it with assignThingDefinition, then attaches the template
 * object. Initial values go from getInitialValues through transferInitializedProperties to the
 * JSON or XML converter, and each converter stamps every value with the current time and GOOD
 * quality. The default thing shape is built once and kept in a public static field shared by all
 * callers.
 */
package com.brilabex.entities.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLChar;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.annotations.AnnotationParser;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.thingpackages.ThingPackage;
import com.brilabex.things.Thing;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.thingshape.ThingShapeInstance;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.constants.QualityStatus;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class ThingUtilities {
    public static final String XML_KEYWORD = "xml";
    public static final String ME_KEYWORD = "me";

    /**
     * Characters rejected anywhere in an entity name; '*' is handled by its own check because it
     * is rejected only as the first character.
     */
    public static final char[] PROHIBITED_CHARACTERS = new char[]{'&',':','\\','/'};
    /**
     * Builds the shape from the annotations on Thing on the first call and returns the same cached
     * instance on every later call.
     */
    public static ThingShapeInstance getDefaultThingShape() throws Exception {
        if(_defaultThingShape == null)
            _defaultThingShape = new ThingShapeInstance(AnnotationParser.createInternalShape(Thing.class));

        return _defaultThingShape;
    }

    public static ThingShapeInstance _defaultThingShape = null;


    /**
     * Existence is decided by the direct lookup, so a name exists exactly when findThingDirect
     * returns non-null.
     */
    public static boolean thingExists(String thingName) {
        return (findThingDirect(thingName) != null);
    }

    public static Thing findThing(String thingName) {
        return ThingManager.getInstance().getEntity(thingName);
    }

    public static Thing findThingDirect(String thingName) {
        return ThingManager.getInstance().getEntityDirect(thingName);
    }

    public static String getActualThingName(String identifier) {
        return ThingManager.getInstance().getActualThingName(identifier);
    }

    /**
     * Checks run in this order and the first failure throws with status NOT_ACCEPTABLE: non-empty,
     * not the reserved "me" in any letter case, no whitespace, none of PROHIBITED_CHARACTERS, no
     * leading '*', and a valid XML name. For example, "Pump 1" fails on whitespace, and "ME" fails
     * as reserved.
     */
    public static void validateEntityName(String name) throws InvalidRequestException {
        if (StringUtilities.isNullOrEmpty(name)) throw new InvalidRequestException("An Entity Name Must Be Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        if (name.equalsIgnoreCase(ME_KEYWORD)) throw new InvalidRequestException("Invalid Entity Name: (" + ME_KEYWORD + ") Is A Reserved Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

        for(char nameChar : name.toCharArray()) {
            if (Character.isWhitespace(nameChar))
                throw new InvalidRequestException("Whitespace is not permitted in entity names", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        for(char invalidChar : PROHIBITED_CHARACTERS) {
            if (name.indexOf(invalidChar) >= 0) throw new InvalidRequestException("Invalid Object Name: [" + name + "] - Prohibited Character in Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        // indexOf returning 0 means only a leading '*' is rejected; "a*b" passes this step and
        // goes on to the XML-name check.
        if(name.indexOf('*') == 0) throw new InvalidRequestException("Invalid Object Name: [" + name + "] - \'*\' is not permited as the first character" , RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

        // Runs last, so the more specific checks above report their clearer messages first.
        if (!XMLChar.isValidName(name)) throw new InvalidRequestException("Invalid Object Name: [" + name + "]" , RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
    }

    /**
     * Used by createThingInstance to copy a definition onto the instance a package created. The
     * template is copied only by name; the caller attaches the loaded template object.
     */
    public static void assignThingDefinition(Thing from, Thing to) throws Exception {
        EntityUtilities.transferEntityContent(from, to);

        to.setInitialValues(from.getInitialValues());
        to.setLocalPropertyBindings(from.getLocalPropertyBindings());
        to.setRemotePropertyBindings(from.getRemotePropertyBindings());
        to.setRemoteServiceBindings(from.getRemoteServiceBindings());
        to.setRemoteEventBindings(from.getRemoteEventBindings());
        to.setAlertConfigurations(from.getAlertConfigurations());
        to.setThingTemplateName(from.getThingTemplateName());
        to.setIdentifier(from.getIdentifier());
        to.setInstanceShape(from.getInstanceShape());
        to.setImplementedThingShapes(from.getImplementedThingShapes());
        to.setEnabled(from.isEnabled());
        to.setPublished(from.isPublished());
        to.setIdentifier(from.getIdentifier());
    }

    /**
     * Needs a non-empty template name that getEntityDirect resolves, and that template must have a
     * package; each missing link throws its own message naming the thing or template. The returned
     * thing is the new package-made instance, not the definition passed in.
     */
    public static Thing createThingInstance(Thing thingDefinition) throws Exception {
        ThingTemplate thingTemplate = null;
        ThingPackage thingPackage = null;

        if(StringUtilities.isNonEmpty(thingDefinition.getThingTemplateName()))
        {
            thingTemplate = ThingTemplateManager.getInstance().getEntityDirect(thingDefinition.getThingTemplateName());
            if (thingTemplate != null) {
                thingPackage = thingTemplate.getThingPackage();
                if (thingPackage != null) {
                    Thing thing = thingPackage.createThingInstance();
                    assignThingDefinition(thingDefinition, thing);

                    //set the thing template now that it is loaded
                    thing.setThingTemplate(thingTemplate);

                    return thing;
                } else throw new Exception("ThingTemplate " + thingTemplate.getName() + " has an invalid thing package [" + thingTemplate.getThingPackageName() + "]");
            } else throw new Exception("Thing " + thingDefinition.getName() + " has an invalid thing template [" + thingDefinition.getThingTemplateName() + "]");
        } else throw new Exception("Thing " + thingDefinition.getName() + " did not have a Thing Template assigned");
    }


    /**
     * Applies the thing's initial values (a JSON object or an XML element) to its properties.
     */
    public static void transferInitializedProperties(Thing thing) throws Exception {
        // A null value, or a value that is neither a JSONObject nor an Element, is ignored without
        // error.
        Object initialValues = thing.getInitialValues();
        if(initialValues != null) {
            if(initialValues instanceof JSONObject)
                convertJSONToPropertyValues((JSONObject)initialValues, thing);
            else if(initialValues instanceof Element)
                convertXMLToPropertyValues((Element)initialValues, thing);
        }
    }

    /**
     * JSONObject.getNames returns null for an object with no keys, which is why the loop is
     * guarded. An unknown property name throws and stops the loop, and properties set before it
     * keep their new values. Each value is converted to the property's base type.
     */
    public static void convertJSONToPropertyValues(JSONObject jsonThingProperties, Thing thing) throws Exception {
        String[] propertyNames = JSONObject.getNames(jsonThingProperties);
        if(propertyNames != null) {
            for(String propertyName : propertyNames) {
                Object propValue = jsonThingProperties.get(propertyName);
                ThingProperty property = thing.internalGetProperty(propertyName);
                if(property != null) {
                    IPrimitiveType value = BaseTypes.ConvertToPrimitive(propValue, property.getPropertyDefinition().getBaseType());
                    thing.rawSetPropertyVTQ(property, new VTQ(value, new DateTime(), QualityStatus.GOOD), true);
                } else throw new Exception("Invalid Property Name in Initializer : " + propertyName);
            }
        }
    }

    /**
     * Each child element's node name is the property name. Unlike the JSON path, children that
     * match no property are skipped rather than throwing.
     */
    public static void convertXMLToPropertyValues(Element elementProperties, Thing thing) throws Exception {
        ArrayList<Element> alProperties = XMLUtilities.getChildElements(elementProperties);
        for (int i = 0; i < alProperties.size(); i++) {
            Element eThingProperty = alProperties.get(i);
            String propertyName = eThingProperty.getNodeName();
            ThingProperty property = thing.internalGetProperty(propertyName);
            if(property != null) {
                IPrimitiveType value = BaseTypes.ConvertXMLToPrimitive(eThingProperty, property.getPropertyDefinition().getBaseType());
                thing.rawSetPropertyVTQ(property, new VTQ(value, new DateTime(), QualityStatus.GOOD), true);
            }
        }
    }

    /**
     * Joins the two parts with a dot, e.g. ("temp", "value") gives "temp.value".
     */
    public static String createPersistentPropertyName(String propertyName, String attributeName) {
        StringBuilder sbName = new StringBuilder(propertyName);
        sbName.append('.');
        sbName.append(attributeName);
        return sbName.toString();
    }

    /**
     * True only when the name contains a dot and its text before the first dot is not "aspect":
     * "temp.value" is true, "aspect.x" is false, and "temp" is false.
     */
    public static boolean isPersistentPropertyName(String name) {
        if(name.indexOf('.') >= 0 && !extractPropertyName(name).equals("aspect"))
            return true;
        else return false;
    }

    /**
     * Returns the text before the first dot, e.g. "temp.value" gives "temp"; a name with no dot is
     * returned whole.
     */
    public static String extractPropertyName(String name) {
        return name.split("\\.")[0];
    }


    /**
     * Looks up property-binding relationships keyed by a reference to this thing.
     */
    public static EntityReferenceCollection getPropertyBinders(Thing thing) {
        return BrilaBexEntityManager.getInstance().getPropertyBindingRelationships().getEntityReferenceCollection(new EntityReference(thing));
    }

    /**
     * Looks up subscription relationships keyed by a reference to this thing.
     */
    public static EntityReferenceCollection getSubscribers(Thing thing) {
        return BrilaBexEntityManager.getInstance().getSubscriptionRelationships().getEntityReferenceCollection(new EntityReference(thing));
    }

    /**
     * The template's shared value (sharedTable/sharedName) becomes the default when the thing's
     * own table/name value is read, so the thing's value wins when present. Any exception keeps
     * the last value assigned: false if the template lookup fails, or the template value if the
     * thing lookup fails.
     */
    public static Boolean getSharedBooleanSetting(Thing thing, String sharedName, String name, String sharedTable, String table) {
        Boolean setting = false;
        try {
            setting = thing.getThingTemplate().getSharedBooleanConfigurationSetting(sharedTable, sharedName);
            setting = (Boolean) thing.getConfigurationData().getValueWithDefault(table, name, setting);
        } catch(Exception e) {
        }
        return setting;
    }

    /**
     * Precedence is the reverse of the boolean lookup's order of reads: the thing's own value
     * comes first, and the template's shared value is used only when the own value is null or
     * empty. Any exception keeps the last value assigned, which is "" if the first read throws.
     */
    public static String getSharedStringSetting(Thing thing, String sharedName, String name, String sharedTable, String table) {
        String setting = "";
        try {
            setting = (String) thing.getConfigurationData().getValue(table, name);
            if (StringUtilities.isNullOrEmpty(setting)) {
                setting = thing.getThingTemplate().getSharedStringConfigurationSetting(sharedTable, sharedName);
            }
        } catch(Exception e) {
        }
        return setting;
    }

}
