/*
 * Converts the shared parts of an entity to and from XML DOM elements and org.json objects:
 * configuration tables, home mashup, tags, avatar and other images, last-modified date,
 * documentation, three permission sets and the owner. Each part has a static read and write pair
 * per format. Writers add child elements or attributes to an element the caller already holds, or
 * put keys on a caller's JSON object; readers look up the same names and set the result on the
 * entity. Most readers replace the entity's value outright, falling back to an empty collection,
 * empty string, zero-length array or the current time when the source lacks the data. The formats
 * differ: XML uses enum-named child elements and attributes with dates as formatted text, while
 * JSON uses camel-case keys and dates as epoch milliseconds.
 */
package com.brilabex.entities.utils;

import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.DateUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.interfaces.IAvatar;
import com.brilabex.entities.interfaces.ITaggableObject;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.security.permissions.DesignTimePermissionCollection;
import com.brilabex.security.permissions.IDesignTimeSecurable;
import com.brilabex.security.permissions.IRunTimeSecurable;
import com.brilabex.security.permissions.IVisibilitySecurable;
import com.brilabex.security.permissions.PermissionTypes;
import com.brilabex.security.permissions.RunTimePermissionCollection;
import com.brilabex.security.permissions.VisibilityPermissionCollection;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.utils.ImageUtilities;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;

/**
 * Stateless holder of static helpers with no fields; each method works only on its arguments, so
 * calls for different entities need no ordering between them.
 */
public class EntitySerializationUtilities {

