package com.brilabex.squeal.results;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes.BrilabexRelationshipTypes;
import com.brilabex.squeal.facets.CollaborationFacets;
import com.brilabex.squeal.facets.CommonFacets;
import com.brilabex.squeal.facets.DataFacets;
import com.brilabex.squeal.facets.MashupFacets;
import com.brilabex.squeal.facets.PeopleFacets;
import com.brilabex.squeal.facets.TagFacets;
import com.brilabex.squeal.facets.ThingFacets;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.JSONPrimitive;

import java.util.LinkedHashSet;

import org.json.JSONObject;
import org.neo4j.graphdb.Node;

/**
 * 
 * Management class for our Search Result Set.
 * 
 * Separate Result Types as needed.
 *@see CollaborationResults
 *@see DataResults
 *@see ThingResults
 *@see CommonResults
 *@see MashupResults
 *@see PeopleResults
 *@see TagResults
 */
public class SearchResults 
{
	/**
	 * addItem drops nodes of these types before any result, facet or count is touched, so they
	 * never reach _searchItemCount.
	 */
	public static LinkedHashSet<BrilabexRelationshipTypes>EXCLUDED_TYPES = new LinkedHashSet<BrilabexRelationshipTypes>();
	static 
	{
		EXCLUDED_TYPES.add( BrilabexRelationshipTypes.ApplicationKey );
		EXCLUDED_TYPES.add( BrilabexRelationshipTypes.ThingPackage );
		EXCLUDED_TYPES.add( BrilabexRelationshipTypes.StateDefinition );
		EXCLUDED_TYPES.add( BrilabexRelationshipTypes.StyleDefinition );
		EXCLUDED_TYPES.add( BrilabexRelationshipTypes.Widget );
		EXCLUDED_TYPES.add( BrilabexRelationshipTypes.Log );
		EXCLUDED_TYPES.add( BrilabexRelationshipTypes.ExtensionPackage );
		EXCLUDED_TYPES.add( BrilabexRelationshipTypes.ScriptFunctionLibrary );
		EXCLUDED_TYPES.add( BrilabexRelationshipTypes.Resource );
		EXCLUDED_TYPES.add( BrilabexRelationshipTypes.DirectoryService );
	}	

	public static LinkedHashSet<BrilabexRelationshipTypes>SPOTLIGHT_EXCLUDED_TYPES = new LinkedHashSet<BrilabexRelationshipTypes>();
	static 
	{
		SPOTLIGHT_EXCLUDED_TYPES.add( BrilabexRelationshipTypes.ThingPackage );
		SPOTLIGHT_EXCLUDED_TYPES.add( BrilabexRelationshipTypes.Widget );
	}	

	/**
	 * Data shape name for the search results
	 */
	public static final String SEARCH_RESULTS_SHAPE = "SearchResults";
	
	/**
	 * JSON names for the results we expect to return
	 */
	public static final String COMMON_TABLE = "common";
	public static final String THINGS_TABLE = "things";
	public static final String COLLABORATION_TABLE = "collaboration";
	public static final String DATA_TABLE = "data";
	public static final String PEOPLE_TABLE = "people";
	public static final String MASHUPS_TABLE = "mashups";
	
	/**
	 * JSON names for the facets we expect to return
	 */
	public static final String COMMON_FACETS_TABLE = "commonFacets";
	public static final String THING_FACETS_TABLE = "thingFacets";
	public static final String COLLABORATION_FACETS_TABLE = "collaborationFacets";
	public static final String DATA_FACETS_TABLE = "dataFacets";
	public static final String PEOPLE_FACETS_TABLE = "peopleFacets";
	public static final String MASHUP_FACETS_TABLE = "mashupFacets";
	
	/**
	 * Storage for the results of our search
	 */
	public CollaborationResults collaborationResults = new CollaborationResults();
	public DataResults dataResults = new DataResults();
	public CommonResults commonResults =new CommonResults();
	public ThingResults thingResults = new ThingResults();
	public MashupResults mashupResults = new MashupResults();
	public PeopleResults peopleResults = new PeopleResults();
	public TagResults tagResults = new TagResults();
	
	/**
	 * Storage for the Facets we will build from our search
	 */
	public CollaborationFacets collaborationFacets = new CollaborationFacets();
	public DataFacets dataFacets = new DataFacets();
	public CommonFacets commonFacets = new CommonFacets();
	public ThingFacets thingFacets = new ThingFacets();
	public MashupFacets mashupFacets = new MashupFacets();
	public PeopleFacets peopleFacets = new PeopleFacets();
	public TagFacets tagFacets = new TagFacets();
	
	
	/**
	 * Configuration counters
	 */
	protected int _maxItems = 500;
	/**
	 * _maxItems caps each result set on its own; _maxSearchItems caps how many accepted items
	 * addItem processes in total.
	 */
	protected int _maxSearchItems = 100000;
	
