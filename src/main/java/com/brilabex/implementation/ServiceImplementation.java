package com.brilabex.implementation;

import com.brilabex.common.interfaces.IConfigurableObject;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.EntitySerializationUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.NamedObject;
import com.brilabex.types.collections.ConfigurationTableCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class implements a service implementation
 */
public class ServiceImplementation extends NamedObject implements IConfigurableObject, Cloneable
{
	/**
	 * Defaults are empty configuration, empty handler name and content, and overriding allowed.
	 * Both fromXML and fromJSON also fall back to true for allowOverride.
	 */
	protected ConfigurationTableCollection _configurationData = new ConfigurationTableCollection();
	protected String _handlerName = "";
	protected String _content = "";
	protected boolean _allowOverride = true;
	
	public ServiceImplementation() {}

	public ServiceImplementation(String name, String description) 
	{
		super(name, description);
	}
	
	/**
	 * Always null; this class keeps no identifier.
	 */
	public String getID()
	{
		return null;
	}
	
	@Override
	public ConfigurationTableCollection getConfigurationData() 
	{
		return _configurationData;
	}
	@Override
	public void setConfigurationData(ConfigurationTableCollection configuration) 
	{
		_configurationData = configuration;
	}
	
	public String getHandlerName() 
	{
		return _handlerName;
	}
	public void setHandlerName(String value) 
	{
		_handlerName = value;
	}
	
	public String getContent() 
	{
		return _content;
	}
	
	public void setContent(String value) 
	{
		_content = value;
	}
	
	public boolean isAllowOverride() 
	{
		return _allowOverride;
	}
	public void setAllowOverride(boolean value) 
	{
		_allowOverride = value;
	}
	
	/**
	 * Builds a fresh instance holding the name, description, handler name, override flag and a clone
	 * of the configuration data. Setting a new configuration collection on the copy leaves this
	 * instance's reference unchanged.
	 */
	@Override
	public ServiceImplementation clone()
	{
		ServiceImplementation copy = new ServiceImplementation();
		copy.setName(getName());
		copy.setDescription(getDescription());
		copy.setHandlerName(getHandlerName());
		copy.setAllowOverride(isAllowOverride());
		copy.setConfigurationData(getConfigurationData().clone());
	
		return copy;
	}
	
	/**
	 * These routines will help any derived classes follow the same pattern. If you need
	 * to customize any of the serialization methods, you can override them and call these
	 * methods as part of your overall ToXML serialization.
	 */	
	  
    /**
     * Creates a ValueCollection representation of a ServiceImplementation object
     * 
	 * @return ValueCollection which represents the ServiceImplementation object
     */
	@Override
	public ValueCollection toValueCollection() 
	{		
		ValueCollection values = super.toValueCollection();
		values.put("handlerName", new StringPrimitive(getHandlerName()));	
        values.put("allowOverride", new BooleanPrimitive(isAllowOverride()));
		// The configuration tables go in as one InfoTable value, so the row nests them rather than
		// spreading them into columns.
		values.put("configurationData", new InfoTablePrimitive(getConfigurationData().toInfoTable()));	
		return values;
	}
	
    /**
     * Creates an InfoTable representation of a ServiceImplementation object
     * 
	 * @return InfoTable which represents the ServiceImplementation object
     */
	public InfoTable toInfoTable()
	{
		// Holds a single row. Returns null, not an empty table, if creating the table or adding
		// the row throws, so callers must check.
		try 
        {
            InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.ServiceImplementation);
			it.addRow(toValueCollection());
			return it;
        } 
        catch (Exception ex) 
        {
        }
		return null;
	}
	  
    /**
     * Creates an instance of ServiceImplementation from the XML node representation
     * of a ServiceImplementation.
     * 
     * @param element The node to use for creating ServiceImplementation
     * @return The new instance of a ServiceImplementation
     * @throws Exception
     */		
	public static ServiceImplementation fromXML(Element element) throws Exception 
	{
		ServiceImplementation serviceImplementation = new ServiceImplementation();
		SerializationUtilities.readNameFromXML(element, serviceImplementation);
		EntitySerializationUtilities.readConfigurationDataFromXML(element, serviceImplementation);
		// Under DOM rules a missing handlerName attribute reads as an empty string.
		serviceImplementation.setHandlerName(element.getAttribute("handlerName"));
		
		// If parsing the attribute throws, allowOverride becomes true, matching the field default
		// and the JSON fallback.
		try
        {
            serviceImplementation.setAllowOverride(StringUtilities.parseBoolean(element.getAttribute("allowOverride"))); 
        }
        catch (Exception eParse)
        {
            serviceImplementation.setAllowOverride(true);
        }

		return serviceImplementation;
	}
	  
    /**
     * Serializes a ServiceImplementation to XML
     * 
     * @param doc The document to use for creating nodes
     * @param name The xml name of the node
     * @return XML node which represents the ServiceImplementation class
     * @throws Exception
     */		
	public Element toXML(Document doc, String name) throws Exception 
	{
		Element element = doc.createElement(name);
		SerializationUtilities.writeNameToXML(element, this);
		EntitySerializationUtilities.writeConfigurationDataToXML(element, this);
		element.setAttribute("handlerName", getHandlerName());
		// Always written, so a read back through fromXML finds an explicit value rather than
		// taking the fallback.
		element.setAttribute("allowOverride", Boolean.toString(isAllowOverride()));
		return element;
	}
	  
    /**
     * Creates an instance of ServiceImplementation from the JSON node representation
     * of a ServiceImplementation.
     * 
     * @param jsonObject The JSONObject to use for creating ServiceImplementation
     * @return The new instance of a ServiceImplementation
     * @throws Exception
     */		
	public static ServiceImplementation fromJSON(JSONObject jsonObject) throws Exception 
	{
		ServiceImplementation serviceImplementation = new ServiceImplementation();
		SerializationUtilities.readNameFromJSON(jsonObject, serviceImplementation);
		EntitySerializationUtilities.readConfigurationDataFromJSON(jsonObject, serviceImplementation);
		// getString throws when handlerName is absent, so JSON input requires it, unlike XML.
		serviceImplementation.setHandlerName(jsonObject.getString("handlerName"));
		// An absent key means true, which keeps JSON in line with the XML fallback and the field
		// default.
		if (jsonObject.has("allowOverride"))
        {
            serviceImplementation.setAllowOverride(jsonObject.getBoolean("allowOverride")); 
        }
        else
        {
            serviceImplementation.setAllowOverride(true);
        }
		
		return serviceImplementation;
	}
 
    /**
     * Serializes a ServiceImplementation to JSON
     * 
     * @return JSONObject The JSON object which represents the ServiceImplementation
     * @throws Exception
     */		
	public JSONObject toJSON() throws Exception 
	{
		JSONObject jsonObject = JSONUtilities.createJSON();
        SerializationUtilities.writeNameToJSON(jsonObject, this);
		EntitySerializationUtilities.writeConfigurationDataToJSON(jsonObject, this);
        jsonObject.put("handlerName", getHandlerName());
        jsonObject.put("allowOverride", isAllowOverride());
		return jsonObject;
	}	
}
