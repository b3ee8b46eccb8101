/*
 * Wraps binary media kept on a persisted entity node and exposes it as image services, with XML
 * and JSON import and export. Every reader (getImage, both services and both exporters) gets the
 * bytes through getContent, which looks up the node's "content" property by entity ID. On import,
 * fromXML and fromJSON read the common root fields, decode the base64 "content" value and pass the
 * bytes to setImportedContent, so exported content round-trips as base64 text.
 */
package com.brilabex.ux.media;

import com.brilabex.common.utils.Base64Decoder;
import com.brilabex.common.utils.Base64Encoder;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.primitives.ImagePrimitive;

import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MediaEntity extends ServiceProviderEntity {

  @Override
  public void initializeEntity() throws Exception {
    super.initializeEntity();
  }
  
  public ImagePrimitive getImage() {
    // A new ImagePrimitive is built from the stored bytes on each call; nothing is cached.
    return new ImagePrimitive(this.getContent());
  }
  
  public byte[] getContent() {    
    // The lookup goes by this entity's ID, so the bytes come from the persisted node and not from
    // anything set during import; the cast assumes the stored property is a byte array.
    return (byte[]) NodeUtilities.getPropertyFromID(getID(), "content", new byte[]{});
  }
    @BrilabexServiceDefinition( name = "GetImage", description = "Get the content as an image", category = "Images")
    @BrilabexServiceResult(name = "result", description = "Image content", baseType = "IMAGE")
    public byte[] GetImage() throws Exception {
      return getContent();
    }

    @BrilabexServiceDefinition( name = "GetMimeType", description = "Get the mime type", category = "Images")
    @BrilabexServiceResult(name = "result", description = "Image mime type", baseType = "STRING")
    public String GetMimeType() throws Exception {
      // Builds the image from the stored bytes on every invocation before asking it for the MIME
      // type.
      return getImage().getMimeType();
    }

  /************************************************************
   * 
   * Relationship Methods
   */
  @Override
  public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
    return RelationshipTypes.BrilabexRelationshipTypes.MediaEntity;
  }

  /************************************************************
   * 
   * XML Methods
   */
  public static MediaEntity fromXML(Element element) throws Exception {
    MediaEntity entity = new MediaEntity();
    entity.readRootEntityFromXML(element);

    // now read the base64 encoded content
    String rawContent = XMLUtilities.getChildElementValueByTagNameWithNull(element, "content");
    // Missing or empty content leaves an empty array rather than null, so an imported entity
    // always receives a byte array.
    byte[] content = new byte[]{};
    if ( StringUtilities.isNonEmpty(rawContent) ) {
      try {
        content = new Base64Decoder(rawContent).processBytes();
      } catch(Exception ex) {
        // Decode failures are rethrown as a plain Exception carrying only the message; the
        // original exception is not attached as the cause.
        throw new Exception("Unable to decode media entity content: " + ex.getMessage());
      }
    }
    entity.setImportedContent(content);
    return entity;
  }
  
  @Override  
  public Element toXML(Document doc, String name) throws Exception {
    Element element = doc.createElement(name);
    writeRootEntityToXML(element);
    Element eContent = doc.createElement("content");
    // The base64 text sits in a CDATA section inside the "content" element, which fromXML reads
    // back by that tag name.
    CDATASection content = doc.createCDATASection(new Base64Encoder(this.getContent()).processString());
    eContent.appendChild(content);
    element.appendChild(eContent);
    return element;
  }

  /************************************************************
   * 
   * JSON Methods
   */
  public static MediaEntity fromJSON(JSONObject jsonObject) throws Exception {
    MediaEntity entity = new MediaEntity();
    entity.readRootEntityFromJSON(jsonObject);
    
    // optString yields an empty string when the key is absent, which the check below turns into
    // empty content.
    String rawContent = jsonObject.optString("content");
    byte[] content = new byte[]{};
    if ( StringUtilities.isNonEmpty(rawContent) ) {
      try {
        content = new Base64Decoder(rawContent).processBytes();
      } catch(Exception ex) {
        throw new Exception("Unable to decode media entity content: " + ex.getMessage());
      }
    }
    entity.setImportedContent(content);
    return entity;
  }

  @Override
  public JSONObject toJSON() throws Exception {
    JSONObject jsonObject = JSONUtilities.createJSON();
    writeRootEntityToJSON(jsonObject);

    // Convert the bytes to a base64 encoded string and include that in the JSON
    String content = new Base64Encoder(this.getContent()).processString();
    jsonObject.put("content", content);

    return jsonObject;
  }

};
