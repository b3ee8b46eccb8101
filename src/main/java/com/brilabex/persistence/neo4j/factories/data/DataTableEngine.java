/*
 * Stores the rows of one data table as graph nodes and finds them again through Lucene-backed
 * indexes. initializeEngine must run first: it sets the name, ID, shape and entry factory, builds
 * the custom indexes and reconciles a persisted "accumulated" data shape whose ordinal-ordered
 * fields every load and store goes through. Writes keep up to three kinds of index in step with
 * each node: the case-sensitive key index, the optional full-text content index when the shape has
 * text content, and each custom DataTableIndex. Queries pick an index and a match expression, scan
 * the hits, load each entry through the factory, and then filter, sort and cap the rows in memory.
 */
package com.brilabex.persistence.neo4j.factories.data;

import com.brilabex.collaboration.CollaborationEntry;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.IDataEngine;
import com.brilabex.datatables.DataTableEntry;
import com.brilabex.datatables.DataTableIndexDefinition;
import com.brilabex.datatables.DataTableIndexDefinitionCollection;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.utils.ContributionUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.persistence.neo4j.utils.IndexUtilities;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.RangeFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.structs.Timespan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.index.Index;
import org.neo4j.graphdb.index.IndexHits;
import org.neo4j.index.lucene.QueryContext;
import org.slf4j.Logger;

/**
 * Storage engine for data tables, backed by Neo4j nodes and Lucene indexes.
 */
public class DataTableEngine implements IDataEngine {

	/**
	 * Shape the table currently declares; it is compared against the accumulated shape on load and
	 * used to build result columns and keys.
	 */
	private DataShapeDefinition _dataShape;

	/**
	 * Full-text and key indexes are created on first use by their getters, so code inside this
	 * class reaches them through getContentIndex and getKeyIndex rather than the fields.
	 */
	Index<Node> _contentIndex;
	Index<Node> _keyIndex;
	/**
	 * Custom indexes keyed by their definition name, filled in initializeEngine;
	 * getDataTableIndexes returns this same map, not a copy.
	 */
	DataTableIndexCollection _customIndexes = new DataTableIndexCollection();