	/**
	 * The tables are built in the target's owner document so the node can be appended directly;
	 * the child tag is the ConfigurationTables constant's name, which the reader also looks up, so
	 * renaming that constant changes the format on both sides.
	 */
	public static void writeConfigurationDataToXML(Element element, IConfigurableObject entity) throws Exception {
		Element eConfigurationData = entity.getConfigurationData().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.ConfigurationTables.name());
		element.appendChild(eConfigurationData);
	}
	
	public static void readConfigurationDataFromXML(Element element, IConfigurableObject entity) throws Exception {
		// Starting from an empty collection means an element with no ConfigurationTables child
		// clears any earlier configuration instead of keeping it.
		ConfigurationTableCollection configurationData =  new ConfigurationTableCollection();
		Element elementConfigurationData = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.ConfigurationTables.name());
		if(elementConfigurationData != null) {
			configurationData = ConfigurationTableCollection.fromXML(elementConfigurationData);
		}
		entity.setConfigurationData(configurationData);
	}
	
	public static void writeConfigurationDataToJSON(JSONObject jsonObject, IConfigurableObject entity)
            throws Exception
    {
        JSONObject jsonTables = entity.getConfigurationData().toJSON();
        // The key configurationTables must match the one readConfigurationDataFromJSON looks up.
        jsonObject.put("configurationTables", jsonTables);
    }

    public static void readConfigurationDataFromJSON(JSONObject jsonObject, IConfigurableObject entity)
            throws Exception
    {
        // optJSONObject yields null both when the key is missing and when it holds a non-object
        // value such as a string; both cases take the empty-collection branch.
        JSONObject jsonTables = jsonObject.optJSONObject("configurationTables");
        if (jsonTables != null)
        {
            ConfigurationTableCollection tables = ConfigurationTableCollection.fromJSON(jsonTables);
            entity.setConfigurationData(tables);
        }
        else
        {
            entity.setConfigurationData(new ConfigurationTableCollection());
        }
    }
    
    public static void readHomeMashupFromXML(Element element, RootEntity entity) throws Exception {
    	
    	// The homeMashup attribute is optional; a missing attribute yields the empty string.
    	entity.setHomeMashup(element.getAttribute("homeMashup"));
    }
    
    public static void writeHomeMashupToXML(Element element, RootEntity entity) {
    	element.setAttribute("homeMashup", entity.getHomeMashup());
    }
    
    public static void readHomeMashupFromJSON(JSONObject jsonObject, RootEntity entity)
            throws Exception
    {
        // A missing key gives the empty string, matching what the XML reader gets from a missing
        // attribute.
        entity.setHomeMashup(jsonObject.optString("homeMashup", ""));
    }

    public static void writeHomeMashupToJSON(JSONObject jsonObject, RootEntity entity)
            throws Exception
    {
        jsonObject.put("homeMashup", entity.getHomeMashup());
    }
	
	public static void writeTagsToXML(Element element, ITaggableObject entity) {
		// Tags are flattened into one attribute through the collection's toString; readTagsFromXML
		// parses it back with TagCollection.fromString, so the two must agree on the text form.
		element.setAttribute("tags", entity.getTags().toString());
	}
	
	public static void writeTagsToJSON(JSONObject jsonObject, ITaggableObject entity)
            throws Exception
    {
        // In JSON the tags are stored as an array, which readTagsFromJSON fetches with
        // optJSONArray.
        jsonObject.put("tags", entity.getTags().toJSON());
    }
	
	/**
	 * Decodes the Base64 avatar text and scales it to 48 by 48 before storing it as an imported
	 * avatar; absent or empty text passes a zero-length array instead.
	 */
	public static void readAvatarFromXML(Element element, IAvatar entity) throws Exception {

		String rawContent = XMLUtilities.getChildElementValueByTagNameWithNull(element, "avatar");
		byte[] content = new byte[0];

		if (StringUtilities.isNonEmpty(rawContent))
		{
			try
			{
				final byte[] unscaledContent = new Base64Decoder(rawContent).processBytes();
				// Scaling sits inside the try, so bad Base64 and an image that cannot be resized
				// both surface as the same plain Exception; only the cause's message is carried
				// over, not the cause itself.
				content = ImageUtilities.resizeImage(unscaledContent, 48, 48);
			}
			catch (final Exception ex)
			{
				throw new Exception("Unable to decode avatar content: " + ex.getMessage());
			}
		} 

		entity.setImportedAvatar(content);
	}
	
	/**
	 * Unlike the avatar reader, this returns the decoded bytes at their original size and leaves
	 * storing them to the caller; propertyName is the child element tag that writeImageToXML
	 * creates.
	 */
	public static byte[] readImageFromXML(Element element, String propertyName) throws Exception {

		String rawContent = XMLUtilities.getChildElementValueByTagNameWithNull(element, propertyName);
		byte[] content = new byte[0];

		if (StringUtilities.isNonEmpty(rawContent))
		{
			try
			{
				content = new Base64Decoder(rawContent).processBytes();
			}
			catch (final Exception ex)
			{
				throw new Exception("Unable to decode avatar content: " + ex.getMessage());
			}
		} 
		return content;
	}
	
	
	public static void writeImageToXML(Element element, String propertyName, byte[] image) {
		
		Element eContent = element.getOwnerDocument().createElement(propertyName);
		// The Base64 text goes into a CDATA section rather than a plain text node, and the readers
		// fetch it back as the value of the child element named propertyName.
		CDATASection content = element.getOwnerDocument().createCDATASection(new Base64Encoder(image).processString());
		eContent.appendChild(content);
		element.appendChild(eContent);
	}
	
	public static void writeAvatarToXML(Element element, IAvatar entity) {
			
		// The avatar is written at its stored size; scaling to 48 by 48 happens only on read.
		writeImageToXML(element, "avatar", entity.getAvatarContent());
		
	}
	
	public static byte[] readImageFromJSON(JSONObject jsonObject, String propertyName)
            throws Exception
    {
        // optString without a default yields the empty string for a missing key, which skips
        // decoding and returns the zero-length array.
        final String rawContent = jsonObject.optString(propertyName);
        byte[] content = new byte[0];
        // With no braces, this if governs the whole try/catch statement below; adding a statement
        // between them would change what runs unconditionally.
        if (StringUtilities.isNonEmpty(rawContent))
            try
            {
                content = new Base64Decoder(rawContent).processBytes();
            }
            catch (final Exception ex)
            {
                throw new Exception((new StringBuilder()).append("Unable to decode image content: ").append(ex.getMessage()).toString());
            }
        return content;
    }

    public static void readAvatarFromJSON(JSONObject jsonObject, IAvatar entity)
            throws Exception
    {
        final String rawContent = jsonObject.optString("avatar");
        byte content[] = new byte[0];
        // Same flow as readAvatarFromXML: empty or missing text skips decoding and a zero-length
        // array is stored.
        if (StringUtilities.isNonEmpty(rawContent))
            try
            {
                final byte unscaledContent[] = (new Base64Decoder(rawContent)).processBytes();
                content = ImageUtilities.resizeImage(unscaledContent, 48, 48);
            }
            catch (final Exception ex)
            {
                throw new Exception((new StringBuilder()).append("Unable to decode avatar content: ").append(ex.getMessage()).toString());
            }
        entity.setImportedAvatar(content);
    }

    public static void writeImageToJSON(JSONObject jsonObject, String propertyName, byte image[])
            throws Exception
    {
        // Same Base64 text as the XML form, stored as a plain string value under propertyName.
        jsonObject.put(propertyName, (new Base64Encoder(image)).processString());
    }

    public static void writeAvatarToJSON(JSONObject jsonObject, IAvatar entity)
            throws Exception
    {
        writeImageToJSON(jsonObject, "avatar", entity.getAvatarContent());
    }
	
	public static void readTagsFromXML(Element element, ITaggableObject entity) throws Exception {
		// A missing attribute reaches fromString as the empty string.
		entity.setTags(TagCollection.fromString(element.getAttribute("tags")));
	}
	
	public static void readTagsFromJSON(JSONObject jsonObject, ITaggableObject entity)
            throws Exception
    {
        // optJSONArray gives null when the key is absent or not an array, and that null is passed
        // straight to fromJSON.
        entity.setTags(TagCollection.fromJSON(jsonObject.optJSONArray("tags")));
    }
	
	public static void writeVersionToXML(Element element, RootEntity entity) {
		// XML keeps the date as text formatted by DateUtilities, so readVersionFromXML must use
		// the matching parseDateTime.
		element.setAttribute("lastModifiedDate", DateUtilities.formatDateTime(entity.getLastModifiedDate()));
	}
	
	public static void writeVersionToJSON(JSONObject jsonObject, RootEntity entity)
            throws Exception
    {
        // JSON keeps epoch milliseconds instead; for example 1970-01-01T00:00:01Z is written as
        // 1000.
        jsonObject.put("lastModifiedDate", entity.getLastModifiedDate().getMillis());
    }	
	
	public static void readVersionFromXML(Element element, RootEntity entity) throws Exception {
		try {
			// A missing attribute reaches parseDateTime as the empty string; any exception thrown
			// while parsing is caught below and does not reach the caller.
			entity.setLastModifiedDate(DateUtilities.parseDateTime(element.getAttribute("lastModifiedDate")));
		} catch(Exception eParse) {
			// If the last modified date cannot be parsed, do not throw; use the current date and time.
			entity.setLastModifiedDate(DateTime.now());
		}
	}

	public static void readVersionFromJSON(JSONObject jsonObject, RootEntity entity)
            throws Exception
    {
        // Three paths: key present and readable as a long, key present but getLong throws, or key
        // absent; the last two both stamp the current time.
        if (jsonObject.has("lastModifiedDate"))
            try
            {
                // new DateTime(long) treats the value as milliseconds since the epoch in the
                // default time zone, so 1000 becomes one second after 1970-01-01T00:00Z.
                entity.setLastModifiedDate(new DateTime(jsonObject.getLong("lastModifiedDate")));
            }
            catch (Exception eParse)
            {
                entity.setLastModifiedDate(DateTime.now());
            }
        else
            entity.setLastModifiedDate(DateTime.now());
    }

	public static void readDocumentationFromJSON(JSONObject jsonObject, RootEntity entity)
            throws Exception
    {
        // A missing key stores empty documentation.
        entity.setDocumentationContent(jsonObject.optString("documentationContent", ""));
    }

    public static void writeDocumentationToJSON(JSONObject jsonObject, RootEntity entity)
            throws Exception
    {
        jsonObject.put("documentationContent", entity.getDocumentationContent());
    }
	
	public static void readDocumentationFromXML(Element element, RootEntity entity) throws Exception {
		 // DOM getAttribute returns the empty string for an absent attribute, so in that case
		 // empty documentation is stored.
		 String documentation = element.getAttribute("documentationContent");
		  if(documentation != null) {
			  entity.setDocumentationContent(documentation);
		  }
	}
	
	public static void writeDocumentationToXML(Element element, RootEntity entity) {
		element.setAttribute("documentationContent", entity.getDocumentationContent());
	}
	
	public static void readPermissionsFromJSON(JSONObject jsonObject, RootEntity entity)
            throws Exception
    {
        // Order matters: the design-time read replaces the whole collection, so Create permissions
        // can only be stripped after it; swapping these two calls would leave imported Create
        // permissions in place.
        readDesignTimePermissionsFromJSON(jsonObject, entity);
        // Create design-time permissions taken from the source are dropped; the other types read
        // above are kept.
        entity.getDesignTimePermissions().deleteAllPermissions(PermissionTypes.Create);
        readRunTimePermissionsFromJSON(jsonObject, entity);
        readVisibilityPermissionsFromJSON(jsonObject, entity);
    }

    public static void writePermissionsToJSON(JSONObject jsonObject, RootEntity entity)
            throws Exception
    {
        // All three sets are written as held, Create permissions included; stripping happens only
        // on read.
        writeDesignTimePermissionsToJSON(jsonObject, entity);
        writeRunTimePermissionsToJSON(jsonObject, entity);
        writeVisibilityPermissionsToJSON(jsonObject, entity);
    }
	
	/**
	 * Same sequence as readPermissionsFromJSON, with the Create removal placed after the
	 * design-time read for the same reason.
	 */
	public static void readPermissionsFromXML(Element element, RootEntity entity) throws Exception {
		// Design Time Permissions
		readDesignTimePermissionsFromXML(element, entity);
		
		// # Delete the create on import
		entity.getDesignTimePermissions().deleteAllPermissions(PermissionTypes.Create);
		
		// Run Time Permissions
		readRunTimePermissionsFromXML(element, entity);
		
		// Visibility Permissions
		readVisibilityPermissionsFromXML(element, entity);
	}
	
	public static void writePermissionsToXML(Element element, RootEntity entity) throws Exception {
		// Design Time Permissions
		writeDesignTimePermissionsToXML(element, entity);

		// Run Time Permissions
		writeRunTimePermissionsToXML(element, entity);

		// Visibility Permissions
		writeVisibilityPermissionsToXML(element, entity);

	}
	
	public static void readDesignTimePermissionsFromJSON(JSONObject jsonObject, IDesignTimeSecurable entity)
            throws Exception
    {
        // The empty default means a missing designTimePermissions key replaces the entity's
        // permissions with an empty set rather than keeping the old ones.
        DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("designTimePermissions");
        if (jsonPermissions != null)
            permissions = DesignTimePermissionCollection.fromJSON(jsonPermissions);
        entity.setDesignTimePermissions(permissions);
    }

    public static void writeDesignTimePermissionsToJSON(JSONObject jsonObject, IDesignTimeSecurable entity)
            throws Exception
    {
        JSONObject jsonPermissions = entity.getDesignTimePermissions().toJSON();
        jsonObject.put("designTimePermissions", jsonPermissions);
    }
	
	public static void readDesignTimePermissionsFromXML(Element element, IDesignTimeSecurable entity) throws Exception {
		// The child tag is the DesignTimePermissions constant's name, the same name
		// writeDesignTimePermissionsToXML gives the element it appends.
		Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.DesignTimePermissions.name());
		DesignTimePermissionCollection permissions = new DesignTimePermissionCollection();
		if(elementPermissions != null) {
			permissions = DesignTimePermissionCollection.fromXML(elementPermissions);
		}
		entity.setDesignTimePermissions(permissions);
	}
	
	public static void writeDesignTimePermissionsToXML(Element element, IDesignTimeSecurable entity) throws Exception {
		// Built in the target's owner document so it can be appended without importing the node.
		Element elementPermissions = entity.getDesignTimePermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.DesignTimePermissions.name());
    	  element.appendChild(elementPermissions);
	}
	
	public static void readVisibilityPermissionsFromJSON(JSONObject jsonObject, IVisibilitySecurable entity)
            throws Exception
    {
        // As with design-time permissions, an absent or non-object visibilityPermissions value
        // leaves the entity with an empty visibility set.
        VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("visibilityPermissions");
        if (jsonPermissions != null)
            permissions = VisibilityPermissionCollection.fromJSON(jsonPermissions);
        entity.setVisibilityPermissions(permissions);
    }

    public static void writeVisibilityPermissionsToJSON(JSONObject jsonObject, IVisibilitySecurable entity)
            throws Exception
    {
        JSONObject jsonPermissions = entity.getVisibilityPermissions().toJSON();
        jsonObject.put("visibilityPermissions", jsonPermissions);
    }
	
	public static void readVisibilityPermissionsFromXML(Element element, IVisibilitySecurable entity) throws Exception {
		// Matches the tag produced by writeVisibilityPermissionsToXML through the
		// VisibilityPermissions constant's name.
		Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.VisibilityPermissions.name());
		VisibilityPermissionCollection permissions = new VisibilityPermissionCollection();
		if(elementPermissions != null) {
			permissions = VisibilityPermissionCollection.fromXML(elementPermissions);
		}
		entity.setVisibilityPermissions(permissions);
	}
	
	public static void writeVisibilityPermissionsToXML(Element element, IVisibilitySecurable entity) throws Exception {
		Element elementPermissions = entity.getVisibilityPermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.VisibilityPermissions.name());
		element.appendChild(elementPermissions);
	}
	
	public static void readRunTimePermissionsFromJSON(JSONObject jsonObject, IRunTimeSecurable entity)
            throws Exception
    {
        // An absent or non-object runTimePermissions value yields an empty run-time set, replacing
        // any earlier one.
        RunTimePermissionCollection permissions = new RunTimePermissionCollection();
        JSONObject jsonPermissions = jsonObject.optJSONObject("runTimePermissions");
        if (jsonPermissions != null)
            permissions = RunTimePermissionCollection.fromJSON(jsonPermissions);
        entity.setRunTimePermissions(permissions);
    }

    public static void writeRunTimePermissionsToJSON(JSONObject jsonObject, IRunTimeSecurable entity)
            throws Exception
    {
        JSONObject jsonPermissions = entity.getRunTimePermissions().toJSON();
        jsonObject.put("runTimePermissions", jsonPermissions);
    }
	
	public static void readRunTimePermissionsFromXML(Element element, IRunTimeSecurable entity) throws Exception {
		// Run Time Permissions
		RunTimePermissionCollection permissions = new RunTimePermissionCollection();
		// Matches the tag produced by writeRunTimePermissionsToXML through the RunTimePermissions
		// constant's name.
		Element elementPermissions = XMLUtilities.getChildElementByTagName(element, BrilabexRelationshipTypes.RunTimePermissions.name());
		if(elementPermissions != null) {
			permissions = RunTimePermissionCollection.fromXML(elementPermissions);
		}
		entity.setRunTimePermissions(permissions);
	}
	
	public static void writeRunTimePermissionsToXML(Element element, IRunTimeSecurable entity) throws Exception {
		Element elementPermissions = entity.getRunTimePermissions().toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.RunTimePermissions.name());
		element.appendChild(elementPermissions);
	}
	
	public static void writeOwnerToJSON(JSONObject jsonObject, RootEntity entity)
            throws Exception
    {
        // With no owner the key is left out entirely rather than written as null.
        EntityReference owner = entity.getOwner();
        if (owner != null)
            jsonObject.put("owner", owner.toJSON());
    }

	public static void writeOwnerToXML(Element element, RootEntity entity) {
		EntityReference owner = entity.getOwner();
		// With no owner no element is appended, so the XML carries no Owner child at all.
		if(owner != null) {
			Element eOwner = owner.toXML(element.getOwnerDocument(), BrilabexRelationshipTypes.Owner.name());
			element.appendChild(eOwner);
		}
	}
	
}
