/*
 * Represents a widget entity whose XML and JSON forms carry the common root entity fields; fromXML
 * also reads file resource collections from the element.
 */
package com.brilabex.ux.widgets;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.ExtensibleRootEntity;
import com.brilabex.relationships.RelationshipTypes;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Widget extends ExtensibleRootEntity {
  
  @Override
  public RelationshipTypes.BrilabexRelationshipTypes getEntityType() { return RelationshipTypes.BrilabexRelationshipTypes.Widget; }

  /************************************************************
   * 
   * XML Methods
   */
  public static Widget fromXML(Element element) throws Exception {
    Widget entity = new Widget();
    entity.readRootEntityFromXML(element);
    // File resource collections are read only on XML import; toXML and both JSON methods handle
    // just the root entity fields.
    entity.readFileResourceCollectionsFromXML(element);
    return entity;
  }

  @Override
  public Element toXML(Document doc, String name) throws Exception {
    Element element = doc.createElement(name);
    writeRootEntityToXML(element);
    return element;
  }
  /************************************************************************************************************************
   * 
   * JSON Methods
   */
  public static Widget fromJSON(JSONObject jsonObject) throws Exception {
    Widget entity = new Widget();
    entity.readRootEntityFromJSON(jsonObject);
    return entity;
  }

  @Override
  public JSONObject toJSON() throws Exception {
    JSONObject jsonObject = JSONUtilities.createJSON();
    writeRootEntityToJSON(jsonObject);
    return jsonObject;
  }
  
}