	public static final String KEY_FIELD = "key",
			CONTENT_FIELD = "content",
			ACCUMULATED_DATA_SHAPE_PROPERTY = "_accumulatedDataShape";

	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DataTableEngine.class);

	/**
	 * Persisted record of every field the table has ever had, with ordinals; fields no longer in
	 * the current shape stay here marked deleted.
	 */
	private DataShapeDefinition _accumulatedDataShape;
	/**
	 * Fields of the accumulated shape sorted by ordinal, passed to the factory on every load and
	 * store; it stays null when loading the accumulated shape fails.
	 */
	private ArrayList<FieldDefinition> _orderedFields;
	protected String _name = null;
	protected String _id = null;
	/**
	 * The table's own node; it holds the accumulated-shape property and is the parent that
	 * searchEntries compares entry parents against.
	 */
	protected Node _storageNode = null;
	protected DataTableEntryFactory _factory = null;

	/**
	 * Must be called before any other method, since the factory, storage node and ordered fields
	 * are all set here; a failed shape load surfaces as an exception naming the table.
	 */
	public void initializeEngine(String name, String id, DataTableIndexDefinitionCollection customIndexes, DataShapeDefinition dataShape) throws Exception {
		_name = name;
		_id = id;
		_dataShape = dataShape;
		_factory = new DataTableEntryFactory();

		for (DataTableIndexDefinition indexDefinition : customIndexes.values())
			_customIndexes.put(indexDefinition.getName(), new DataTableIndex(this.getName(), indexDefinition));

		// The storage node has to be resolved before loadAccumulatedDataShape, which reads and
		// writes its property.
		_storageNode = NodeUtilities.getNodeFromID(_id);
		loadAccumulatedDataShape();
		// loadAccumulatedDataShape only logs its failures, so a null field list is the only sign
		// it went wrong.
		if (_orderedFields == null)
			throw new Exception("Unable to load accumulated data shape for " + name);
	}

	/**
	 * Loads the accumulated data shape from the storage node, reconciling it with the current data shape
	 */
	public void loadAccumulatedDataShape() {
		// Any exception is logged and swallowed, leaving _orderedFields unchanged, which
		// initializeEngine turns into an error on first load.
		try {
			String rawShape = (String) _storageNode.getProperty(ACCUMULATED_DATA_SHAPE_PROPERTY, null);
			if (rawShape == null) {
				// First load: the current shape becomes the accumulated one, with ordinals 0..n-1
				// assigned in the order getOrderedFields returns, and it is written back at once.
				_accumulatedDataShape = getDataShape().toSimpleDataShape();
				ArrayList<FieldDefinition> currentFields = _accumulatedDataShape.getFields().getOrderedFields();
				int ordinal = 0;
				for (FieldDefinition fieldDefinition : currentFields) {
					fieldDefinition.setOrdinal(ordinal++);
				}
				JSONObject jsonDataShape = _accumulatedDataShape.toJSON();
				_storageNode.setProperty(ACCUMULATED_DATA_SHAPE_PROPERTY, JSONUtilities.writeJSON(jsonDataShape));
			} else {
				JSONObject jsonDataShape = JSONUtilities.readJSON(rawShape);
				_accumulatedDataShape = DataShapeDefinition.fromJSON(jsonDataShape);
				ArrayList<FieldDefinition> addedFields = new ArrayList<FieldDefinition>();
				boolean modified = false;
				// Reconciles current fields against the accumulated ones: unknown names are queued
				// for addition, a changed base type is overwritten, and a field that had been
				// deleted and reappears is revived with its old ordinal.
				for (FieldDefinition field : _dataShape.getFields().values()) {
					FieldDefinition existingField = _accumulatedDataShape.getFieldDefinition(field.getName());
					if (existingField == null)
						addedFields.add(field);
					else {
						if (existingField.getBaseType() != field.getBaseType()) {
							existingField.setBaseType(field.getBaseType());
							modified = true;
						}
						if (existingField.isDeleted()) {
							existingField.setDeleted(false);
							modified = true;
						}
					}
				}
				// Fields missing from the current shape are marked deleted rather than removed, so
				// their ordinals are never handed out again.
				for (FieldDefinition field : _accumulatedDataShape.getFields().values()) {
					if (_dataShape.getFieldDefinition(field.getName()) == null) {
						if (!field.isDeleted()) {
							field.setDeleted(true);
							modified = true;
						}
					}
				}
				// New fields get ordinals starting at the accumulated field count. Example:
				// accumulated a(0), b(1), c(2) and current shape a, c, d gives b deleted and d
				// added with ordinal 3.
				if (addedFields.size() > 0) {
					modified = true;
					int nextOrdinal = _accumulatedDataShape.getFields().size();
					for (FieldDefinition field : addedFields) {
						// The field is cloned so setting its ordinal does not change the
						// FieldDefinition held by the current data shape.
						FieldDefinition newField = field.clone();
						newField.setOrdinal(nextOrdinal++);
						_accumulatedDataShape.addFieldDefinition(newField);
					}
				}
				// The shape is written back only when something changed, so an unchanged table
				// causes no property write on load.
				if (modified) {
					jsonDataShape = _accumulatedDataShape.toJSON();
					_storageNode.setProperty(ACCUMULATED_DATA_SHAPE_PROPERTY, JSONUtilities.writeJSON(jsonDataShape));
				}
			}
			_orderedFields = _accumulatedDataShape.getFields().getOrderedFieldsByOrdinal();
		} catch (Exception e) {
			_logger.error("Unable to load accumulated data shape: " + e.getMessage());
		}
	}

	public String getID() {
		return this._id;
	}

	public String getName() {
		return this._name;
	}

	/**
	 * Lazily creates the case-sensitive key index
	 * 
	 * @return the key index
	 */
	public Index<Node> getKeyIndex() {
		// Created lazily under the DataTable type with the table name and "Keys"; every entry is
		// added here by its key, so a match-all query on it lists all entries.
		if (_keyIndex == null)
			_keyIndex = IndexUtilities.createCaseSensitiveIndex(RelationshipTypes.BrilabexRelationshipTypes.DataTable, getName(), "Keys");
		return _keyIndex;
	}

	public Index<Node> getContentIndex() {
		if (_contentIndex == null)
			_contentIndex = IndexUtilities.createFulltextIndex(RelationshipTypes.BrilabexRelationshipTypes.DataTable, getName(), "Content");
		return _contentIndex;
	}

	public void reindex() throws Exception {
		try {
			// Rebuilds only the custom indexes; the key and content indexes are left as they are.
			IndexHits<Node> matches = getKeyIndex().query(new MatchAllDocsQuery());

			for (Node nEntry : matches) {
				DataTableEntry dataTableEntry = _factory.fromStorage(NodeUtilities.getIDFromNode(nEntry), getDataShape(), getOrderedFields());

				// getDataTableIndexes returns the same map as _customIndexes, so both loops walk
				// the same indexes: each node is removed from every custom index before its
				// regenerated key is added.
				for (DataTableIndex customIndex : getDataTableIndexes().values())
					customIndex.getIndex().remove(nEntry);

				for (DataTableIndex index : _customIndexes.values())
					index.getIndex().add(nEntry, KEY_FIELD, index.generateKey(dataTableEntry.getValues()));
			}
			matches.close();
		} catch (Exception ex) {
			throw new Exception("Unable to query entries: " + ex.getMessage());
		}
	}

	/**
	 * Returns null when the key is absent or when the lookup throws, for example if getSingle
	 * finds more than one hit; the exception itself is dropped.
	 */
	public Node getKeyNode(String key) {
		Node nEntry = null;
		try {
			IndexHits<Node> matches = getKeyIndex().get(KEY_FIELD, key);
			nEntry = matches.getSingle();
			matches.close();
		} catch (Exception ex) {
		}
		return nEntry;
	}

	public boolean keyExists(String key) {
		return getKeyNode(key) != null;
	}

	public DataShapeDefinition getDataShape() {
		return this._dataShape;
	}

	public ArrayList<FieldDefinition> getOrderedFields() {
		return _orderedFields;
	}

	/**
	 * Removes every entry: each node is taken out of the key, content and custom indexes and then
	 * deleted through the factory, but the indexes themselves are kept.
	 */
	public void purgeEntries() throws Exception {
		try {
			// Nodes are collected and the hits closed before any index removal or deletion, so the
			// loop does not iterate over an index it is changing.
			ArrayList<Node> nodesToDelete = new ArrayList<>();
			IndexHits<Node> matches = getKeyIndex().query(new MatchAllDocsQuery());

			for (Node nEntry : matches) {
				nodesToDelete.add(nEntry);
			}
			matches.close();

			Index<Node> fulltextIndexService = getContentIndex();

			for (Node nEntry : nodesToDelete) {
				IndexUtilities.removeNodeFromIndex(nEntry, getKeyIndex());
				if (getDataShape().hasTextContent())
					IndexUtilities.removeNodeFromIndex(nEntry, fulltextIndexService);
				for (DataTableIndex index : _customIndexes.values())
					IndexUtilities.removeNodeFromIndex(nEntry, index.getIndex());

				DataTableEntry entry = _factory.fromStorage(NodeUtilities.getIDFromNode(nEntry), getDataShape(), getOrderedFields());
				_factory.deleteFromStorage(entry);
			}
		} catch (Exception ex) {
			throw new Exception("Unable to purge entries: " + ex.getMessage());
		}
	}

	/**
	 * Returns the ID from toStorage. A missing primary key is reported as an
	 * InvalidRequestException with STATUS_NOT_FOUND, and a duplicate key as a plain Exception.
	 */
	public String addTableEntry(DataTableEntry entry) throws Exception {
		String id = null;

		try {
			entry.createKeyFromValues(getDataShape());
		} catch (Exception e) {
			throw new InvalidRequestException("A Primary Key is required to perform an add", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		if (keyExists(entry.getKey()))
			throw new Exception("An Entry With This Key Already Exists");

		try {
			// The node is looked up afterwards from entry.getID(), so this relies on toStorage
			// leaving the new ID on the entry.
			id = _factory.toStorage(entry, getDataShape(), getOrderedFields());

			Node node = NodeUtilities.getNodeFromID(entry.getID());

			getKeyIndex().add(node, KEY_FIELD, entry.getKey());

			// Each custom index stores the node under KEY_FIELD with a key generated from the
			// entry's values; queryEntries later matches against that same generated form.
			for (DataTableIndex index : _customIndexes.values())
				index.getIndex().add(node, KEY_FIELD, index.generateKey(entry.getValues()));

			if (getDataShape().hasTextContent())
				IndexUtilities.writeDataIndex(getContentIndex(), false, node, entry.getValues(), getDataShape());
		} catch (Exception ex) {
			throw new Exception("Unable to add table entry: " + ex.getMessage());
		}
		return id;
	}

	/**
	 * Replaces the values of the node whose key matches; the key index is not touched because the
	 * key that finds the node is unchanged.
	 */
	public String updateTableEntry(DataTableEntry entry) throws Exception {
		try {
			entry.createKeyFromValues(getDataShape());
		} catch (Exception e) {
			throw new InvalidRequestException("A Primary Key is required to perform an Update", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
		}

		Node oldNode = getKeyNode(entry.getKey());
		if (oldNode == null)
			throw new InvalidRequestException("No Entry With This Key Exists", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		try {
			// Giving the entry the existing node's ID makes toStorage write over that node instead
			// of creating a new one.
			entry.setID(NodeUtilities.getIDFromNode(oldNode));

			_factory.toStorage(entry, getDataShape(), getOrderedFields());

			// Old content and custom index entries are removed before the new ones are added, so
			// the node is not left listed under keys from its old values.
			if (getDataShape().hasTextContent())
				IndexUtilities.removeNodeFromIndex(oldNode, getContentIndex());
			for (DataTableIndex index : _customIndexes.values())
				IndexUtilities.removeNodeFromIndex(oldNode, index.getIndex());

			for (DataTableIndex index : _customIndexes.values())
				index.getIndex().add(oldNode, KEY_FIELD, index.generateKey(entry.getValues()));

			if (getDataShape().hasTextContent())
				IndexUtilities.writeDataIndex(getContentIndex(), false, oldNode, entry.getValues(), getDataShape());
		} catch (Exception ex) {
			throw new Exception("Unable to update table entry: " + ex.getMessage());
		}
		return entry.getID();
	}

	/**
	 * Removes the node from all indexes, including the data tag index, before deleting it; an
	 * unknown key fails with STATUS_NOT_FOUND before anything is touched.
	 */
	public void deleteTableEntry(String key) throws Exception {
		Node node = getKeyNode(key);
		if (node == null)
			throw new InvalidRequestException("No Entry With This Key Exists", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

		try {
			IndexUtilities.removeNodeFromIndex(node, getKeyIndex());

			if (getDataShape().hasTextContent())
				IndexUtilities.removeNodeFromIndex(node, getContentIndex());

			for (DataTableIndex index : _customIndexes.values())
				IndexUtilities.removeNodeFromIndex(node, index.getIndex());

			IndexUtilities.removeDataTagIndex(node);
			node.delete();
		} catch (Exception ex) {
			throw new Exception("Unable to delete table entry: " + ex.getMessage());
		}
	}

	/**
	 * Sorts Lucene hits by the key field as strings, descending when reversed is true.
	 */
	private QueryContext keySort(QueryContext query, boolean reversed) {
		return query.sort(new Sort(new SortField(KEY_FIELD, SortField.STRING, reversed)));
	}

	/**
	 * Perform a query of all entries for this data table using the keyIndex or specific DataTableIndex
	 * 
	 * @param index The index to query
	 * @param matchExpression A key match expression
	 * @param tagsToCompare Entry tags
	 * @param source Entry source
	 * @param filters Filter criteria
	 * @param sorters Sort criteria
	 * @param maxItems Max number of results to return
	 * @return An infotable of all queried entries
	 */
	public InfoTable rawQueryEntries(Index<Node> index, String matchExpression, TagCollection tagsToCompare, String source, IFilter filters, ISort sorters, Double maxItems) throws Exception {
		// Result columns come from the current shape, and filters resolve their field names
		// against those columns.
		InfoTable dataTableEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);

		for (FieldDefinition fieldDefinition : getDataShape().getFields().values())
			dataTableEntries.addField(fieldDefinition);

		if (filters != null)
			filters.resolveFields(dataTableEntries.getDataShape());

		// Only when there are no tags, no source, no filters and no sorters can Lucene apply the
		// limit and key ordering itself; any other case fetches every hit and narrows the rows in
		// memory.
		boolean isSimpleQuery = CollectionUtilities.isEmpty(tagsToCompare) && StringUtilities.isNullOrEmpty(source) && filters == null && sorters == null;
		try {
			IndexHits<Node> matches = null;
			Object indexQuery;
			// "*" scans the whole index; any other expression must equal a stored key exactly,
			// since it becomes a single TermQuery on KEY_FIELD.
			if (matchExpression.equals("*"))
				indexQuery = new MatchAllDocsQuery();
			else
				indexQuery = new TermQuery(new Term(DataTableEngine.KEY_FIELD, matchExpression));

			if (isSimpleQuery)
				matches = index.query(keySort(new QueryContext(indexQuery).top(maxItems.intValue()), false));
			else
				matches = index.query(indexQuery);

			// Each row must pass, in order, the tag match, an exact source match when a source is
			// given, and the filters when present.
			for (Node nEntry : matches) {
				DataTableEntry dataTableEntry = _factory.fromStorage(NodeUtilities.getIDFromNode(nEntry), getDataShape(), getOrderedFields());
				if (dataTableEntry.getTags().matches(tagsToCompare)) {
					ValueCollection values = dataTableEntry.toValueCollection();
					if (StringUtilities.isNonEmpty(source) && !dataTableEntry.getSource().equals(source))
						continue;
					if (filters != null) {
						if (filters.evaluateFilter(values)) {
							dataTableEntries.addRow(values);
						}
					} else {
						dataTableEntries.addRow(values);
					}
				}
			}
			matches.close();
		} catch (Exception ex) {
			throw new Exception("Unable to query entries: " + ex.getMessage());
		}

		// A sort failure is only logged, and the rows are returned in hit order.
		if (sorters != null) {
			try {
				dataTableEntries.sortRows(sorters);
			} catch (Exception err) {
				_logger.warn("Failed to sort data based on primary key. Primary key values and primary key definitions may be out of synch. Returning data unsorted.");
			}
		}
		// The cap is applied after filtering and sorting, so with maxItems 10 and 50 rows that
		// pass, the first 10 in sorted order are kept.
		dataTableEntries.topN(maxItems.intValue());

		return dataTableEntries;
	}

	/**
	 * Turns field values into an index choice plus filters, combines them with the parsed query's
	 * filters and sorters, and hands everything to rawQueryEntries.
	 */
	public InfoTable queryEntries(ValueCollection values, TagCollection tagsToCompare, String source, Query query, Double maxItems) throws Exception {
		IFilter filters = null;
		ISort sorters = null;

		InfoTable dataTableEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);

		for (FieldDefinition fieldDefinition : getDataShape().getFields().values())
			dataTableEntries.addField(fieldDefinition);

		// parseQuery receives the result InfoTable, so query fields are resolved against the
		// current shape's columns.
		if (query != null) {
			query.parseQuery(dataTableEntries);
			filters = query.getFilters();
			sorters = query.getSorters();
		}

		// Evaluate best index
		String matchExpression = "*";
		Index<Node> index = getKeyIndex();
		// With no values the key index is scanned in full with "*" and only the query's filters
		// apply.
		if (values != null) {
			int bestMatch = 0;
			DataTableIndex bestIndex = null;

			// Picks the custom index with the highest positive match weight; a tie keeps the first
			// one met, and weights 2 and 3 select the weight-3 index.
			for (DataTableIndex dtIndex : getDataTableIndexes().values()) {
				int matchWeight = dtIndex.getMatchWeight(values);
				if (matchWeight > 0 && matchWeight > bestMatch) {
					bestIndex = dtIndex;
					bestMatch = matchWeight;
				}
			}

			// Generate field filters
			AndFilterCollection fieldFilters = new AndFilterCollection();

			// With a chosen index, the match expression is that index's generated key, and
			// supplied values for fields outside the index become RangeFilters on the value
			// converted to the field's base type.
			if (bestIndex != null) {
				index = bestIndex.getIndex();
				matchExpression = bestIndex.generateKey(values);
				// Create filters from fields not in the index
				for (FieldDefinition field : getDataShape().getFields().values())
					if (!bestIndex.getFields().containsKey(field.getName()) && values.containsKey(field.getName()))
						fieldFilters.addFilter(new RangeFilter(field.getName(), 0, BaseTypes.ConvertToPrimitive(values.get(field.getName()).getValue(), field.getBaseType()).getValue()));
			} else {
				// Try to generate a match expression from all fields
				try {
					// If a full primary key can be built from the values it becomes an exact key
					// lookup; otherwise the expression stays "*" and every supplied field is
					// checked only through filters.
					matchExpression = DataTableEntry.generateKey(values, getDataShape());
				} catch (Exception eMissingFields) {
				}
				// Create filters from all supplied fields
				for (FieldDefinition field : getDataShape().getFields().values())
					if (values.containsKey(field.getName()))
						fieldFilters.addFilter(new RangeFilter(field.getName(), 0, BaseTypes.ConvertToPrimitive(values.get(field.getName()).getValue(), field.getBaseType()).getValue()));
			}

			// Add Field Filters
			if (fieldFilters.getFilterCount() > 0) {
				// Field filters and query filters are wrapped in one AndFilterCollection, so a row
				// must pass both.
				if (filters != null) {
					AndFilterCollection compositeFilters = new AndFilterCollection();
					compositeFilters.addFilter(fieldFilters);
					compositeFilters.addFilter(filters);
					filters = compositeFilters;
				} else {
					filters = fieldFilters;
				}
			}
		}

		return rawQueryEntries(index, matchExpression, tagsToCompare, source, filters, sorters, maxItems);
	}

	/**
	 * Every entry in key-index hit order, with no filtering, sorting or cap.
	 */
	public InfoTable getAllEntries() throws Exception {
		InfoTable dataTableEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);

		for (FieldDefinition fieldDefinition : getDataShape().getFields().values())
			dataTableEntries.addField(fieldDefinition);

		try {
			IndexHits<Node> matches = getKeyIndex().query(new MatchAllDocsQuery());
			for (Node nEntry : matches) {
				DataTableEntry dataTableEntry = _factory.fromStorage(NodeUtilities.getIDFromNode(nEntry), getDataShape(), getOrderedFields());
				dataTableEntries.addRow(dataTableEntry.toValueCollection());
			}
			matches.close();
		} catch (Exception ex) {
			throw new Exception("Unable to query entries: " + ex.getMessage());
		}

		return dataTableEntries;
	}

	/**
	 * Collects every node ID found in the key index, reading the ID directly from the node without
	 * loading the entry.
	 */
	public ArrayList<String> getEverything() throws Exception {
		ArrayList<String> results = new ArrayList<>();
		try {
			IndexHits<Node> matches = getKeyIndex().query(new MatchAllDocsQuery());
			for (Node nEntry : matches) {
				// Raw Neo4j node IDs as decimal strings, the same form NodeUtilities.getIDFromNode
				// gives.
				results.add(Long.toString(nEntry.getId()));
			}
			matches.close();
		} catch (Exception ex) {
			throw new Exception("Unable to query entries: " + ex.getMessage());
		}

		return results;
	}

	/**
	 * Full-text search over entry content; a null, empty or wildcard expression falls back to
	 * queryEntries with no field values.
	 */
	public InfoTable searchEntries(String searchExpression, TagCollection tagsToCompare, String source, Query query, Double maxItems) throws Exception {
		if (StringUtilities.isNullOrEmptyOrWildcard(searchExpression))
			return queryEntries(null, tagsToCompare, source, query, maxItems);

		IFilter filters = null;
		ISort sorters = null;

		InfoTable dataTableEntries = InfoTableInstanceFactory.createInfoTableFromTypeWithClone(RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);

		for (FieldDefinition fieldDefinition : getDataShape().getFields().values())
			dataTableEntries.addField(fieldDefinition);

		if (query != null) {
			query.parseQuery(dataTableEntries);
			filters = query.getFilters();
			sorters = query.getSorters();
		}

		try {
			Index<Node> fulltextIndexService = getContentIndex();

			IndexHits<Node> nodes;
			// The same entry node can come back more than once from the content index, so this set
			// makes sure each is loaded and filtered once.
			HashSet<Node> resultNodes = new HashSet<Node>();
			if (searchExpression.equals("*"))
				nodes = fulltextIndexService.query(new MatchAllDocsQuery());
			else
				nodes = fulltextIndexService.query(DataTableEngine.CONTENT_FIELD, searchExpression);

			for (Node entryNode : nodes) {
				RelationshipTypes.BrilabexRelationshipTypes entryType = NodeUtilities.getNodeType(entryNode);

				// Only DataTableEntry nodes whose parent is this table's storage node are kept,
				// which limits hits to this table.
				if (entryType == RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry) {
					Node parentNode = NodeUtilities.getParentNode(entryNode, RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);

					// We Only Want The Nodes For This Data Table
					if (parentNode.getId() == NodeUtilities.getLongFromID(this.getID()))
						// We may have the same parent twice if the search matches more than
						// one property on the entry
						// Only process the entry the first time so we can check filters
						if (!resultNodes.contains(entryNode)) {
							resultNodes.add(entryNode);

							DataTableEntry dataTableEntry = _factory.fromStorage(NodeUtilities.getIDFromNode(entryNode), getDataShape(), getOrderedFields());
							// Source must match exactly when given, and tags must match, before
							// the query filters are applied.
							if ((StringUtilities.isNullOrEmpty(source) || dataTableEntry.getSource().equals(source)) && dataTableEntry.getTags().matches(tagsToCompare)) {
								ValueCollection values = dataTableEntry.toValueCollection();
								if (filters != null) {
									if (filters.evaluateFilter(values)) {
										dataTableEntries.addRow(values);
									}
								} else {
									dataTableEntries.addRow(values);
								}
							}
						}
				}
			}
			nodes.close();
		} catch (Exception ex) {
			throw new Exception("Unable to search entries: " + ex.getMessage());
		}

		// Without sorters the rows are sorted by each primary-key field in the order the shape
		// lists them; as above, a sort failure is logged and leaves the rows unsorted.
		if (sorters != null) {
			try {
				dataTableEntries.sortRows(sorters);
			} catch (Exception err) {
				_logger.warn("Failed to sort data based on primary key. Primary key values and primary key definitions may be out of synch. Returning data unsorted.");
			}
		} else {
			SortCollection defaultSort = new SortCollection();
			for (FieldDefinition field : getDataShape().getFields().values()) {
				if (field.isPrimaryKey())
					defaultSort.addSort(new GenericSorter(field.getName(), true));
			}
			defaultSort.resolveFields(getDataShape());
			try {
				dataTableEntries.sortRows(defaultSort);
			} catch (Exception err) {
				_logger.warn("Failed to sort data based on primary key. Primary key values and primary key definitions may be out of synch. Returning data unsorted.");
			}
		}

		// As in rawQueryEntries, the cap applies whether or not sorters were given.
		dataTableEntries.topN(maxItems.intValue());

		return dataTableEntries;
	}

	/**
	 * Deletes all entries first, then the indexes; failure to delete an index is ignored, while
	 * failure to purge aborts with an exception.
	 */
	public void dispose() throws Exception {
		try {
			purgeEntries();
			try {
				getKeyIndex().delete();
				for (DataTableIndex index : _customIndexes.values())
					index.getIndex().delete();
			} catch (Exception eDeleteIndex) {
			}
			// The content index gets its own try, so it is still deleted when deleting the key or
			// custom indexes throws.
			try {
				getContentIndex().delete();
			} catch (Exception eDeleteIndex) {
			}
		} catch (Exception ex) {
			throw new Exception("Unable to dispose of data table entries: " + ex.getMessage());
		}
	}

	/**
	 * Gets the data table entry for the given ID
	 * 
	 * @param dataTableEntryId
	 * @return the data table entry for the given ID
	 * @throws Exception
	 */
	public DataTableEntry getDataTableEntryByID(String dataTableEntryId) throws Exception {
		// Any failure, including an unknown ID, is logged against the table name and returns null
		// instead of throwing.
		try {
			return getDataTableEntryByNode(NodeUtilities.getNodeFromID(dataTableEntryId));
		} catch (Exception ex) {
			Object[] params = { ex.getMessage() };
			LogUtilities.logInstanceError(getName(), _logger, "Unable to Get Data Table Entry From ID: {}", params);
			return null;
		}
	}

	/**
	 * Gets the a data table entry for the given key
	 * 
	 * @param key the data table entry's key
	 * @return the data table entry for the given key
	 * @throws Exception
	 */
	public DataTableEntry getDataTableEntryByKey(String key) throws Exception {
		// Returns null both when the key is unknown and when getKeyNode hit an error.
		Node nEntry = getKeyNode(key);

		if (nEntry == null)
			return null;

		return getDataTableEntryByNode(nEntry);
	}

	/**
	 * The live map is returned; adding or removing indexes through it changes what writes, reindex
	 * and queries use.
	 */
	public HashMap<String, DataTableIndex> getDataTableIndexes() {
		return this._customIndexes;
	}

	/**
	 * Query DataTableIndexes to find a set of records that match a set of field;value pairs.
	 * 
	 * @param values of the the field / value pairs to match
	 * @return an InfoTable of all matching records
	 * @throws Exception
	 */
	public InfoTable findDataTableEntries(ValueCollection values) throws Exception {
		// Uses the same index choice and filter construction as queryEntries, but with no tags,
		// source, query or sort.
		String matchExpression = "*";
		Index<Node> index = getKeyIndex();
		int bestMatch = 0;
		DataTableIndex bestIndex = null;
		for (DataTableIndex dtIndex : getDataTableIndexes().values()) {
			int matchWeight = dtIndex.getMatchWeight(values);
			if (matchWeight > 0 && matchWeight > bestMatch) {
				bestIndex = dtIndex;
				bestMatch = matchWeight;
			}
		}

		// Generate field filters
		AndFilterCollection filters = new AndFilterCollection();

		if (bestIndex != null) {
			index = bestIndex.getIndex();
			matchExpression = bestIndex.generateKey(values);
			// Create filters from fields not in the index
			for (FieldDefinition field : getDataShape().getFields().values())
				if (!bestIndex.getFields().containsKey(field.getName()) && values.containsKey(field.getName()))
					filters.addFilter(new RangeFilter(field.getName(), 0, BaseTypes.ConvertToPrimitive(values.get(field.getName()).getValue(), field.getBaseType()).getValue()));
		} else {
			// Try to generate a match expression from all fields
			try {
				matchExpression = DataTableEntry.generateKey(values, getDataShape());
			} catch (Exception eMissingFields) {
			}
			// Create filters from all supplied fields
			for (FieldDefinition field : getDataShape().getFields().values())
				if (values.containsKey(field.getName()))
					filters.addFilter(new RangeFilter(field.getName(), 0, BaseTypes.ConvertToPrimitive(values.get(field.getName()).getValue(), field.getBaseType()).getValue()));
		}
		// The filter collection is never null, even when empty, so this query never takes the
		// index-sorted path in rawQueryEntries. Every match is returned, as FindDataTableEntries
		// and DeleteDataTableEntries promise.
		return rawQueryEntries(index, matchExpression, null, null, filters, null, Double.valueOf(Integer.MAX_VALUE));
	}

	/**
	 * Returns null when the factory cannot load the node as an entry.
	 */
	public DataTableEntry getDataTableEntryByNode(Node node) {
		try {
			return _factory.fromStorage(NodeUtilities.getIDFromNode(node), getDataShape(), getOrderedFields());
		} catch (Exception eLoad) {
			return null;
		}
	}

	/**
	 * Returns entry node IDs in key-index hit order, stopping after maxItems; a maxItems of 0
	 * still returns one ID, because the count is checked only after the first add makes it 1.
	 */
	public LinkedHashSet<String> queryEntryNodes(int maxItems, TagCollection dataTags, LinkedHashSet<String> sources, TagCollection sourceTags, DateTime startDate, DateTime endDate)
			throws Exception {
		LinkedHashSet<String> resultNodes = new LinkedHashSet<String>();
		Timespan timespan = null;
		// A timespan is built when either bound is given, so one open end still restricts by
		// timestamp.
		if (startDate != null || endDate != null)
			timespan = new Timespan(startDate, endDate, "");
		try {

			int nItemCount = 0;

			IndexHits<Node> matches = getKeyIndex().query(new MatchAllDocsQuery());

			for (Node nEntry : matches) {
				// Continue processing data entries if we match data tag conditions
				if (CollectionUtilities.isNonEmpty(dataTags)) {
					// Tags are read straight from the node, without loading the entry through the
					// factory.
					TagCollection entryTags = NodeUtilities.getNodeTags(nEntry);
					if (!entryTags.matches(dataTags))
						continue;
				}

				// Continue processing data entries if we match source or source tag conditions
				if (CollectionUtilities.isNonEmpty(sources) || CollectionUtilities.isNonEmpty(sourceTags)) {
					// Read only when sources or source tags are given; an entry whose source is
					// not in a non-empty sources set is skipped.
					String entrySource = (String) nEntry.getProperty("source", null);
					if (CollectionUtilities.isNonEmpty(sources) && !sources.contains(entrySource))
						continue;
					if (CollectionUtilities.isNonEmpty(sourceTags)) {

						// Source tags are checked against the entity that findSource returns for
						// the entry's source; an entry is skipped when no such entity is found.
						RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
						if (sourceThing == null)
							continue;
						if (!sourceThing.getTags().matches(sourceTags))
							continue;
					}
				}

				// Add this entry to our result set if we match timespan conditions
				if (timespan != null) {
					// The timestamp property is read only when a timespan exists, and the entry is
					// dropped when the instant falls outside it.
					Long timestamp = (Long) nEntry.getProperty("timestamp");
					if (!timespan.containsInstant(timestamp.longValue()))
						continue;
				}

				// We'll add this entry to our result set
				resultNodes.add(NodeUtilities.getIDFromNode(nEntry));
				// The count includes only entries that passed every filter, so skipped nodes do
				// not use up maxItems.
				if (++nItemCount >= maxItems)
					break;
			}

			matches.close();
		} catch (Exception ex) {
			String msg = "Unable to query entry nodes in [" + getName() + "] " + ex.getMessage();
			throw new Exception(msg);
		}
		return resultNodes;
	}

	/**
	 * Full-text search that returns entry IDs rather than rows, with the same tag, source,
	 * source-tag, time and count filters as queryEntryNodes.
	 */
	@Override
	public LinkedHashSet<String> rawSearchDataEntryNodes(int maxItems, String searchExpression, TagCollection dataTags, LinkedHashSet<String> sources, TagCollection sourceTags, DateTime startDate, DateTime endDate) throws Exception {
		LinkedHashSet<String> results = new LinkedHashSet<String>();

		try {
			Index<Node> fulltextIndexService = getContentIndex();

			Timespan timespan = null;
			if (startDate != null || endDate != null)
				timespan = new Timespan(startDate, endDate, "");
			IndexHits<Node> nodes;
			// Any expression other than "*" is handed to the content index as a query on the
			// "content" field.
			if (searchExpression.equals("*"))
				nodes = fulltextIndexService.query(new MatchAllDocsQuery());
			else
				nodes = fulltextIndexService.query("content", searchExpression);

			CollaborationEntryFactory<CollaborationEntry> factory = new CollaborationEntryFactory<CollaborationEntry>();

			int nItemCount = 0;
			for (Node node : nodes) {
				// Each hit is mapped to its nearest DataTableEntry parent, and hits that have none
				// are ignored.
				Node entryNode = NodeUtilities.getTypedParent(node, RelationshipTypes.BrilabexRelationshipTypes.DataTableEntry);
				if (entryNode == null)
					continue;

				String nodeId = NodeUtilities.getIDFromNode(entryNode);
				// Several hits can belong to one entry; the results set doubles as the record of
				// entries already taken, so each is counted once.
				if (results.contains(nodeId))
					continue;

				// Timestamp, source and tags come from the entry as loaded by a
				// CollaborationEntryFactory, not from node properties as in queryEntryNodes.
				CollaborationEntry collaborationEntry = factory.fromStorage(NodeUtilities.getIDFromNode(entryNode));

				// If we have a time range and we didn't fit in it, skip
				if ((timespan != null && !timespan.containsInstant(collaborationEntry.getTimestamp())))
					continue;

				// If we have source entry and our data was from a different source, skip
				if (CollectionUtilities.isNonEmpty(sources) && !sources.contains(collaborationEntry.getSource()))
					continue;

				if (dataTags != null && dataTags.size() > 0)
					if (!collaborationEntry.getTags().matches(dataTags))
						continue;

				// If we have source tags and our data source didn't match, skip
				if (sourceTags != null && sourceTags.size() > 0) {
					// When source tags are given, an entry with no source property is skipped, as
					// is one whose source entity cannot be found.
					String entrySource = (String) entryNode.getProperty("source", null);
					if (entrySource != null) {
						RootEntity sourceThing = ContributionUtilities.findSource(entrySource);
						if (sourceThing == null)
							continue;
						if (!sourceThing.getTags().matches(sourceTags))
							continue;
					} else
						continue;
				}

				results.add(nodeId);

				// As in queryEntryNodes, the limit is checked after adding, so maxItems 0 or less
				// still yields one ID when any hit passes.
				if (++nItemCount >= maxItems)
					break;
			}

			nodes.close();

			return results;
		} catch (Exception ex) {
			throw new Exception("Unable to search data nodes in [" + getName() + "] : " + ex.getMessage());
		}
	}
}