	/**
	 * Filters used in this search resultset
	 */
	protected JSONObject _filters = JSONUtilities.createJSON();

	/**
	 * Track the number of items we looked at in our search
	 */
	protected int _searchItemCount = 0;

	/**
	 * Constructor for our SearchResults
	 * @param maxItems
	 * @param maxSearchItems
	 * @param filters
	 */
	public SearchResults( int maxItems, int maxSearchItems, JSONObject filters )
	{		
		_maxItems = maxItems;
		_maxSearchItems = maxSearchItems;
		// Filters are kept as given and returned unchanged in the "filters" column.
		_filters = filters;
	}
	
	/**
	 * Retrieve some statistics on this search resultset
	 * @return
	 */
	public int getSearchItemCount()
	{
		return _searchItemCount;
	}
	
	/**
	 * Retrieve the Max Item Count
	 * @return
	 */
	public int getMaxItems()
	{
		return _maxItems;
	}
	
	/**
	 * Retrieve the max search Items
	 * @return
	 */
	public int getSearchMaxItems()
	{
		return _maxSearchItems;
	}
	
	/**
	 * Retrieve the filters used in this search
	 * @return
	 */
	public JSONObject getFilters()
	{
		return _filters;
	}
	
	/**
	 * Add an item to our result set
	 * @param id
	 * @throws Exception 
	 */
	public void addItem( String id ) throws Exception
	{
		try
		{
			// The node is looked up before the cap check, so the lookup runs, and can throw, even
			// after the cap is reached.
			Node node = NodeUtilities.getNodeFromID( id );

			// Once this many non-excluded items have been taken, further ids are ignored.
			if( _searchItemCount < _maxSearchItems )
			{
				BrilabexRelationshipTypes nodeType = NodeUtilities.getNodeType( node );

				//Filter out items of types that we don't allow anyone to see
				if( !EXCLUDED_TYPES.contains( nodeType ) )		
				{				
					// Entity types not matched below go only into the common results and facets.
					if( nodeType.isEntity() )
					{
						if( ( nodeType ==  BrilabexRelationshipTypes.Thing ) || 
								( nodeType == BrilabexRelationshipTypes.ThingShape ) ||
								( nodeType == BrilabexRelationshipTypes.ThingTemplate ) )
						{			
							// Results stop at _maxItems, but facets keep receiving every item, so
							// facet counts can exceed the listed results. Duplicate nodes do not
							// use up the cap, since results are sets.
							if( thingResults.getCount() < _maxItems )
							{
								thingResults.addItem( node, nodeType );
							}

							thingFacets.addItem( node, nodeType );						
						}
						else if( nodeType == BrilabexRelationshipTypes.User )
						{		
							if( peopleResults.getCount() < _maxItems )
							{
								peopleResults.addItem( node, nodeType );
							}

							peopleFacets.addItem( node, nodeType );						
						}
						else if( nodeType == BrilabexRelationshipTypes.Mashup )
						{		
							if( mashupResults.getCount() < _maxItems )
							{
								mashupResults.addItem( node, nodeType );
							}

							mashupFacets.addItem( node, nodeType );						
						}
						else if( ( nodeType == BrilabexRelationshipTypes.ModelTagVocabulary ) || 
								( nodeType == BrilabexRelationshipTypes.DataTagVocabulary ) 
								)
						{		
							// Tag vocabularies are listed in tagResults but feed no facets.
							if( tagResults.getCount() < _maxItems )
							{
								tagResults.addItem( node, nodeType );
							}
						}
					}	
					else 
					{
						if( nodeType.isCollaboration() )
						{
							if( collaborationResults.getCount() < _maxItems )
							{
								collaborationResults.addItem( node, nodeType );
							}

							collaborationFacets.addItem( node, nodeType );	
						} 
						else if( nodeType.isData() )
						{
							// A data node is represented in results by its parent node. Without a
							// parent it is left out of data results, thing results and data
							// facets, but still reaches common facets and the item count.
							Node parentNode = NodeUtilities.getParentNode( node, NodeUtilities.getNodeType(node) ); 
							if( parentNode != null )
							{
								if( dataResults.getCount() < _maxItems )
								{
									dataResults.addItem( parentNode, NodeUtilities.getNodeType( parentNode ) );	
								}

								// The same parent is also listed among thing results.
								if( thingResults.getCount() < _maxItems )
								{
									thingResults.addItem( parentNode, NodeUtilities.getNodeType( parentNode ) );
								}

								// Data facets get the data node itself, not its parent.
								dataFacets.addItem( node, nodeType );
							}

						}
						else if( nodeType == BrilabexRelationshipTypes.VocabularyTerm )
						{
							if( tagResults.getCount() < _maxItems )
							{
								tagResults.addItem( node, nodeType );
							}
							
							tagFacets.addItem( node, nodeType );
						}
					}

					// Common results gather every accepted item, with data nodes again replaced by
					// their parent.
					if( commonResults.getCount() < _maxItems )
					{
						if( nodeType.isData() )
						{
							Node parentNode = NodeUtilities.getParentNode( node, NodeUtilities.getNodeType(node) ); 
							if( parentNode != null )
							{
								commonResults.addItem( parentNode, NodeUtilities.getNodeType( parentNode ) );
							}
						}
						else
						{
							commonResults.addItem( node, nodeType );
						}
					}
					commonFacets.addItem( node, nodeType );	

					// Counts every non-excluded item, including ones dropped by a per-set cap or
					// matching no category.
					_searchItemCount++;
				}
			}
		}
		catch( Exception ex ) 
		{
			// The trace is printed and the same exception rethrown, so callers still receive it.
			ex.printStackTrace( System.out );
			throw ex;
		}
	}

