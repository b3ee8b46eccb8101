/*
 * Associates a name with three service-name strings labelled list, query and delete. They are
 * written and read as XML attributes or JSON keys under those labels, alongside the name; the
 * export variants return exactly what toXML and toJSON return.
 */
package com.brilabex.metadata;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.types.NamedObject;

import org.json.JSONObject;

public class ServiceMapping extends NamedObject {

    /**
     * All three default to an empty string. The five-argument constructor stores its arguments as
     * given.
     */
    protected String _listService = "";
    protected String _queryService = "";
    protected String _deleteService = "";

	public ServiceMapping() { }
	
    public ServiceMapping(String name, String description, String listService, String queryService, String deleteService) {
        super(name, description);
        _listService = listService;
        _queryService = queryService;
        _deleteService = deleteService;
    }
    public ServiceMapping(String name, String description) {
        super(name, description);
    }

    public String getListService() { return _listService;}
    public void setListService(String value) { _listService = value; }

    public String getQueryService() { return _queryService;}
    public void setQueryService(String value) { _queryService = value; }

    public String getDeleteService() { return this._deleteService; }
    public void setDeleteService(String value) { this._deleteService = value; }

    // XML SERIALIZATION
    public static ServiceMapping fromXML(org.w3c.dom.Element element)  throws Exception {
        ServiceMapping serviceMapping = new ServiceMapping();

        // read the name
        SerializationUtilities.readNameFromXML(element, serviceMapping);

        // A DOM element returns an empty string for an absent attribute, so missing service names
        // read back as empty rather than null.
        serviceMapping.setListService(element.getAttribute("listService"));
        serviceMapping.setQueryService(element.getAttribute("queryService"));
        serviceMapping.setDeleteService(element.getAttribute("deleteService"));

        return serviceMapping;
    }

    public org.w3c.dom.Element toXML(org.w3c.dom.Document doc, String name) throws Exception {
        // The element is created from doc but not appended to it; the caller attaches it where
        // needed.
        org.w3c.dom.Element element = doc.createElement(name);
        SerializationUtilities.writeNameToXML(element, this);

        element.setAttribute("listService", this.getListService());
        element.setAttribute("queryService", this.getQueryService());
        element.setAttribute("deleteService", this.getDeleteService());

        return element;
    }

	public org.w3c.dom.Element toXMLExport(org.w3c.dom.Document doc, String name) throws Exception {
		// Export output is the same element toXML builds, with no fields added or removed.
		return this.toXML(doc, name);
	}

    // JSON SERIALIZATION
    public static ServiceMapping fromJSON(JSONObject jsonObject)  throws Exception {
        ServiceMapping serviceMapping = new ServiceMapping();

        // read the name
        SerializationUtilities.readNameFromJSON(jsonObject, serviceMapping);

        // The empty-string defaults match the XML reader, so a missing key gives the same result
        // in both formats.
        serviceMapping.setListService(jsonObject.optString("listService", ""));
        serviceMapping.setQueryService(jsonObject.optString("queryService", ""));
        serviceMapping.setDeleteService(jsonObject.optString("deleteService", ""));

        return serviceMapping;
    }

    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();

        // write the name
        SerializationUtilities.writeNameToJSON(jsonObject, this);

        jsonObject.put("listService", this.getListService());
        jsonObject.put("queryService", this.getQueryService());
        jsonObject.put("deleteService", this.getDeleteService());

        return jsonObject;
    }

	public JSONObject toJSONExport() throws Exception {
		// Export output is the same object toJSON builds.
		return this.toJSON();
	}
}
