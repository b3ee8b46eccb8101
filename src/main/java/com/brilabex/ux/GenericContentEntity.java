package com.brilabex.ux;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.ServiceProviderEntity;

import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class GenericContentEntity extends ServiceProviderEntity {

    /**
     * Starts as an empty JSON object; the setter swaps in whatever reference it is given.
     */
    protected JSONObject _content = JSONUtilities.createJSON();

    public JSONObject getJSONContent() {
        return _content;
    }
    
    public void setJSONContent(JSONObject content) {
        _content = content;
    }

    /**
     * The content is written as formatted JSON text in a CDATA section of a "content" element.
     */
    @Override
    public Element toXML(Document doc, String name) throws Exception {
        Element element = doc.createElement(name);
        writeRootEntityToXML(element);

        Element eContent = doc.createElement("content");
        CDATASection content = doc.createCDATASection(JSONUtilities.writeJSONFormatted(getJSONContent()));
        eContent.appendChild(content);
        element.appendChild(eContent);

        return element;
    }

    /**
     * Reads what toXML writes. A missing or empty "content" element keeps the empty content.
     */
    protected void readContentEntityFromXML(Element element) throws Exception {
        readRootEntityFromXML(element);

        String content = XMLUtilities.getChildElementValueByTagNameWithNull(element, "content");
        if (StringUtilities.isNonEmpty(content)) {
            setJSONContent(JSONUtilities.readJSON(content));
        }
    }

    @Override
    public JSONObject toJSON() throws Exception {
        JSONObject jsonObject = JSONUtilities.createJSON();
        writeRootEntityToJSON(jsonObject);
        jsonObject.put("content", getJSONContent());
        return jsonObject;
    }

    /**
     * Reads what toJSON writes. A missing "content" object keeps the empty content.
     */
    protected void readContentEntityFromJSON(JSONObject jsonObject) throws Exception {
        readRootEntityFromJSON(jsonObject);

        JSONObject content = jsonObject.optJSONObject("content");
        if (content != null) {
            setJSONContent(content);
        }
    }
}
