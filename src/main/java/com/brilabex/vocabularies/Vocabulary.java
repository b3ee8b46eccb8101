/*
 * Defines a vocabulary entity whose terms live in the persistence layer and are reached through
 * VocabularyUtilities, which the term services and both exporters call with this instance. The
 * service methods check or default their inputs and then delegate; the maxItems variants turn a
 * null limit into 500 before truncating it to an int. Import works differently: fromXML and
 * fromJSON build a detached vocabulary and hold the parsed terms in _importedTermCollection, which
 * initializeEntity clears, while toXML and toJSON re-read the stored terms. The entity type is
 * derived from the vocabulary type, with model tags told apart from everything else.
 */
package com.brilabex.vocabularies;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.utils.VocabularyUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Binds two named collections to services in this class: VocabularyTerms uses GetVocabularyTerm,
 * DeleteVocabularyTerm and GetVocabularyTerms, while VocabularyTermUsage has an empty delete
 * service, so its rows offer query and list but no delete.
 */
@BrilabexServiceMappings(
    mappings = {
        @BrilabexServiceMapping( 
            name = "VocabularyTerms", 
            description = "Vocabulary terms", 
            queryService = "GetVocabularyTerm", 
            deleteService = "DeleteVocabularyTerm",
            listService = "GetVocabularyTerms"
        ),
        @BrilabexServiceMapping( 
          name = "VocabularyTermUsage", 
          description = "Vocabulary term usage", 
          queryService = "GetVocabularyTermLinks", 
          deleteService = "",
          listService = "GetVocabularyTermUsage"
      )
    }
)

public class Vocabulary extends ServiceProviderEntity {
    
  // Name of the data shape that toInfoTable uses to build its single-row table.
  public static final String TYPE_VOCABULARY = "Vocabulary";
  
  protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Vocabulary.class);
  
  /************************************************************
   * Serialized Members
   */
  protected boolean _isDynamic                                     = false;
  // Starts as null, which getEntityType treats, like any value other than ModelTags, as a data tag
  // vocabulary; neither import method below sets it, so imported vocabularies report
  // DataTagVocabulary unless setVocabularyType is called.
  protected RelationshipTypes.BrilabexRelationshipTypes _vocabularyType = null;
  
  /************************************************************
   * Runtime Members
   */
  VocabularyTermCollection _importedTermCollection;
  
  /************************************************************
   * Constructors
   */
  public Vocabulary( ) {
  }
  
  // Always returns Unknown; it is separate from getVocabularyType, which holds the tag kind, and
  // from getEntityType, which is derived from that kind.
  public RelationshipTypes.BrilabexRelationshipTypes getType() {
    return RelationshipTypes.BrilabexRelationshipTypes.Unknown;
  }

  /************************************************************
   * 
   * Getter/Setter Methods
   */  
  @Override
  public void initializeEntity() throws Exception {
    super.initializeEntity();
    // Clearing the imported terms after base initialisation means terms parsed by fromXML or
    // fromJSON are not held once the entity is initialised.
    _importedTermCollection = null;
  }
  
  public boolean isDynamic() {return _isDynamic;}
  public void setDynamic(boolean value) {_isDynamic = value;}

  public RelationshipTypes.BrilabexRelationshipTypes getVocabularyType() {return _vocabularyType;}
  public void setVocabularyType(RelationshipTypes.BrilabexRelationshipTypes value) {_vocabularyType = value;}

  public VocabularyTerm getImportedTerm(String term) {
    // Returns null when no collection has been imported or initializeEntity has cleared it;
    // otherwise it returns whatever the collection holds for that name.
    if(_importedTermCollection != null) {
      return _importedTermCollection.get(term);
    }
    
    return null;    
  }

  // May be null for the same reasons, so callers must check before iterating.
  public VocabularyTermCollection getImportedTerms() {
    return _importedTermCollection;
  }
  
  public void setImportedTerms(VocabularyTermCollection terms) {
    _importedTermCollection = terms;
  } 
  
  /************************************************************
   * 
   * Service Methods
   */
  /************************************************************
   * 
   * Created for every Vocabulary
   */
    @BrilabexServiceDefinition( name = "AddVocabularyTerm",  description = "Add a new vocabulary term", category = "Terms")
    public void AddVocabularyTerm(
            @BrilabexServiceParameter(name = "term", description = "Vocabulary Term", baseType = "STRING") String term) 
                    throws Exception {
      // Duplicate names are rejected by looking the term up first, so adding the same name a
      // second time throws.
      VocabularyTerm vocabularyTerm = VocabularyUtilities.getTerm(this, term);
      if(vocabularyTerm != null) {
        throw new Exception("Vocabulary term already exists");
      }
      
      // The new term carries only its name; no other field is set here.
      VocabularyTerm newTerm = new VocabularyTerm();
      newTerm.setName(term);
      VocabularyUtilities.addVocabularyTerm(this, newTerm);
    }

    @BrilabexServiceDefinition( name = "DeleteVocabularyTerm",  description = "Delete a specific vocabulary term", category = "Terms")
    public void DeleteVocabularyTerm(
            @BrilabexServiceParameter(name = "term", description = "Vocabulary Term", baseType = "STRING") String term) 
                    throws Exception {
      VocabularyTerm vocabularyTerm = VocabularyUtilities.getTerm(this, term);
      // Unlike GetVocabularyTerm, a missing term here raises a plain Exception rather than a
      // not-found request error.
      if(vocabularyTerm == null) {
        throw new Exception("Vocabulary term does not exist");
      }
      
      VocabularyUtilities.deleteVocabularyTerm(this, vocabularyTerm);
    }

    @BrilabexServiceDefinition( name = "GetVocabularyTerms", description = "Return a list of vocabulary terms", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Vocabulary Terms", baseType = "INFOTABLE", aspects = {"dataShape:VocabularyTerm"})
    public InfoTable GetVocabularyTerms() throws Exception {
      // Integer.MAX_VALUE with a null filter applies no practical cap and no filtering, unlike the
      // query variants, which default to 500.
      return VocabularyUtilities.getVocabularyTermsAsInfoTable(this, Integer.MAX_VALUE,null);
    }  

    @BrilabexServiceDefinition( name = "GetVocabularyTerm", description = "Return a specific vocabulary term", category = "Terms")
    @BrilabexServiceResult(name = "result", description = "Vocabulary Terms", baseType = "INFOTABLE", aspects = {"dataShape:VocabularyTerm"})
    public InfoTable GetVocabularyTerm(
            @BrilabexServiceParameter( name = "name", description = "Vocabulary term", baseType = "STRING" ) String name) throws Exception {
      VocabularyTerm vocabularyTerm = VocabularyUtilities.getTerm(this, name);
      if(vocabularyTerm == null) {
        // Reported with a not-found status so callers can tell a missing term apart from other
        // failures.
        throw new InvalidRequestException("Vocabulary Term Not Found", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
      }
      // Wraps the single term as a one-row table; VocabularyTerm.toInfoTable returns null if the
      // table cannot be built.
      return vocabularyTerm.toInfoTable();
    }  

    @BrilabexServiceDefinition( name = "GetVocabularyTermUsage", description = "Return a list of vocabulary terms and their usage/frequency", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Vocabulary Term Usage", baseType = "INFOTABLE", aspects = {"dataShape:VocabularyTermUsage"})
    public InfoTable GetVocabularyTermUsage(
        @BrilabexServiceParameter( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"} ) Double maxItems) throws Exception {
      // A null limit falls back to 500, matching the parameter's declared default aspect; intValue
      // then truncates, so 12.9 becomes 12.
      if(maxItems == null) maxItems = new Double(500.0);
      return VocabularyUtilities.getTermUsage(this, maxItems.intValue(), null);
    }
    
    @BrilabexServiceDefinition( name = "GetVocabularyTermLinks", description = "Return a list of entities linked to this vocabulary term", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Vocabulary Term Links", baseType = "INFOTABLE", aspects = {"dataShape:EntityDescriptor"})
    public InfoTable GetVocabularyTermLinks(
        @BrilabexServiceParameter( name = "term", description = "Term to match", baseType = "STRING" ) String term,
        @BrilabexServiceParameter( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"} ) Double maxItems) throws Exception {
      if(maxItems == null) maxItems = new Double(500.0);
      // Passes null for both the type restriction and the filter; QueryVocabularyTermLinks is the
      // variant that supplies them.
      return VocabularyUtilities.getTaggedEntitiesForTerm(this, term, maxItems.intValue(), null, null);
    }
    
    @BrilabexServiceDefinition( name = "IsDynamic",  description = "Whether the vocabulary is dynamic or not", category = "Metadata")
    @BrilabexServiceResult(name = "IsDynamic", description="Is dynamic vocabulary indicator", baseType = "BOOLEAN")
    public Boolean IsDynamic() throws Exception
    {
      return isDynamic();
    }

    @BrilabexServiceDefinition( name = "GetVocabularyLinks", description = "Return a list of entities linked to this vocabulary", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Vocabulary Links", baseType = "INFOTABLE", aspects = {"dataShape:EntityDescriptor"})
    public InfoTable GetVocabularyLinks(
        @BrilabexServiceParameter( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"} ) Double maxItems) throws Exception {
      if(maxItems == null) maxItems = new Double(500.0);
      // Same 500 default, but this lists entities linked to the vocabulary as a whole rather than
      // to one term.
      return VocabularyUtilities.getTaggedEntitiesForVocabulary(this, maxItems.intValue());
    }
    

    @BrilabexServiceDefinition( name = "QueryVocabularyTerms", description = "Return a list of vocabulary terms", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Vocabulary Terms", baseType = "INFOTABLE", aspects = {"dataShape:VocabularyTerm"})
    public InfoTable QueryVocabularyTerms(
            @BrilabexServiceParameter( name = "filter", description = "Term filter", baseType = "STRING" ) String filter,
            @BrilabexServiceParameter( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"} ) Double maxItems) throws Exception {
      if(maxItems == null) maxItems = new Double(500.0);
      // Same call as GetVocabularyTerms, but with the caller's filter and a limit that defaults to
      // 500 instead of Integer.MAX_VALUE.
      return VocabularyUtilities.getVocabularyTermsAsInfoTable(this, maxItems.intValue(), filter);
    }
    
    @BrilabexServiceDefinition( name = "QueryVocabularyTermUsage", description = "Return a list of vocabulary terms and their usage/frequency", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Vocabulary Term Usage", baseType = "INFOTABLE", aspects = {"dataShape:VocabularyTermUsage"})
    public InfoTable QueryVocabularyTermUsage(
            @BrilabexServiceParameter( name = "filter", description = "Term filter", baseType = "STRING" ) String filter,
            @BrilabexServiceParameter( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"} ) Double maxItems) throws Exception {
      if(maxItems == null) maxItems = new Double(500.0);
      // Filtered form of GetVocabularyTermUsage, which passes a null filter.
      return VocabularyUtilities.getTermUsage(this, maxItems.intValue(), filter);
    }
    
    @BrilabexServiceDefinition( name = "QueryVocabularyTermLinks", description = "Return a list of entities linked to this vocabulary term", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Vocabulary Term Links", baseType = "INFOTABLE", aspects = {"dataShape:EntityDescriptor"})
    public InfoTable QueryVocabularyTermLinks(
        @BrilabexServiceParameter( name = "term", description = "Term to match", baseType = "STRING" ) String term,
        @BrilabexServiceParameter( name = "types", description = "Entity types", baseType = "JSON" ) JSONObject types,
        @BrilabexServiceParameter( name = "filter", description = "Term filter", baseType = "STRING" ) String filter,
        @BrilabexServiceParameter( name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {"defaultValue:500"} ) Double maxItems) throws Exception {
      if(maxItems == null) maxItems = new Double(500.0);
      // Forwards the JSON types object and the filter unchanged, so either may be null here.
      return VocabularyUtilities.getTaggedEntitiesForTerm(this, term, maxItems.intValue(), types, filter);
    }
    
    
    /************************************************************
   * 
   * Reflection Methods
   */
  @Override
  public ValueCollection toValueCollection( ) {
    ValueCollection values = super.toValueCollection( );
    // Adds the dynamic flag to the inherited values, so the row built in toInfoTable carries it.
    values.put("isDynamic", new BooleanPrimitive(isDynamic()));
    return values;
  }

  @Override
  public InfoTable toInfoTable( ) {
    try {
      // build an infoTable containing the values for this vocabulary
      InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(TYPE_VOCABULARY);
      it.addRow(toValueCollection());
      return it;
    } catch( Exception ex ){
      return null;
    }
  }
  
  /************************************************************
   * 
   * Relationship Methods
   */
  @Override
  public RelationshipTypes.BrilabexRelationshipTypes getEntityType() { 
    // Only the ModelTags vocabulary type maps to ModelTagVocabulary; null and every other value
    // fall through to DataTagVocabulary, and the two subclasses override this with fixed values.
    if ( getVocabularyType() == RelationshipTypes.BrilabexRelationshipTypes.ModelTags ) {
      return RelationshipTypes.BrilabexRelationshipTypes.ModelTagVocabulary; 
    }
    return RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary; 
  }

  /************************************************************
   * 
   * XML Methods
   */
  public static Vocabulary fromXML( Element element ) throws Exception {
    Vocabulary entity = new Vocabulary();
    entity.readRootEntityFromXML( element );
    Boolean isDynamic;
    try {
      // A parse failure on the isDynamic attribute does not stop the import; the vocabulary is
      // then imported as non-dynamic.
      isDynamic = StringUtilities.parseBoolean( element.getAttribute("isDynamic") );
    } catch(Exception exParse) {
      isDynamic = false;
    }
    entity.setDynamic(isDynamic);
    
    // Terms go into a new collection keyed by name and are attached as imported terms rather than
    // written to the store.
    VocabularyTermCollection terms = new VocabularyTermCollection();
  
    // Reads the child elements named after the VocabularyTerm type, which is the tag toXML writes
    // for each term.
    ArrayList<Element> nlElements = XMLUtilities.getChildElementsByTagName(element, RelationshipTypes.BrilabexRelationshipTypes.VocabularyTerm.name() );
    for (int i = 0; i < nlElements.size(); i++) {
      Element eTerm = nlElements.get(i);
      VocabularyTerm term = VocabularyTerm.fromXML( eTerm );
      terms.put(term.getName(),term);
    }
       
    entity.setImportedTerms(terms);
    return entity;
  }
  
  @Override
  public Element toXML( Document doc, String name ) throws Exception {
    Element element = doc.createElement( name );    
    writeRootEntityToXML( element );
    // Written as the text true or false, the form fromXML reads back through parseBoolean.
    element.setAttribute("isDynamic", Boolean.toString(isDynamic()));
    
    // Exports the terms fetched from the store now, not the imported collection, so an imported
    // vocabulary exports whatever the store holds for it.
    VocabularyTermCollection allTerms = VocabularyUtilities.getAllTerms(this);
    Iterator<VocabularyTerm> iterator = allTerms.values().iterator();
    while ( iterator.hasNext( ) ) {
      VocabularyTerm item = iterator.next( );
      Element eVocabularyTerm = item.toXML( doc, RelationshipTypes.BrilabexRelationshipTypes.VocabularyTerm.name() );
      element.appendChild( eVocabularyTerm );
    }

    return element;
  }  
   
  /************************************************************
   * 
   * JSON Methods
   */
  public static Vocabulary fromJSON( JSONObject jsonObject ) throws Exception {
    Vocabulary entity = new Vocabulary();
    entity.readRootEntityFromJSON( jsonObject );
    // A missing isDynamic key means false.
    entity.setDynamic(jsonObject.optBoolean("isDynamic",false));
    // optJSONArray gives null when the key is absent or not an array, in which case the vocabulary
    // is imported with an empty, non-null term collection.
    JSONArray jsonTerms = jsonObject.optJSONArray( "vocabularyTerms" );
    
    VocabularyTermCollection terms = new VocabularyTermCollection();
    
    if ( jsonTerms != null ) {
      int nTerms = jsonTerms.length();
      for ( int termNo = 0; termNo < nTerms; termNo++ ) {
        // getJSONObject throws if an array entry is not a JSON object, which stops the whole
        // import.
        JSONObject jsonTerm = jsonTerms.getJSONObject(termNo);
        VocabularyTerm term = VocabularyTerm.fromJSON(jsonTerm);
        terms.put(term.getName(),term);
      }
    }
    
    entity.setImportedTerms(terms);
    return entity;
  }

  @Override
  public JSONObject toJSON() throws Exception
  {
    JSONObject jsonObject = JSONUtilities.createJSON();
    writeRootEntityToJSON( jsonObject );
    jsonObject.put("isDynamic",isDynamic());

    JSONArray jsonTerms = JSONUtilities.createJSONArray();
    // As in toXML, the terms come from the store; the "vocabularyTerms" key written below is the
    // one fromJSON reads.
    VocabularyTermCollection allTerms = VocabularyUtilities.getAllTerms(this);
    Iterator<VocabularyTerm> iterator = allTerms.values().iterator();
    while ( iterator.hasNext( ) ) {
      VocabularyTerm item = iterator.next( );
      JSONObject jsonTerm = item.toJSON( );
      jsonTerms.put( jsonTerm );
    }
    jsonObject.put( "vocabularyTerms", jsonTerms );

    return jsonObject;
  }
}
