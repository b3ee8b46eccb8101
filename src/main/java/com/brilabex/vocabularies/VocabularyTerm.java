/*
 * Represents a single named vocabulary term and its XML, JSON and table forms. Serialisation goes
 * through the SerializationUtilities name helpers, except fromXML, which reads the name and
 * description attributes directly.
 */
package com.brilabex.vocabularies;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.SerializationUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.PersistableNamedObject;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VocabularyTerm extends PersistableNamedObject {
  
  /************************************************************
   * 
   * Constructors
   */
  public VocabularyTerm() {
  }
  
  public RelationshipTypes.BrilabexRelationshipTypes getType() {
    // Always Unknown; toInfoTable builds its table from the VocabularyTerm type instead.
    return RelationshipTypes.BrilabexRelationshipTypes.Unknown;
  }
  
  /************************************************************
   * 
   * Reflection Methods
   */
  @Override
  public ValueCollection toValueCollection() {
    // Adds nothing to the inherited values.
    return super.toValueCollection();
  }
  
  public InfoTable toInfoTable( ) {
    // Any failure creating the table from the VocabularyTerm type or adding the row returns null
    // instead of throwing.
    try {
      // build an infoTable containing the values for this term
      InfoTable it = InfoTableInstanceFactory.createInfoTableFromType(RelationshipTypes.BrilabexRelationshipTypes.VocabularyTerm);
      it.addRow(toValueCollection());
      return it;
    } catch( Exception ex ){
      return null;
    }
  }

  /************************************************************
   * 
   * XML Methods
   */
  public static VocabularyTerm fromXML( Element element ) throws Exception {
    VocabularyTerm vocabularyTerm = new VocabularyTerm();
    vocabularyTerm.setName(element.getAttribute("name"));  
    String sDescription = element.getAttribute("description");
    // A null description is replaced by the term's name, so such a term is described by its name.
    if ( sDescription == null )  {
      sDescription = vocabularyTerm.getName();
    }
    vocabularyTerm.setDescription(sDescription); 
    return vocabularyTerm;
  }
  
  public Element toXML( Document doc, String name ) {
    Element element = doc.createElement( name );    
    // Only the name helper is called, so whatever it writes is all the element carries.
    SerializationUtilities.writeNameToXML( element, this );
    return element;
  }  
   
  /************************************************************
   * 
   * JSON Methods
   */
  public static VocabularyTerm fromJSON( Object object ) throws Exception {
    // Takes Object so callers can pass raw array entries; anything that is not a JSONObject fails
    // here with a ClassCastException.
    JSONObject jsonObject = (JSONObject) object;
    VocabularyTerm term = new VocabularyTerm();
    SerializationUtilities.readNameFromJSON( jsonObject, term );
    return term;
  }

  public JSONObject toJSON() throws Exception
  {
    JSONObject jsonObject = JSONUtilities.createJSON();
    SerializationUtilities.writeNameToJSON( jsonObject, this );
    return jsonObject;
  }
}