	/**
	 * Method for outputting a value collection (Dictionary) containing all items built up in
	 * a convenient format (INFOTABLES)
	 * 
	 * @return
	 * @throws Exception 
	 */
	public InfoTable toInfoTable() throws Exception 
	{
		// The output is a single row whose columns each hold one result or facet table, keyed by
		// the camel-cased getName values, plus the filters.
		InfoTable result =  InfoTableInstanceFactory.createInfoTableFromDataShape( SEARCH_RESULTS_SHAPE );

		//create the value collection that indexes all of the Results
		ValueCollection resultTables = new ValueCollection();

		//Ask each of our DTO's for their results
		resultTables.put( StringUtilities.toCamelCase(commonResults.getName()), new InfoTablePrimitive( commonResults.toInfoTable() ) );
		resultTables.put( StringUtilities.toCamelCase(dataResults.getName()), new InfoTablePrimitive( dataResults.toInfoTable() ) );
		resultTables.put( StringUtilities.toCamelCase(collaborationResults.getName()), new InfoTablePrimitive( collaborationResults.toInfoTable() ) );
		resultTables.put( StringUtilities.toCamelCase(thingResults.getName()), new InfoTablePrimitive( thingResults.toInfoTable() ) );
		resultTables.put( StringUtilities.toCamelCase(peopleResults.getName()), new InfoTablePrimitive( peopleResults.toInfoTable() ) );
		resultTables.put( StringUtilities.toCamelCase(mashupResults.getName()), new InfoTablePrimitive( mashupResults.toInfoTable() ) );
		resultTables.put( StringUtilities.toCamelCase(tagResults.getName()), new InfoTablePrimitive( tagResults.toInfoTable() ) );

		//Now retrieve all of the facets
		resultTables.put( StringUtilities.toCamelCase(commonFacets.getName()), new InfoTablePrimitive( commonFacets.toInfoTable() ) );
		resultTables.put( StringUtilities.toCamelCase(dataFacets.getName()), new InfoTablePrimitive( dataFacets.toInfoTable() ) );
		resultTables.put( StringUtilities.toCamelCase(collaborationFacets.getName()), new InfoTablePrimitive( collaborationFacets.toInfoTable() ) );
		resultTables.put( StringUtilities.toCamelCase(thingFacets.getName()), new InfoTablePrimitive( thingFacets.toInfoTable() ) );
		resultTables.put( StringUtilities.toCamelCase(peopleFacets.getName()), new InfoTablePrimitive( peopleFacets.toInfoTable() ) );
		resultTables.put( StringUtilities.toCamelCase(mashupFacets.getName()), new InfoTablePrimitive( mashupFacets.toInfoTable() ) );
		resultTables.put( StringUtilities.toCamelCase(tagFacets.getName()), new InfoTablePrimitive( tagFacets.toInfoTable() ) );
		
		//Add in the filters for reference
		resultTables.put( "filters", new JSONPrimitive( getFilters() ) );
		
		//Add this value collection to a row
		result.addRow( resultTables );

		return result;
	}

}
