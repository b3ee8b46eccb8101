/*
 * Exposes annotated query services that search the model, data, collaboration and tag graphs and
 * return their matches as info tables. Most services follow one path: record the caller's filters
 * in a JSON object, replace missing caps with 500 items returned and 100000 items searched, read
 * the "items" arrays of JSON parameters into ordered sets, run one or more raw node searches, then
 * feed node IDs into a SearchResults until its cap is reached. The other services either pass
 * their parsed filters straight to TagQuery, ModelQuery, a thing shape or a thing template, or
 * walk the entity managers directly. The class holds no fields, so each call builds and discards
 * its own sets and result objects.
 */
package com.brilabex.resources.queries;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.RootEntity;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.resources.Resource;
import com.brilabex.security.users.User;
import com.brilabex.squeal.queries.CollaborationQuery;
import com.brilabex.squeal.queries.DataQuery;
import com.brilabex.squeal.queries.ModelQuery;
import com.brilabex.squeal.queries.TagQuery;
import com.brilabex.squeal.results.SearchResults;
import com.brilabex.system.entities.BrilaBexEntityManager;
import com.brilabex.system.managers.BaseManager;
import com.brilabex.system.managers.MashupManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.AspectCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.ux.mashups.Mashup;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.LinkedHashSet;
import java.util.Objects;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public method is published as a service by its BrilabexServiceDefinition annotation, and
 * its parameters are bound by name through BrilabexServiceParameter. The defaultValue aspects
 * declare the defaults, yet most methods also replace a null cap with the same number before using
 * it, because a caller may still pass null.
 */
public class Searcher extends Resource {

    /**
     * Combines five searches into one ordered result: model nodes, collaboration nodes, data
     * container nodes, and vocabulary terms from the data and model tag indexes. Each search gets
     * the same text, tags and type set. A SearchResults object built from the two caps and the
     * filter JSON collects the node IDs and renders the returned info table.
     */
    @BrilabexServiceDefinition(
            name = "SearchAll",
            description = "Search everything matches based on a term",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:SearchResults"})
    public InfoTable SearchAll(
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "dataTags", description = "Tags", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection dataTags,
            @BrilabexServiceParameter(name = "modelTags", description = "Source Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection modelTags,
            @BrilabexServiceParameter(name = "types", description = "Entity types", baseType = "JSON") JSONObject types,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "maxSearchItems", description = "Maximum number of items to search", baseType = "NUMBER", aspects = {
                    "defaultValue:100000"}) Double maxSearchItems
    ) throws Exception {
        // build  filters JSON
        JSONObject jsonFilters = JSONUtilities.createJSON();
        // Only the values the caller actually supplied go into the filter JSON, and this happens
        // before the defaults are applied. A call without maxItems therefore produces JSON without
        // a maxItems key, not one holding 500.
        if (maxItems != null) {
            jsonFilters.put("maxItems", maxItems);
        }
        if (maxSearchItems != null) {
            jsonFilters.put("maxSearchItems", maxSearchItems);
        }
        if (dataTags != null) {
            jsonFilters.put("dataTags", dataTags.toJSON());
        }
        if (modelTags != null) {
            jsonFilters.put("modelTags", modelTags.toJSON());
        }
        if (searchExpression != null) {
            jsonFilters.put("searchExpression", searchExpression);
        }
        if (types != null) {
            jsonFilters.put("types", types);
        }

        // The Double caps are narrowed with intValue, which truncates and saturates. For example,
        // 12.9 becomes 12, and 1e12 becomes Integer.MAX_VALUE (2147483647).
        if (maxItems == null) maxItems = new Double(500.0);
        if (maxSearchItems == null) maxSearchItems = new Double(100000.0);
        SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);

        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        // A types object without an "items" array leaves an empty, non-null set, and the later
        // checks treat that as no type filter. A name that is not an enum constant makes valueOf
        // throw, which ends the loop. The catch swallows the exception and keeps the names read so
        // far: for ["Thing","Bogus","Mashup"] the set holds only Thing.
        if (types != null) {
            entityTypes = new LinkedHashSet<>();
            try {
                JSONArray typeNames = types.optJSONArray("items");
                if (typeNames != null) {
                    for (int i = 0; i < typeNames.length(); i++) {
                        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Perform the searches
        LinkedHashSet<String> collaborationResults = new LinkedHashSet<>();
        LinkedHashSet<String> dataResults = new LinkedHashSet<>();
        LinkedHashSet<String> modelResults = new LinkedHashSet<>();
        // The collaboration and data container searches always run. Their null arguments leave
        // source tags, source names, container names, data shapes and dates unrestricted.
        collaborationResults = CollaborationQuery.rawSearchCollaborationNodes(maxSearchItems, searchExpression, dataTags, modelTags, null, null, entityTypes, null, null, null);
        dataResults = DataQuery.rawSearchDataContainerNodes(maxSearchItems, searchExpression, dataTags, modelTags, null, null, entityTypes, null, null, null, null);
        // Model entities join the results only when no data tags were requested. The model search
        // receives maxSearchItems in both of its first two positions, an empty custom field
        // collection, "name" as the field argument and the shared excluded type set.
        if (!CollectionUtilities.isNonEmpty(dataTags)) {
            modelResults = ModelQuery.rawSearchModelNodes(maxSearchItems, maxSearchItems, searchExpression, new NamedValueCollection(), "name", modelTags, entityTypes, SearchResults.EXCLUDED_TYPES, null, null, null, null, null, null, null, true, false);
        }
        LinkedHashSet<String> dataTagTermResults = new LinkedHashSet<>();
        LinkedHashSet<String> modelTagTermResults = new LinkedHashSet<>();
        // Each tag index is searched for vocabulary terms only when the caller gave real text (not
        // null, empty or the wildcard) and did not filter by the other tag family. For example,
        // text "pump" with model tags set and data tags empty searches model-tag terms only.
        if (CollectionUtilities.isEmpty(modelTags) && !StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
            dataTagTermResults = TagQuery.searchTermNodes(searchExpression, entityTypes, SearchResults.EXCLUDED_TYPES, null, RelationshipTypes.BrilabexRelationshipTypes.DataTags, maxSearchItems.intValue(), false);
        }
        if (CollectionUtilities.isEmpty(dataTags) && !StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
            modelTagTermResults = TagQuery.searchTermNodes(searchExpression, entityTypes, SearchResults.EXCLUDED_TYPES, null, RelationshipTypes.BrilabexRelationshipTypes.ModelTags, maxSearchItems.intValue(), false);
        }

        // Combine all the results while retaining order:
        LinkedHashSet<String> allResults = new LinkedHashSet<>();
        // The LinkedHashSet keeps the first position at which a node ID appears and ignores later
        // duplicates. A node found by both the model search and the data search therefore stays
        // where the model results placed it. The addAll order here is the ranking of the final
        // output.
        allResults.addAll(modelResults);
        allResults.addAll(collaborationResults);
        allResults.addAll(dataResults);
        allResults.addAll(dataTagTermResults);
        allResults.addAll(modelTagTermResults);

        // Add each result to the dataset
        for (String resultNode : allResults) {
            // The searches already received entityTypes, but term and collaboration results are
            // checked again here against the node type encoded in the ID. When the set is null or
            // empty, no type is rejected.
            RelationshipTypes.BrilabexRelationshipTypes type = NodeUtilities.getNodeTypeFromID(resultNode);

            // Filter by type
            if (CollectionUtilities.isNonEmpty(entityTypes) && !entityTypes.contains(type)) {
                continue;
            }

            // Items are added one at a time, and the loop stops as soon as the count SearchResults
            // reports reaches its own maximum, so later sources in the combined order can be cut
            // off entirely.
            searchResults.addItem(resultNode);
            if (searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
                break;
        }

        // The filter JSON and every added item are rendered into the table by SearchResults, whose
        // declared shape is SearchResults.
        return searchResults.toInfoTable();
    }

    /**
     * Lists vocabulary terms from one tag index, either DataTags or ModelTags, as term and
     * vocabulary pairs. The rows come back sorted by term, not in the order the index returned
     * them.
     */
    @BrilabexServiceDefinition(
            name = "SearchVocabularyTerms",
            description = "Search vocabulary terms",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:SearchResults"})
    public InfoTable SearchVocabularyTerms(
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "type", description = "Entity type (DataTags, ModelTags)", baseType = "STRING") String type,
            @BrilabexServiceParameter(name = "names", description = "Vocabulary names", baseType = "JSON") JSONObject names,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems
    ) throws Exception {

        // The defaults are the ModelTags index and the "*" text. An explicit type that is not an
        // enum constant makes the valueOf in the search call throw IllegalArgumentException, which
        // this method does not catch.
        if (maxItems == null) maxItems = new Double(500.0);
        if (type == null) type = RelationshipTypes.BrilabexRelationshipTypes.ModelTags.name();
        if (searchExpression == null) searchExpression = "*";

        // Build a list of the vocabulary names to search
        LinkedHashSet<String> entityNames = null;
        // Vocabulary names come from the "items" array. A names object without one gives an empty
        // set, which the later name check treats as no restriction.
        if (names != null) {
            entityNames = new LinkedHashSet<>();
            try {
                JSONArray listNames = names.optJSONArray("items");
                if (listNames != null) {
                    for (int i = 0; i < listNames.length(); i++) {
                        entityNames.add(listNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Perform the searches
        LinkedHashSet<String> allResults = TagQuery.searchTermNodes(searchExpression, null, SearchResults.EXCLUDED_TYPES, entityNames, RelationshipTypes.BrilabexRelationshipTypes.valueOf(type), maxItems.intValue(), false);

        // Add each result to the dataset
        InfoTable results = InfoTableInstanceFactory.createInfoTableFromDataShape("VocabularyTermList");
        int nItemCount = 0;
        for (String resultNode : allResults) {
            // Each node ID is decoded into its tag type and term name. The vocabulary name is then
            // read from the parent node, which is looked up using that same type.
            RelationshipTypes.BrilabexRelationshipTypes vocabularyType = NodeUtilities.getNodeTypeFromID(resultNode);
            String vocabularyTerm = NodeUtilities.getNodeNameFromID(resultNode);
            String parentName = NodeUtilities.getNodeNameFromID(NodeUtilities.getParentNodeFromID(resultNode, vocabularyType));

            // The names were also passed to the search, but each row is checked again against its
            // parent vocabulary, so a term from an unlisted vocabulary is dropped here.
            if (CollectionUtilities.isNonEmpty(entityNames) && !entityNames.contains(parentName)) {
                continue;
            }

            // Each row follows the VocabularyTermList shape. The term is stored under
            // vocabularyTerm and its owning vocabulary under vocabulary.
            ValueCollection values = new ValueCollection();
            values.put("vocabularyTerm", new StringPrimitive(vocabularyTerm));
            values.put("vocabulary", new StringPrimitive(parentName));
            results.addRow(values);

            if (nItemCount >= maxItems)
                break;
        }

        // Sort the results
        SortCollection sorts = new SortCollection();
        // The sort is ascending on the term text and runs after all rows are added, so the table
        // order does not depend on the index's return order.
        sorts.addSort(new GenericSorter("vocabularyTerm", true, false));
        results.sortRows(sorts);

        return results;
    }

    /**
     * Searches the data tag index, the model tag index, or both for terms matching the text,
     * optionally limited to named vocabularies. Matches are collected through SearchResults like
     * the other node searches.
     */
    @BrilabexServiceDefinition(
            name = "SearchTags",
            description = "Search vocabularies matches based on a term",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:SearchResults"})
    public InfoTable SearchTags(
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "types", description = "Entity types (DataTags, ModelTags)", baseType = "JSON") JSONObject types,
            @BrilabexServiceParameter(name = "names", description = "Vocabulary names", baseType = "JSON") JSONObject names,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "maxSearchItems", description = "Maximum number of items to search", baseType = "NUMBER", aspects = {
                    "defaultValue:100000"}) Double maxSearchItems
    ) throws Exception {
        // build  filters JSON
        JSONObject jsonFilters = JSONUtilities.createJSON();
        // As in the other services, only caller-supplied values are recorded, before the defaults
        // are applied. The names object is stored as received.
        if (maxItems != null) {
            jsonFilters.put("maxItems", maxItems);
        }
        if (maxSearchItems != null) {
            jsonFilters.put("maxSearchItems", maxSearchItems);
        }
        if (searchExpression != null) {
            jsonFilters.put("searchExpression", searchExpression);
        }
        if (types != null) {
            jsonFilters.put("types", types);
        }
        if (names != null) {
            jsonFilters.put("names", names);
        }

        // Missing caps become 500 items returned and 100000 items searched before SearchResults is
        // built, so it always receives concrete integers.
        if (maxItems == null) maxItems = new Double(500.0);
        if (maxSearchItems == null) maxSearchItems = new Double(100000.0);
        SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);

        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        // Here the type names only choose which tag indexes to query. They are not passed to the
        // term searches, whose type argument is null.
        if (types != null) {
            entityTypes = new LinkedHashSet<>();
            try {
                JSONArray typeNames = types.optJSONArray("items");
                if (typeNames != null) {
                    for (int i = 0; i < typeNames.length(); i++) {
                        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                    }
                }
            } catch (Exception eParse) {
            }
        }

        // Build a list of the vocabulary names to search
        LinkedHashSet<String> entityNames = null;
        // When names holds no "items" array, the set is empty. The empty set is passed to the
        // searches and does not restrict the loop below.
        if (names != null) {
            entityNames = new LinkedHashSet<>();
            try {
                JSONArray listNames = names.optJSONArray("items");
                if (listNames != null) {
                    for (int i = 0; i < listNames.length(); i++) {
                        entityNames.add(listNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Perform the searches
        LinkedHashSet<String> dataTagTermResults = new LinkedHashSet<String>();
        LinkedHashSet<String> modelTagTermResults = new LinkedHashSet<String>();
        // Nothing is searched for null, empty or wildcard text, so such a call returns an empty
        // result. With types given, only DataTags and ModelTags members matter: items ["Thing"]
        // queries neither index. Without types, both indexes are queried.
        if (!StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
            if (CollectionUtilities.isNonEmpty(entityTypes)) {
                if (entityTypes.contains(RelationshipTypes.BrilabexRelationshipTypes.DataTags))
                    dataTagTermResults = TagQuery.searchTermNodes(searchExpression, null, SearchResults.EXCLUDED_TYPES, entityNames, RelationshipTypes.BrilabexRelationshipTypes.DataTags, maxSearchItems.intValue(), false);
                if (entityTypes.contains(RelationshipTypes.BrilabexRelationshipTypes.ModelTags))
                    modelTagTermResults = TagQuery.searchTermNodes(searchExpression, null, SearchResults.EXCLUDED_TYPES, entityNames, RelationshipTypes.BrilabexRelationshipTypes.ModelTags, maxSearchItems.intValue(), false);
            } else {
                dataTagTermResults = TagQuery.searchTermNodes(searchExpression, null, SearchResults.EXCLUDED_TYPES, entityNames, RelationshipTypes.BrilabexRelationshipTypes.DataTags, maxSearchItems.intValue(), false);
                modelTagTermResults = TagQuery.searchTermNodes(searchExpression, null, SearchResults.EXCLUDED_TYPES, entityNames, RelationshipTypes.BrilabexRelationshipTypes.ModelTags, maxSearchItems.intValue(), false);
            }
        }
        // Combine all the results while retaining order:
        LinkedHashSet<String> allResults = new LinkedHashSet<String>();
        // Data-tag terms come first, and a term ID found by both searches is kept once, at its
        // data-tag position.
        allResults.addAll(dataTagTermResults);
        allResults.addAll(modelTagTermResults);

        // Add each result to the dataset
        for (String resultNode : allResults) {
            // When vocabulary names were given, each term's parent vocabulary is resolved from the
            // node type and checked, so terms from other vocabularies are skipped even if the
            // search returned them.
            if (CollectionUtilities.isNonEmpty(entityNames)) {
                RelationshipTypes.BrilabexRelationshipTypes type = NodeUtilities.getNodeTypeFromID(resultNode);
                String parentName = NodeUtilities.getNodeNameFromID(NodeUtilities.getParentNodeFromID(resultNode, type));
                if (!entityNames.contains(parentName)) {
                    continue;
                }
            }
            // The loop stops once SearchResults reports its maximum reached. Terms beyond that
            // point are never resolved.
            searchResults.addItem(resultNode);
            if (searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
                break;
        }

        return searchResults.toInfoTable();
    }


    /**
     * Searches data containers by text, data and model tags, source tags and names, container
     * types and names, data shapes and a date range, in a single call to DataQuery. Matches are
     * returned through SearchResults.
     */
    @BrilabexServiceDefinition(
            name = "SearchData",
            description = "Search everything matches based on a term",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:SearchResults"})
    public InfoTable SearchData(
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "dataTags", description = "Tags", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection dataTags,
            @BrilabexServiceParameter(name = "dataTypes", description = "Data types", baseType = "JSON") JSONObject dataTypes,
            @BrilabexServiceParameter(name = "names", description = "Container names", baseType = "JSON") JSONObject names,
            @BrilabexServiceParameter(name = "modelTags", description = "Model Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection modelTags,
            @BrilabexServiceParameter(name = "sources", description = "Sources", baseType = "JSON") JSONObject sources,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection sourceTags,
            @BrilabexServiceParameter(name = "dataShapes", description = "Data shapes", baseType = "JSON") JSONObject dataShapes,
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "maxSearchItems", description = "Maximum number of items to search", baseType = "NUMBER", aspects = {
                    "defaultValue:100000"}) Double maxSearchItems

    ) throws Exception {

        // build  filters JSON
        JSONObject jsonFilters = JSONUtilities.createJSON();
        // Dates are stored as epoch milliseconds. Every other supplied filter is stored as its
        // JSON or tag form, before the defaults are applied.
        if (maxItems != null) {
            jsonFilters.put("maxItems", maxItems);
        }
        if (maxSearchItems != null) {
            jsonFilters.put("maxSearchItems", maxSearchItems);
        }
        if (dataTags != null) {
            jsonFilters.put("dataTags", dataTags.toJSON());
        }
        if (sourceTags != null) {
            jsonFilters.put("sourceTags", sourceTags.toJSON());
        }
        if (modelTags != null) {
            jsonFilters.put("modelTags", modelTags.toJSON());
        }
        if (searchExpression != null) {
            jsonFilters.put("searchExpression", searchExpression);
        }
        if (dataTypes != null) {
            jsonFilters.put("dataTypes", dataTypes);
        }
        if (names != null) {
            jsonFilters.put("names", names);
        }
        if (sources != null) {
            jsonFilters.put("sources", sources);
        }
        if (dataShapes != null) {
            jsonFilters.put("dataShapes", dataShapes);
        }
        if (startDate != null) {
            jsonFilters.put("startDate", startDate.getMillis());
        }
        if (endDate != null) {
            jsonFilters.put("endDate", endDate.getMillis());
        }

        // The defaults are applied only after the filter JSON is built, so they never appear in
        // it.
        if (maxItems == null) maxItems = new Double(500.0);
        if (maxSearchItems == null) maxSearchItems = new Double(100000.0);

        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        // An absent dataTypes parameter means both container kinds. A dataTypes object without
        // "items" gives an empty set instead, which is passed through as it is. A bad name stops
        // parsing at that point and keeps the earlier names.
        if (dataTypes != null) {
            entityTypes = new LinkedHashSet<>();
            try {
                JSONArray listNames = dataTypes.optJSONArray("items");
                if (listNames != null) {
                    for (int i = 0; i < listNames.length(); i++) {
                        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(listNames.getString(i)));
                    }
                }
            } catch (Exception eParse) {
            }
        } else {
            // Add all
            entityTypes = new LinkedHashSet<>();
            // This default set is what the data search receives when the caller names no types.
            entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.DataTable);
            entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.Stream);
        }

        // Build a list of the data container names to search
        LinkedHashSet<String> entityNames = null;
        // Container names from the "items" array are passed to the data search. A null set is
        // passed when names is absent.
        if (names != null) {
            entityNames = new LinkedHashSet<>();
            try {
                JSONArray listNames = names.optJSONArray("items");
                if (listNames != null) {
                    for (int i = 0; i < listNames.length(); i++) {
                        entityNames.add(listNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }

        // Build a list of the specific sources
        LinkedHashSet<String> sourceNames = null;
        // Source names limit which sources' containers are searched. They are parsed the same way
        // as the other name lists.
        if (sources != null) {
            sourceNames = new LinkedHashSet<>();
            try {
                JSONArray listNames = sources.optJSONArray("items");
                if (listNames != null) {
                    for (int i = 0; i < listNames.length(); i++) {
                        sourceNames.add(listNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Build a list of the specific data shapes
        LinkedHashSet<String> dataShapeNames = null;
        // Data shape names are also passed to the data search, as a null set when the parameter is
        // absent.
        if (dataShapes != null) {
            dataShapeNames = new LinkedHashSet<>();
            try {
                JSONArray listNames = dataShapes.optJSONArray("items");
                if (listNames != null) {
                    for (int i = 0; i < listNames.length(); i++) {
                        dataShapeNames.add(listNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Create the results object
        SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);

        // Perform the searches
        LinkedHashSet<String> dataItemResults = DataQuery.rawSearchDataContainerNodes(maxSearchItems, searchExpression, dataTags, modelTags, sourceTags, sourceNames, entityTypes, entityNames, dataShapeNames, startDate, endDate);

        // Add each result include only the max values
        for (String resultNode : dataItemResults) {
            // The single data search already applied every filter, so this loop only adds IDs
            // until SearchResults reports its cap reached.
            searchResults.addItem(resultNode);
            if (searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
                break;
        }
        // The table carries the filter JSON and the collected items in the SearchResults shape.
        return searchResults.toInfoTable();
    }

    /**
     * Searches collaboration content (wiki pages and blog entries) by text, tags, sources, names
     * and dates through one CollaborationQuery call. Matches are collected via SearchResults.
     */
    @BrilabexServiceDefinition(
            name = "SearchCollaboration",
            description = "Retrieve a list of all collaboration entries filtered by keyword query and optional date range",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Matching entries", baseType = "INFOTABLE", aspects = {"dataShape:SearchResults"})
    public InfoTable SearchCollaboration(
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "dataTags", description = "Tags", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection dataTags,
            @BrilabexServiceParameter(name = "names", description = "Entity names", baseType = "JSON") JSONObject names,
            @BrilabexServiceParameter(name = "types", description = "Entity types", baseType = "JSON") JSONObject types,
            @BrilabexServiceParameter(name = "modelTags", description = "Model Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection modelTags,
            @BrilabexServiceParameter(name = "sourceTags", description = "Source Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection sourceTags,
            @BrilabexServiceParameter(name = "sources", description = "Sources", baseType = "JSON") JSONObject sources,
            @BrilabexServiceParameter(name = "startDate", description = "Start time", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "End time", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "maxSearchItems", description = "Maximum number of items to search", baseType = "NUMBER", aspects = {
                    "defaultValue:100000"}) Double maxSearchItems
    ) throws Exception {

        // build  filters JSON
        JSONObject jsonFilters = JSONUtilities.createJSON();
        // The filter JSON records every supplied filter, with dates stored as epoch milliseconds,
        // before the caps are defaulted.
        if (maxItems != null) {
            jsonFilters.put("maxItems", maxItems);
        }
        if (maxSearchItems != null) {
            jsonFilters.put("maxSearchItems", maxSearchItems);
        }
        if (dataTags != null) {
            jsonFilters.put("dataTags", dataTags.toJSON());
        }
        if (sourceTags != null) {
            jsonFilters.put("sourceTags", sourceTags.toJSON());
        }
        if (modelTags != null) {
            jsonFilters.put("modelTags", modelTags.toJSON());
        }
        if (searchExpression != null) {
            jsonFilters.put("searchExpression", searchExpression);
        }
        if (types != null) {
            jsonFilters.put("types", types);
        }
        if (names != null) {
            jsonFilters.put("names", names);
        }
        if (sources != null) {
            jsonFilters.put("sources", sources);
        }
        if (startDate != null) {
            jsonFilters.put("startDate", startDate.getMillis());
        }
        if (endDate != null) {
            jsonFilters.put("endDate", endDate.getMillis());
        }

        // The caps are defaulted here so that the intValue calls below never see null.
        if (maxItems == null) maxItems = new Double(500.0);
        if (maxSearchItems == null) maxSearchItems = new Double(100000.0);

        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        // Container and entry type names are folded into the entry types that are actually
        // searched. For example, ["Blog","WikiPage","Thing"] gives {BlogEntry, WikiPage}. Any
        // other type is dropped, so ["Thing"] alone passes an empty set.
        if (types != null) {
            entityTypes = new LinkedHashSet<>();
            try {
                JSONArray listNames = types.optJSONArray("items");
                if (listNames != null) {
                    for (int i = 0; i < listNames.length(); i++) {
                        RelationshipTypes.BrilabexRelationshipTypes type = RelationshipTypes.BrilabexRelationshipTypes.valueOf(listNames.getString(i));
                        // Blog and BlogEntry both map to BlogEntry, and Wiki and WikiPage both map
                        // to WikiPage. The set absorbs duplicates when both forms are given.
                        if (type == RelationshipTypes.BrilabexRelationshipTypes.Blog || type == RelationshipTypes.BrilabexRelationshipTypes.BlogEntry)
                            entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.BlogEntry);
                        else if (type == RelationshipTypes.BrilabexRelationshipTypes.Wiki || type == RelationshipTypes.BrilabexRelationshipTypes.WikiPage)
                            entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.WikiPage);
                    }
                }
            } catch (Exception eParse) {
            }
        } else {
            // add all
            entityTypes = new LinkedHashSet<>();
            // With no types parameter, both entry kinds are searched.
            entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.WikiPage);
            entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.BlogEntry);
        }

        // Build a list of the specific sources
        LinkedHashSet<String> sourceNames = null;
        // Source names restrict which sources' entries match. The set stays null when the
        // parameter is absent.
        if (sources != null) {
            sourceNames = new LinkedHashSet<>();
            try {
                JSONArray listNames = sources.optJSONArray("items");
                if (listNames != null) {
                    for (int i = 0; i < listNames.length(); i++) {
                        sourceNames.add(listNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Build a list of the specific entity names
        LinkedHashSet<String> entityNames = null;
        // Entity names are passed as the names filter of the collaboration search.
        if (names != null) {
            entityNames = new LinkedHashSet<>();
            try {
                JSONArray listNames = names.optJSONArray("items");
                if (listNames != null) {
                    for (int i = 0; i < listNames.length(); i++) {
                        entityNames.add(listNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Create the results object
        SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);

        // Perform the search
        LinkedHashSet<String> allResults = CollaborationQuery.rawSearchCollaborationNodes(maxSearchItems, searchExpression, dataTags, modelTags, sourceTags, sourceNames, entityTypes, entityNames, startDate, endDate);

        // Add each result
        for (String resultNode : allResults) {
            // Items are added until SearchResults reports its cap reached.
            searchResults.addItem(resultNode);
            if (searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
                break;
        }
        return searchResults.toInfoTable();
    }

    /**
     * Searches things, thing shapes and thing templates. It can narrow by network, type, template,
     * shape, aspects, identifier text and a property value query. The raw model search runs first.
     * A filtering pass then builds the kept list and a facet-only SearchResults. A property data
     * shape is chosen from that pass, and a final pass applies the value query and fills the
     * returned SearchResults up to its cap.
     */
    @BrilabexServiceDefinition(
            name = "SearchThings",
            description = "Search thing matches based on a term",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:SearchResults"})
    public InfoTable SearchThings(
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "modelTags", description = "Model Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection modelTags,
            @BrilabexServiceParameter(name = "networks", description = "Networks", baseType = "JSON") JSONObject networks,
            @BrilabexServiceParameter(name = "types", description = "Entity types", baseType = "JSON") JSONObject types,
            @BrilabexServiceParameter(name = "thingTemplates", description = "Thing templates", baseType = "JSON") JSONObject thingTemplates,
            @BrilabexServiceParameter(name = "thingShapes", description = "Thing shapes", baseType = "JSON") JSONObject thingShapes,
            @BrilabexServiceParameter(name = "aspects", description = "Aspects to match", baseType = "JSON") JSONObject aspects,
            @BrilabexServiceParameter(name = "excludedAspects", description = "Aspects to exclude", baseType = "JSON") JSONObject excludedAspects,
            @BrilabexServiceParameter(name = "identifierSearchExpression", description = "Identifier search expression", baseType = "STRING") String identifierSearchExpression,
            @BrilabexServiceParameter(name = "query", description = "Value-based query expression", baseType = "QUERY") JSONObject query,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "maxSearchItems", description = "Maximum number of items to search", baseType = "NUMBER", aspects = {
                    "defaultValue:100000"}) Double maxSearchItems
    ) throws Exception {
        // The query data shape stays null unless one template or shape can be identified below.
        // Without a data shape, the value query is skipped entirely.
        DataShapeDefinition queryDataShape = null;

        // build  filters JSON
        JSONObject jsonFilters = JSONUtilities.createJSON();
        // Only the listed parameters are recorded. Aspects, excluded aspects and identifier text
        // are used in the search but not stored in the filter JSON.
        if (maxItems != null) {
            jsonFilters.put("maxItems", maxItems);
        }
        if (maxSearchItems != null) {
            jsonFilters.put("maxSearchItems", maxSearchItems);
        }
        if (networks != null) {
            jsonFilters.put("networks", networks);
        }
        if (thingTemplates != null) {
            jsonFilters.put("thingTemplates", thingTemplates);
        }
        if (thingShapes != null) {
            jsonFilters.put("thingShapes", thingShapes);
        }
        if (query != null) {
            jsonFilters.put("query", query);
        }
        if (modelTags != null) {
            jsonFilters.put("modelTags", modelTags.toJSON());
        }
        if (searchExpression != null) {
            jsonFilters.put("searchExpression", searchExpression);
        }
        if (types != null) {
            jsonFilters.put("types", types);
        }

        // The defaults follow the JSON build, so they are not recorded as filters.
        if (maxItems == null) maxItems = new Double(500.0);
        if (maxSearchItems == null) maxSearchItems = new Double(100000.0);

        // Build a list of the specific fields to search
        NamedValueCollection customSearchFields = new NamedValueCollection();
        // Identifier text becomes a custom search field named identifier. Empty text adds nothing,
        // which leaves the collection empty.
        if (StringUtilities.isNonEmpty(identifierSearchExpression)) {
            customSearchFields.put("identifier", identifierSearchExpression);
        }
        // Convenience
        ThingManager thingManager = ThingManager.getInstance();
        ThingTemplateManager thingTemplateManager = ThingTemplateManager.getInstance();
        ThingShapeManager thingShapeManager = ThingShapeManager.getInstance();
        // Create the results object
        SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);

        // build the aspects to match
        AspectCollection aspectsToMatch = null;
        // Aspect filters are parsed with STRING as the base type and passed to the model search.
        // They stay null when absent.
        if (aspects != null) {
            aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING);
        }
        // build the aspects to exclude
        AspectCollection aspectsToExclude = null;
        if (excludedAspects != null) {
            aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING);
        }

        // build the thing shapes list
        LinkedHashSet<String> thingShapesToMatch = null;
        // Thing shape names come from "items". This list and the template list decide below which
        // entity types are searched and which data shape is used for the query.
        if (thingShapes != null) {
            thingShapesToMatch = new LinkedHashSet<>();
            try {
                JSONArray thingShapeNames = thingShapes.optJSONArray("items");
                if (thingShapeNames != null) {
                    for (int i = 0; i < thingShapeNames.length(); i++) {
                        thingShapesToMatch.add(thingShapeNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Build the thing templates list
        LinkedHashSet<String> thingTemplatesToMatch = null;
        // Template names are parsed the same way. A bad entry ends parsing and keeps the earlier
        // names.
        if (thingTemplates != null) {
            thingTemplatesToMatch = new LinkedHashSet<>();
            try {
                JSONArray thingTemplateNames = thingTemplates.optJSONArray("items");
                if (thingTemplateNames != null) {
                    for (int i = 0; i < thingTemplateNames.length(); i++) {
                        thingTemplatesToMatch.add(thingTemplateNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }


        // A hack to ensure that only Things get checked if applying a query that has thing templates or thing shapes
        // Set the search types
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> queryEntityTypes = new LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes>();
        // When any template or shape name is given, only Things are searched. Otherwise all three
        // model types are searched.
        if (CollectionUtilities.isNonEmpty(thingTemplatesToMatch) || CollectionUtilities.isNonEmpty(thingShapesToMatch))
            queryEntityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.Thing);
        else {
            queryEntityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.Thing);
            queryEntityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
            queryEntityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
        }

        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        // The caller's type list is not passed to the raw search. It is used only to reject Thing
        // results in the filtering pass and to set isThingsOnly. Without it, all three types are
        // assumed.
        if (types != null) {
            entityTypes = new LinkedHashSet<>();
            try {
                JSONArray typeNames = types.optJSONArray("items");
                if (typeNames != null) {
                    for (int i = 0; i < typeNames.length(); i++) {
                        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                    }
                }
            } catch (Exception eParse) {
            }
        } else {
            // Add all
            entityTypes = new LinkedHashSet<>();
            entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.Thing);
            entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.ThingShape);
            entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate);
        }

        // Build a list of the networks to search
        LinkedHashSet<String> networksToMatch = null;
        // A thing passes the network filter if it is in at least one listed network. A networks
        // object without "items" gives an empty set that rejects every thing.
        if (networks != null) {
            networksToMatch = new LinkedHashSet<>();
            try {
                JSONArray networkNames = networks.optJSONArray("items");
                if (networkNames != null) {
                    for (int i = 0; i < networkNames.length(); i++) {
                        networksToMatch.add(networkNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // isThingsOnly is true when exactly one template and no shapes are given, or exactly one
        // shape and no templates. For example, templates ["A"] gives true, while ["A","B"], or one
        // of each, gives false. The check that follows also sets it when the type list is exactly
        // {Thing}.
        boolean isThingsOnly = false;
        if (thingTemplatesToMatch == null) {
            if (thingShapesToMatch == null) {
                isThingsOnly = false;
            } else if (thingShapesToMatch.size() == 1) {
                isThingsOnly = true;
            }
        } else {
            if (thingShapesToMatch == null) {
                if (thingTemplatesToMatch.size() == 1) isThingsOnly = true;
            } else isThingsOnly = false;
        }
        // If the type list contains only thing go ahead and filter the name by those types
        if (entityTypes != null && entityTypes.size() == 1 && entityTypes.contains(RelationshipTypes.BrilabexRelationshipTypes.Thing))
            isThingsOnly = true;

        // The model search uses the identifier field and the thing-only or three-type set. The
        // caller's type list is not part of this call.
        LinkedHashSet<String> allResults = ModelQuery.rawSearchModelNodes(maxSearchItems, maxSearchItems, searchExpression, customSearchFields, "name", modelTags, queryEntityTypes, SearchResults.EXCLUDED_TYPES, aspectsToMatch, aspectsToExclude, null, null, null, null, null, true, false);
        // This flag remains true only if no ThingShape or ThingTemplate result survives filtering.
        // It is one of the two conditions for choosing a property data shape.
        boolean resultsThingsOnly = true;
        // This second SearchResults receives every kept node with no cap. It is read only for its
        // template and shape facets, and it is never returned.
        SearchResults filteredSearchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);
        LinkedHashSet<String> filteredResults = new LinkedHashSet<String>();
        for (String resultNode : allResults) {
            String name = NodeUtilities.getNodeNameFromID(resultNode);
            RelationshipTypes.BrilabexRelationshipTypes type = NodeUtilities.getNodeTypeFromID(resultNode);

            // Filter by type
            if (type == RelationshipTypes.BrilabexRelationshipTypes.Thing) {
                // Thing results are resolved by name. A thing the manager cannot return is dropped
                // before any other check.
                Thing thing = thingManager.getEntity(name);
                if (thing == null) continue;

                // Filter by networks
                if (networksToMatch != null) {
                    // The network loop stops at the first network that contains the thing. A thing
                    // in none of the listed networks is skipped.
                    boolean hadMatch = false;
                    for (String networkToMatch : networksToMatch) {
                        if (thing.IsInNetwork(networkToMatch)) {
                            hadMatch = true;
                            break;
                        }
                    }
                    if (!hadMatch) continue;
                }
                // Only Thing results are checked against the caller's type list, which always
                // exists here, because the default holds all three types.
                if (entityTypes != null && !entityTypes.contains(type))
                    continue;
            } else if (type == RelationshipTypes.BrilabexRelationshipTypes.ThingShape) {
                // Shapes and templates are skipped when the caller targets things only. A kept
                // shape clears resultsThingsOnly.
                if (isThingsOnly) continue;
                resultsThingsOnly = false;
            } else if (type == RelationshipTypes.BrilabexRelationshipTypes.ThingTemplate) {
                if (isThingsOnly) continue;
                resultsThingsOnly = false;
            }

            // The kept list feeds the final pass, and the facet collector sees the same nodes.
            filteredResults.add(resultNode);
            filteredSearchResults.addItem(resultNode);
        }

        // This code is meant to find the data shape we should use when filtering properties
        // It will only do this if we have a single thing template or shape for each type of result
        if (resultsThingsOnly || isThingsOnly) {
            // The data shape is chosen in a fixed order: the single requested template, then the
            // single requested shape, then the only template among the results' facets, then the
            // only shape among them. A missing entity at any step lets the next step try. The
            // chosen shape is set on the returned results' facets.
            boolean shapeAssigned = false;
            // Going to look in the thing shapes and template passed in first. First is likely the thing template
            if (thingTemplatesToMatch != null && thingTemplatesToMatch.size() == 1) {
                // The set holds exactly one name here, so the first array element is that name.
                // The template's instance property definitions become the query shape.
                ThingTemplate thingTemplate = thingTemplateManager.getEntityDirect((String) thingTemplatesToMatch.toArray()[0]);
                if (thingTemplate != null) {
                    queryDataShape = thingTemplate.getInstanceMetadata().propertiesToDataShape();
                    searchResults.thingFacets.setPropertyValueShape(queryDataShape);
                    shapeAssigned = true;
                }
            }
            // If its not set yet, check if there is only one thing shape
            if (!shapeAssigned && thingShapesToMatch != null && thingShapesToMatch.size() == 1) {
                ThingShape thingShape = thingShapeManager.getEntityDirect((String) thingShapesToMatch.toArray()[0]);
                if (thingShape != null) {
                    queryDataShape = thingShape.propertiesToDataShape();
                    searchResults.thingFacets.setPropertyValueShape(queryDataShape);
                    shapeAssigned = true;
                }
            }
            // If its not set yet, check if there is only one thing template in our results
            if (!shapeAssigned && filteredSearchResults.thingFacets.getThingTemplateFacets().getMembers().size() == 1) {
                // The facet map has exactly one key here, so the loop body runs once at most.
                for (String name : filteredSearchResults.thingFacets.getThingTemplateFacets().getMembers().keySet()) {
                    ThingTemplate thingTemplate = thingTemplateManager.getEntityDirect(name);
                    if (thingTemplate != null) {
                        queryDataShape = thingTemplate.getInstanceMetadata().propertiesToDataShape();
                        searchResults.thingFacets.setPropertyValueShape(queryDataShape);
                        shapeAssigned = true;
                    }
                }
            }
            // If its not set yet, check if there is only one thing shape in our results
            if (!shapeAssigned && filteredSearchResults.thingFacets.getThingShapeFacets().getMembers().size() == 1) {
                // This is the last attempt. If it also finds no shape, the value query is not
                // applied.
                for (String name : filteredSearchResults.thingFacets.getThingShapeFacets().getMembers().keySet()) {
                    ThingShape thingShape = thingShapeManager.getEntityDirect(name);
                    if (thingShape != null) {
                        queryDataShape = thingShape.propertiesToDataShape();
                        searchResults.thingFacets.setPropertyValueShape(queryDataShape);
                        shapeAssigned = true;
                    }
                }
            }
        }

        Query propertyQuery = null;
        IFilter filters = null;
        // The query is parsed against the chosen property shape. Its filters are used only if both
        // a query and a shape exist, so a query with no resolvable shape is ignored.
        if (query != null && queryDataShape != null) {
            // Set the query
            propertyQuery = new Query(query);
            // Parse the query
            propertyQuery.parseQuery(queryDataShape);
            // Retrieve the filters
            filters = propertyQuery.getFilters();
        }
        // Add to the results
        if (filters == null) {
            // Simple copy, no value filtering
            for (String resultNode : filteredResults) {
                // With no value filters, kept results are copied in order until the cap is
                // reached.
                searchResults.addItem(resultNode);
                if (searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
                    break;
            }
        } else {
            for (String resultNode : filteredResults) {
                // Filter the results on value
                RelationshipTypes.BrilabexRelationshipTypes type = NodeUtilities.getNodeTypeFromID(resultNode);
                // Value filters are evaluated against each thing's current property values. Shape
                // and template results bypass the filters, and a thing that can no longer be found
                // is dropped.
                if (type == RelationshipTypes.BrilabexRelationshipTypes.Thing) {
                    String name = NodeUtilities.getNodeNameFromID(resultNode);
                    Thing thing = thingManager.getEntity(name);
                    if (thing == null) continue;
                    ValueCollection values = thing.getPropertyValues();
                    if (!filters.evaluateFilter(values))
                        continue;
                }
                searchResults.addItem(resultNode);
                if (searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
                    break;
            }
        }
        // The returned table includes the facets and property value shape set above.
        return searchResults.toInfoTable();
    }

    /**
     * Searches mashups by text, tags and aspects. It can then keep only those related to at least
     * one listed thing shape and at least one listed thing template, and it collects them via
     * SearchResults.
     */
    @BrilabexServiceDefinition(
            name = "SearchMashups",
            description = "Search mashup matches based on a term",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:SearchResults"})
    public InfoTable SearchMashups(
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "modelTags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection modelTags,
            @BrilabexServiceParameter(name = "thingTemplates", description = "Thing templates", baseType = "JSON") JSONObject thingTemplates,
            @BrilabexServiceParameter(name = "thingShapes", description = "Thing shapes", baseType = "JSON") JSONObject thingShapes,
            @BrilabexServiceParameter(name = "aspects", description = "Aspects to match", baseType = "JSON") JSONObject aspects,
            @BrilabexServiceParameter(name = "excludedAspects", description = "Aspects to exclude", baseType = "JSON") JSONObject excludedAspects,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "maxSearchItems", description = "Maximum number of items to search", baseType = "NUMBER", aspects = {
                    "defaultValue:100000"}) Double maxSearchItems
    ) throws Exception {


        // build  filters JSON
        JSONObject jsonFilters = JSONUtilities.createJSON();
        // Aspects are used in the search but not recorded here. All other supplied filters are
        // stored before the defaults are applied.
        if (maxItems != null) {
            jsonFilters.put("maxItems", maxItems);
        }
        if (maxSearchItems != null) {
            jsonFilters.put("maxSearchItems", maxSearchItems);
        }
        if (thingTemplates != null) {
            jsonFilters.put("thingTemplates", thingTemplates);
        }
        if (thingShapes != null) {
            jsonFilters.put("thingShapes", thingShapes);
        }
        if (modelTags != null) {
            jsonFilters.put("modelTags", modelTags.toJSON());
        }
        if (searchExpression != null) {
            jsonFilters.put("searchExpression", searchExpression);
        }

        // The defaults are applied before any cap is narrowed to an integer.
        if (maxItems == null) maxItems = new Double(500.0);
        if (maxSearchItems == null) maxSearchItems = new Double(100000.0);

        // build the aspects to match
        AspectCollection aspectsToMatch = null;
        // Both aspect filters go to the model search unchanged. They stay null when absent.
        if (aspects != null) {
            aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING);
        }
        // build the aspects to exclude
        AspectCollection aspectsToExclude = null;
        if (excludedAspects != null) {
            aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING);
        }
        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = new LinkedHashSet<>();
        // The search is limited to Mashup nodes, whatever the caller passes.
        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.Mashup);

        // build the thing shapes list
        LinkedHashSet<String> thingShapesToMatch = null;
        // A thingShapes object without "items" yields an empty, non-null set. The shape check
        // below then finds no match, so every mashup is dropped.
        if (thingShapes != null) {
            thingShapesToMatch = new LinkedHashSet<>();
            try {
                JSONArray thingShapeNames = thingShapes.optJSONArray("items");
                if (thingShapeNames != null) {
                    for (int i = 0; i < thingShapeNames.length(); i++) {
                        thingShapesToMatch.add(thingShapeNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Build the thing templates list
        LinkedHashSet<String> thingTemplatesToMatch = null;
        if (thingTemplates != null) {
            thingTemplatesToMatch = new LinkedHashSet<>();
            try {
                JSONArray thingTemplateNames = thingTemplates.optJSONArray("items");
                if (thingTemplateNames != null) {
                    for (int i = 0; i < thingTemplateNames.length(); i++) {
                        thingTemplatesToMatch.add(thingTemplateNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Create the results object
        SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);
        // One model search produces the mashup candidates, ranked by the "name" field argument.
        // The shape and template filters are applied afterwards, mashup by mashup.
        LinkedHashSet<String> allResults = ModelQuery.rawSearchModelNodes(maxSearchItems, maxSearchItems, searchExpression, new NamedValueCollection(), "name", modelTags, entityTypes, SearchResults.EXCLUDED_TYPES, aspectsToMatch, aspectsToExclude, null, null, null, null, null, true, false);
        MashupManager mashupManager = MashupManager.getInstance();

        // Add each result
        for (String resultNode : allResults) {
            // Mashups are loaded only when a shape or template filter exists. Otherwise IDs are
            // added without any lookup.
            if (thingShapesToMatch != null || thingTemplatesToMatch != null) {
                // Filter by thing shape and template
                String name = NodeUtilities.getNodeNameFromID(resultNode);
                Mashup mashup = mashupManager.getEntityDirect(name);
                if (mashup == null) continue;
                // With shapes ["S1","S2"], a mashup related to S2 passes and one related to
                // neither is skipped. The template check then applies the same rule, so both
                // checks must pass.
                if (thingShapesToMatch != null) {
                    boolean hadMatch = false;
                    for (String thingShapeToMatch : thingShapesToMatch) {
                        if (mashup.getRelatedThingShapes().contains(thingShapeToMatch)) {
                            hadMatch = true;
                            break;
                        }
                    }
                    if (!hadMatch) continue;
                }
                // When both lists are given, a mashup needs a related template from this list as
                // well as a shape from the other.
                if (thingTemplatesToMatch != null) {
                    boolean hadMatch = false;
                    for (String thingTemplateToMatch : thingTemplatesToMatch) {
                        if (mashup.getRelatedThingTemplates().contains(thingTemplateToMatch)) {
                            hadMatch = true;
                            break;
                        }
                    }
                    if (!hadMatch) continue;
                }
            }
            // The cap stops the loop once SearchResults reports its maximum, so later mashups are
            // never loaded.
            searchResults.addItem(resultNode);
            if (searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
                break;

        }
        return searchResults.toInfoTable();
    }

    /**
     * Searches user entities by text, tags and aspects. It optionally keeps only users whose
     * property values satisfy a query parsed against a user property shape.
     */
    @BrilabexServiceDefinition(
            name = "SearchPeople",
            description = "Search people matches based on a term",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:SearchResults"})
    public InfoTable SearchPeople(
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "modelTags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection modelTags,
            @BrilabexServiceParameter(name = "query", description = "Query expression", baseType = "QUERY") JSONObject query,
            @BrilabexServiceParameter(name = "aspects", description = "Aspects to match", baseType = "JSON") JSONObject aspects,
            @BrilabexServiceParameter(name = "excludedAspects", description = "Aspects to exclude", baseType = "JSON") JSONObject excludedAspects,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "maxSearchItems", description = "Maximum number of items to search", baseType = "NUMBER", aspects = {
                    "defaultValue:100000"}) Double maxSearchItems
    ) throws Exception {
        // build  filters JSON
        JSONObject jsonFilters = JSONUtilities.createJSON();
        // Aspects are used in the search but not stored in the filter JSON. The query and tags are
        // stored as given.
        if (maxItems != null) {
            jsonFilters.put("maxItems", maxItems);
        }
        if (maxSearchItems != null) {
            jsonFilters.put("maxSearchItems", maxSearchItems);
        }
        if (query != null) {
            jsonFilters.put("query", query);
        }
        if (modelTags != null) {
            jsonFilters.put("modelTags", modelTags.toJSON());
        }
        if (searchExpression != null) {
            jsonFilters.put("searchExpression", searchExpression);
        }

        if (maxItems == null) maxItems = new Double(500.0);
        if (maxSearchItems == null) maxSearchItems = new Double(100000.0);

        // build the aspects to match
        AspectCollection aspectsToMatch = null;
        if (aspects != null) {
            aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING);
        }
        // build the aspects to exclude
        AspectCollection aspectsToExclude = null;
        if (excludedAspects != null) {
            aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING);
        }
        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = new LinkedHashSet<>();
        // The search is fixed to User nodes.
        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.User);

        // Create the results object
        SearchResults searchResults = new SearchResults(maxItems.intValue(), maxSearchItems.intValue(), jsonFilters);
        // The model search returns user node IDs ranked by the "name" field argument, bounded by
        // maxSearchItems in both cap positions.
        LinkedHashSet<String> allResults = ModelQuery.rawSearchModelNodes(maxSearchItems, maxSearchItems, searchExpression, new NamedValueCollection(), "name", modelTags, entityTypes, SearchResults.EXCLUDED_TYPES, aspectsToMatch, aspectsToExclude, null, null, null, null, null, true, false);

        Query propertyQuery;
        IFilter filters = null;
        UserManager userManager = UserManager.getInstance();
        // The property shape for parsing the query is taken from the user named Administrator.
        // That user's property layout therefore defines which fields a query may reference.
        DataShapeDefinition queryDataShape = userManager.getEntityDirect("Administrator").getPropertyValuesAsInfoTable().getDataShape();
        // Filters exist only when a query was given and the shape was obtained. Otherwise every
        // user found is returned, up to the cap.
        if (query != null && queryDataShape != null) {
            // Set the query
            propertyQuery = new Query(query);
            // Parse the query
            propertyQuery.parseQuery(queryDataShape);
            // Retrieve the filters
            filters = propertyQuery.getFilters();
        }
        // Add each result
        for (String resultNode : allResults) {
            // Filter the results on value
            if (filters != null) {
                // Each user is loaded by name, and the filter is evaluated against its current
                // properties. Users that are missing, or that fail the filter, are skipped.
                String userName = NodeUtilities.getNodeNameFromID(resultNode);
                User user = userManager.getEntity(userName);
                if (user == null) continue;
                ValueCollection userProperties = user.getPropertyValues();
                if (!filters.evaluateFilter(userProperties)) continue;
            }
            // The cap check runs after each accepted user, so at most the reported maximum is
            // returned.
            searchResults.addItem(resultNode);
            if (searchResults.getSearchItemCount() >= searchResults.getSearchMaxItems())
                break;
        }
        return searchResults.toInfoTable();
    }


    /**
     * Looks up entities by model tags, optionally limited by type and aspects, by passing the
     * parsed filters straight to TagQuery.searchTags against the ModelTags index. Excluded types,
     * template and shape names and the timespan are passed as null.
     */
    @BrilabexServiceDefinition(
            name = "SearchModelTags",
            description = "Search model tag index for matches",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:EntityDescriptor"})
    public InfoTable SearchModelTags(
            @BrilabexServiceParameter(name = "tags", description = "Tags to search", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "types", description = "Entity types", baseType = "JSON") JSONObject types,
            @BrilabexServiceParameter(name = "aspects", description = "Aspects to match", baseType = "JSON") JSONObject aspects,
            @BrilabexServiceParameter(name = "excludedAspects", description = "Aspects to exclude", baseType = "JSON") JSONObject excludedAspects,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum search results", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems
    ) throws Exception {
        // The default applies before intValue, so the tag search always receives a limit.
        if (maxItems == null) maxItems = new Double(500.0);
        // build the aspects to match
        AspectCollection aspectsToMatch = null;
        if (aspects != null) {
            aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING);
        }
        // build the aspects to exclude
        AspectCollection aspectsToExclude = null;
        if (excludedAspects != null) {
            aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING);
        }
        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        // When types is absent, entityTypes stays null and is passed as null. A bad name keeps the
        // names parsed before it.
        if (types != null) {
            entityTypes = new LinkedHashSet<>();
            try {
                JSONArray typeNames = types.optJSONArray("items");
                if (typeNames != null) {
                    for (int i = 0; i < typeNames.length(); i++) {
                        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Perform the search
        return TagQuery.searchTags(tags, entityTypes, null, RelationshipTypes.BrilabexRelationshipTypes.ModelTags, aspectsToMatch, aspectsToExclude, null, null, maxItems.intValue(), null);
    }

    /**
     * Looks up entities by data tags against the DataTags index, optionally limited by type.
     * Unlike the model tag search, no aspect filters are passed.
     */
    @BrilabexServiceDefinition(
            name = "SearchDataTags",
            description = "Search data tag index for matches",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:EntityDescriptor"})
    public InfoTable SearchDataTags(
            @BrilabexServiceParameter(name = "tags", description = "Tags to search", baseType = "TAGS", aspects = {"tagType:DataTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "types", description = "Entity types", baseType = "JSON") JSONObject types,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum search results", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems
    ) throws Exception {
        // The default applies before the limit is narrowed to an integer.
        if (maxItems == null) maxItems = new Double(500.0);
        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        if (types != null) {
            entityTypes = new LinkedHashSet<>();
            try {
                JSONArray typeNames = types.optJSONArray("items");
                if (typeNames != null) {
                    for (int i = 0; i < typeNames.length(); i++) {
                        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Perform the search
        return TagQuery.searchTags(tags, entityTypes, null, RelationshipTypes.BrilabexRelationshipTypes.DataTags, null, null, null, null, maxItems.intValue(), null);
    }

    /**
     * Searches the model tag index for a term, optionally limited by entity type and vocabulary
     * name. The result comes from TagQuery.searchTerm.
     */
    @BrilabexServiceDefinition(
            name = "SearchModelTagTerm",
            description = "Search model tag index for matches based on a term",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:EntityDescriptor"})
    public InfoTable SearchModelTagTerm(
            @BrilabexServiceParameter(name = "term", description = "Term to search", baseType = "STRING") String term,
            @BrilabexServiceParameter(name = "types", description = "Entity types", baseType = "JSON") JSONObject types,
            @BrilabexServiceParameter(name = "names", description = "Vocabulary names", baseType = "JSON") JSONObject names,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum search results", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems
    ) throws Exception {
        // A missing limit becomes 500 before it is narrowed to an integer.
        if (maxItems == null) maxItems = new Double(500.0);

        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        if (types != null) {
            entityTypes = new LinkedHashSet<>();
            try {
                JSONArray typeNames = types.optJSONArray("items");
                if (typeNames != null) {
                    for (int i = 0; i < typeNames.length(); i++) {
                        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                    }
                }
            } catch (Exception eParse) {
            }
        }

        // Build a list of the vocabulary names to search
        LinkedHashSet<String> entityNames = null;
        // Vocabulary names restrict the term search. A null set means no name restriction is
        // passed.
        if (names != null) {
            entityNames = new LinkedHashSet<>();
            try {
                JSONArray listNames = names.optJSONArray("items");
                if (listNames != null) {
                    for (int i = 0; i < listNames.length(); i++) {
                        entityNames.add(listNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }

        // Perform the search
        return TagQuery.searchTerm(term, entityTypes, null, entityNames, RelationshipTypes.BrilabexRelationshipTypes.ModelTags, maxItems.intValue());
    }

    /**
     * Same as the model-term search, but against the DataTags index.
     */
    @BrilabexServiceDefinition(
            name = "SearchDataTagTerm",
            description = "Search data tag index for matches based on a term",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:EntityDescriptor"})
    public InfoTable SearchDataTagTerm(
            @BrilabexServiceParameter(name = "term", description = "Term to search", baseType = "STRING") String term,
            @BrilabexServiceParameter(name = "types", description = "Entity types", baseType = "JSON") JSONObject types,
            @BrilabexServiceParameter(name = "names", description = "Vocabulary names", baseType = "JSON") JSONObject names,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum search results", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems
    ) throws Exception {
        if (maxItems == null) maxItems = new Double(500.0);
        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        // The type set stays null when types is absent, and it is passed unchanged to the term
        // search.
        if (types != null) {
            entityTypes = new LinkedHashSet<>();
            try {
                JSONArray typeNames = types.optJSONArray("items");
                if (typeNames != null) {
                    for (int i = 0; i < typeNames.length(); i++) {
                        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Build a list of the vocabulary names to search
        LinkedHashSet<String> entityNames = null;
        if (names != null) {
            entityNames = new LinkedHashSet<>();
            try {
                JSONArray listNames = names.optJSONArray("items");
                if (listNames != null) {
                    for (int i = 0; i < listNames.length(); i++) {
                        entityNames.add(listNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // Perform the search
        return TagQuery.searchTerm(term, entityTypes, null, entityNames, RelationshipTypes.BrilabexRelationshipTypes.DataTags, maxItems.intValue());
    }

    /**
     * Finds model-tag vocabulary terms matching a term through TagQuery.findTerm. The result uses
     * the VocabularyTermList shape.
     */
    @BrilabexServiceDefinition(
            name = "FindModelTagTerm",
            description = "Search model tag index for matches based on a term",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:VocabularyTermList"})
    public InfoTable FindModelTagTerm(
            @BrilabexServiceParameter(name = "term", description = "Term to search", baseType = "STRING") String term,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum search results", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems
    ) throws Exception {
        if (maxItems == null) maxItems = new Double(500.0);
        // Perform the search
        return TagQuery.findTerm(term, RelationshipTypes.BrilabexRelationshipTypes.ModelTags, maxItems.intValue());
    }

    /**
     * Finds data-tag vocabulary terms matching a term the same way, against the DataTags index.
     */
    @BrilabexServiceDefinition(
            name = "FindDataTagTerm",
            description = "Search data tag index for matches based on a term",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Search Results", baseType = "INFOTABLE", aspects = {"dataShape:VocabularyTermList"})
    public InfoTable FindDataTagTerm(
            @BrilabexServiceParameter(name = "term", description = "Term to search", baseType = "STRING") String term,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum search results", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems
    ) throws Exception {
        if (maxItems == null) maxItems = new Double(500.0);
        // Perform the search
        return TagQuery.findTerm(term, RelationshipTypes.BrilabexRelationshipTypes.DataTags, maxItems.intValue());
    }

    /**
     * A private service that lists model entities matching text or tags, with include and exclude
     * lists for types, thing templates and thing shapes, plus aspects and an optional date range.
     * Each row is then refreshed from the live entity with system, editable and modified-date
     * flags, and optionally with the current user's permissions. The rows are finally sorted by
     * name or last modified date.
     */
    @BrilabexServiceDefinition(
            name = "SpotlightSearch",
            description = "Spotlight search",
            isPrivate = true,
            category = "Queries")
    @BrilabexServiceResult(
            name = "Result",
            description = "Matching entries", baseType = "INFOTABLE", aspects = {"dataShape:SpotlightSearch"})
    public InfoTable SpotlightSearch(
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "types", description = "Entity types", baseType = "JSON") JSONObject types,
            @BrilabexServiceParameter(name = "thingTemplates", description = "Thing templates", baseType = "JSON") JSONObject thingTemplates,
            @BrilabexServiceParameter(name = "thingShapes", description = "Thing shapes", baseType = "JSON") JSONObject thingShapes,
            @BrilabexServiceParameter(name = "aspects", description = "Aspects to match", baseType = "JSON") JSONObject aspects,
            @BrilabexServiceParameter(name = "excludedAspects", description = "Aspects to exclude", baseType = "JSON") JSONObject excludedAspects,
            @BrilabexServiceParameter(name = "startDate", description = "Only return entities modified since this date", baseType = "DATETIME") DateTime startDate,
            @BrilabexServiceParameter(name = "endDate", description = "Only return entities modified before this date", baseType = "DATETIME") DateTime endDate,
            @BrilabexServiceParameter(name = "searchDescriptions", description = "Search descriptions in addition to names", baseType = "BOOLEAN", aspects = {
                    "defaultValue:true"}) Boolean searchDescriptions,
            @BrilabexServiceParameter(name = "withPermissions", description = "Include user permissions", baseType = "BOOLEAN", aspects = {
                    "defaultValue:false"}) Boolean withPermissions,
            @BrilabexServiceParameter(name = "sortBy", description = "Sort mode", baseType = "STRING", aspects = {
                    "defaultValue:name"}) String sortBy,
            @BrilabexServiceParameter(name = "isAscending", description = "Ascending search", baseType = "BOOLEAN", aspects = {
                    "defaultValue:true"}) Boolean isAscending,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "maxSearchItems", description = "Maximum number of items to search", baseType = "NUMBER", aspects = {
                    "defaultValue:100000"}) Double maxSearchItems
    ) throws Exception {
        // The dataShape for the results
        InfoTable results = InfoTableInstanceFactory.createInfoTableFromDataShape("SpotlightSearch");
        // This holds the raw rows from whichever search branch runs. Only the rows whose entity
        // still resolves are copied into results.
        InfoTable interimResults = null;
        // build the aspects to match
        AspectCollection aspectsToMatch = null;
        if (aspects != null) {
            aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING);
        }
        // build the aspects to exclude
        AspectCollection aspectsToExclude = null;
        if (excludedAspects != null) {
            aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING);
        }
        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> excludedEntityTypes = null;

        // Only two sort fields are accepted. For example, "type" or null both become "name".
        if (sortBy == null) sortBy = "name";
        else {
            if (!sortBy.equals("lastModifiedDate") && !sortBy.equals("name"))
                sortBy = "name";
        }
        // Unlike the other services, each set is created only when its array exists. A single
        // types object may carry both "items" and "excludedItems". If an item name fails valueOf,
        // the excluded list is never read.
        if (types != null) {
            try {
                JSONArray typeNames = types.optJSONArray("items");
                if (typeNames != null) {
                    entityTypes = new LinkedHashSet<>();
                    for (int i = 0; i < typeNames.length(); i++) {
                        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                    }
                }
                JSONArray excludedTypeNames = types.optJSONArray("excludedItems");
                if (excludedTypeNames != null) {
                    excludedEntityTypes = new LinkedHashSet<>();
                    for (int i = 0; i < excludedTypeNames.length(); i++) {
                        excludedEntityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(excludedTypeNames.getString(i)));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // With no excluded list given, or one lost to a parse failure, the spotlight default
        // exclusions apply instead.
        if (excludedEntityTypes == null) {
            // Fall back to the default spotlight exclusions
            excludedEntityTypes = SearchResults.SPOTLIGHT_EXCLUDED_TYPES;
        }
        LinkedHashSet<String> thingShapesToMatch = null;
        LinkedHashSet<String> thingShapesToExclude = null;
        // A thingShapes object may include and exclude names at once. A parse failure in "items"
        // leaves the exclusions unread.
        if (thingShapes != null) {
            try {
                JSONArray thingShapeNames = thingShapes.optJSONArray("items");
                if (thingShapeNames != null) {
                    thingShapesToMatch = new LinkedHashSet<>();
                    for (int i = 0; i < thingShapeNames.length(); i++) {
                        thingShapesToMatch.add(thingShapeNames.getString(i));
                    }
                }
                JSONArray excludedThingShapeNames = thingShapes.optJSONArray("excludedItems");
                if (excludedThingShapeNames != null) {
                    thingShapesToExclude = new LinkedHashSet<>();
                    for (int i = 0; i < excludedThingShapeNames.length(); i++) {
                        thingShapesToExclude.add(excludedThingShapeNames.getString(i));
                    }
                }

            } catch (Exception eParse) {
            }
        }
        LinkedHashSet<String> thingTemplatesToMatch = null;
        LinkedHashSet<String> thingTemplatesToExclude = null;
        // Template include and exclude lists are read the same way as the shape lists.
        if (thingTemplates != null) {
            try {
                JSONArray thingTemplateNames = thingTemplates.optJSONArray("items");
                if (thingTemplateNames != null) {
                    thingTemplatesToMatch = new LinkedHashSet<>();
                    for (int i = 0; i < thingTemplateNames.length(); i++) {
                        thingTemplatesToMatch.add(thingTemplateNames.getString(i));
                    }
                }
                JSONArray excludedThingTemplateNames = thingTemplates.optJSONArray("excludedItems");
                if (excludedThingTemplateNames != null) {
                    thingTemplatesToExclude = new LinkedHashSet<>();
                    for (int i = 0; i < excludedThingTemplateNames.length(); i++) {
                        thingTemplatesToExclude.add(excludedThingTemplateNames.getString(i));
                    }
                }
            } catch (Exception eParse) {
            }
        }

        // A range is built if either end is given. The missing end is passed as null.
        Timespan timespan = null;
        if (startDate != null || endDate != null) {
            timespan = new Timespan(startDate, endDate, "");
        }
        // When there is no real text, a tag list triggers a tag search. Without tags, the model
        // entities are searched with "*". Both search paths receive every include, exclude and
        // aspect filter plus the timespan.
        if (StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
            if (CollectionUtilities.isNonEmpty(tags)) {
                interimResults = TagQuery.searchTags(tags, entityTypes, excludedEntityTypes, RelationshipTypes.BrilabexRelationshipTypes.ModelTags, aspectsToMatch, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch, thingTemplatesToExclude, thingShapesToExclude, maxItems.intValue(), timespan);
            } else {
                // Wildcard search over the model entities
                interimResults = ModelQuery.rawSearchModelEntities(maxSearchItems, maxItems, "*", new NamedValueCollection(), sortBy, tags, entityTypes, excludedEntityTypes, aspectsToMatch, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch, thingTemplatesToExclude, thingShapesToExclude, timespan, searchDescriptions, !isAscending);
            }
        } else {
            // The sort field is passed to the search, along with a descending flag that is the
            // inverse of isAscending. searchDescriptions decides whether descriptions are matched
            // as well as names.
            interimResults = ModelQuery.rawSearchModelEntities(maxSearchItems, maxItems, searchExpression, new NamedValueCollection(), sortBy, tags, entityTypes, excludedEntityTypes, aspectsToMatch, aspectsToExclude, thingTemplatesToMatch, thingShapesToMatch, thingTemplatesToExclude, thingShapesToExclude, timespan, searchDescriptions, !isAscending);
        }
        // Populate with the most recent data
        for (com.brilabex.types.collections.ValueCollection row : interimResults.getRows()) {
            // The name and type columns identify the entity. The type string selects the manager
            // that loads it.
            String name = row.getStringValue("name");
            String type = row.getStringValue("type");

            // Look up the current entity through its manager
            BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
            // Entities that the manager cannot return are dropped, so the result may hold fewer
            // rows than the search found.
            RootEntity entity = manager.getEntity(name);
            // Skip entities that could not be retrieved
            if (entity == null) continue;
            // The flags and the last modified date are taken from the live entity rather than the
            // search index, and are written into the same row object after it is added.
            results.addRow(row);
            row.put("isSystemObject", new BooleanPrimitive(entity.isSystemObject()));
            row.put("isEditable", new BooleanPrimitive(entity.isEditable()));
            row.put("lastModifiedDate", new DatetimePrimitive(entity.getLastModifiedDate()));

            // Check the current users permissions if necessary
            if (withPermissions) {
                // Each permission check throws when access is denied. Catching any exception
                // records that action as not allowed, while the other two checks still run.
                boolean bRead = false;
                try {
                    manager.checkReadPermission(entity, false);
                    bRead = true;
                } catch (Exception eAuthorization) { // catch authorization errors
                }
                boolean bUpdate = false;
                try {
                    manager.checkUpdatePermission(entity, false);
                    bUpdate = true;
                } catch (Exception eAuthorization) { // catch authorization errors
                }
                boolean bDelete = false;
                try {
                    manager.checkDeletePermission(entity, false);
                    bDelete = true;
                } catch (Exception eAuthorization) { // catch authorization errors
                }
                row.put("read", new BooleanPrimitive(bRead));
                row.put("update", new BooleanPrimitive(bUpdate));
                row.put("delete", new BooleanPrimitive(bDelete));
            }
        }
        // Sort the results
        SortCollection sorts = new SortCollection();
        // Sorting runs on the refreshed rows. A lastModifiedDate sort therefore uses the values
        // just read from the entities.
        sorts.addSort(new GenericSorter(sortBy, isAscending, false));
        results.sortRows(sorts);
        return results;
    }

    /**
     * A private service that walks every entity known to the entity managers and lists those
     * matching an editor filter. Each row gives the entity's name, description, type, edit time
     * and edit user, and the rows are then sorted.
     */
    @BrilabexServiceDefinition(
            name = "SearchActiveEdits",
            description = "Search active edits",
            isPrivate = true,
            category = "Queries")
    @BrilabexServiceResult(
            name = "Result",
            description = "Matching entries", baseType = "INFOTABLE", aspects = {"dataShape:SpotlightSearch"})
    public InfoTable SearchActiveEdits(
            @BrilabexServiceParameter(name = "editedBy", description = "Currently being edited by", baseType = "STRING") String editedBy,
            @BrilabexServiceParameter(name = "sortBy", description = "Sort mode", baseType = "STRING", aspects = {
                    "defaultValue:name"}) String sortBy,
            @BrilabexServiceParameter(name = "isAscending", description = "Ascending search", baseType = "BOOLEAN", aspects = {
                    "defaultValue:true"}) Boolean isAscending,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems
    ) throws Exception {
        // The result table
        InfoTable results = InfoTableInstanceFactory.createInfoTableFromDataShape("EditedEntities");
        // The current user's name from the security context is what the "." filter compares
        // against.
        final String currentUser = ThreadLocalContext.getSecurityContext().getName();
        int nItemCount = 0;
        // The approach here is to iterate through the entity managers and their collections
        for (BaseManager manager : BrilaBexEntityManager.getInstance().getOrderedManagers()) {
            // Manager collections are read as raw objects and cast to RootEntity. Managers are
            // visited in the order getOrderedManagers returns.
            for (Object collectionMember : manager.getEntityCollection().values()) {
                RootEntity entity = (RootEntity) collectionMember;
                // Check the user name
                if (StringUtilities.isNonEmpty(editedBy)) {
                    // editedBy selects rows as follows. Null or empty keeps every entity. "*"
                    // keeps those with any edit user. "." keeps those edited by the caller,
                    // compared with Objects.equals so that a null edit user simply does not match.
                    // Any other value must equal the edit user name exactly.
                    if (editedBy.equals("*")) {
                        if (StringUtilities.isNullOrEmpty(entity.GetEditUserName())) continue;
                    } else if (editedBy.equals(".")) {
                        if (!Objects.equals(entity.GetEditUserName(), currentUser)) continue;
                    } else {
                        if (!editedBy.equals(entity.GetEditUserName())) continue;
                    }
                }
                // Build the row
                com.brilabex.types.collections.ValueCollection values = new com.brilabex.types.collections.ValueCollection();
                // The row carries the entity's identity and its current edit state, as required by
                // the EditedEntities shape.
                values.put("name", new StringPrimitive(entity.getName()));
                values.put("description", new StringPrimitive(entity.getDescription()));
                values.put("type", new StringPrimitive(entity.getEntityType().name()));
                values.put("editTime", new DatetimePrimitive(entity.GetEditDate()));
                values.put("editUserName", new StringPrimitive(entity.GetEditUserName()));

                // Add the row
                results.addRow(values);
                nItemCount++;
                if (nItemCount >= maxItems) break;
            }
        }
        // Sort the results
        if (sortBy == null) sortBy = "name";
        else {
            // Only editTime and name are accepted as sort fields. For example, "lastModifiedDate"
            // falls back to name.
            if (!sortBy.equals("editTime") && !sortBy.equals("name"))
                sortBy = "name";
        }

        SortCollection sorts = new SortCollection();
        // The sort covers the rows gathered from all managers, so manager order is lost in the
        // output.
        sorts.addSort(new GenericSorter(sortBy, isAscending, false));
        results.sortRows(sorts);
        return results;
    }

    /**
     * Lists model entities by one of three routes. Real text runs a model entity search. Without
     * text, tags run a tag search, and a single type lists that type's descriptors from its
     * manager. Without text, tags or a single type, the call fails with a bad request.
     */
    @BrilabexServiceDefinition(
            name = "SearchModelEntities",
            description = "Retrieve a list of all model entities filtered by keyword query",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Matching entries", baseType = "INFOTABLE", aspects = {"dataShape:EntityDescriptor"})
    public InfoTable SearchModelEntities(
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "types", description = "Entity types", baseType = "JSON") JSONObject types,
            @BrilabexServiceParameter(name = "aspects", description = "Aspects to match", baseType = "JSON") JSONObject aspects,
            @BrilabexServiceParameter(name = "excludedAspects", description = "Aspects to exclude", baseType = "JSON") JSONObject excludedAspects,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "maxSearchItems", description = "Maximum number of items to search", baseType = "NUMBER", aspects = {
                    "defaultValue:100000"}) Double maxSearchItems
    ) throws Exception {

        // build the aspects to match
        AspectCollection aspectsToMatch = null;
        // Aspect filters apply to the tag and text searches only. The single-type listing does not
        // receive them.
        if (aspects != null) {
            aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING);
        }
        // build the aspects to exclude
        AspectCollection aspectsToExclude = null;
        if (excludedAspects != null) {
            aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING);
        }
        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        // A types object without "items" gives an empty set, which counts as no types in the
        // branches below.
        if (types != null) {
            entityTypes = new LinkedHashSet<>();
            try {
                JSONArray typeNames = types.optJSONArray("items");
                if (typeNames != null) {
                    for (int i = 0; i < typeNames.length(); i++) {
                        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // If no search expression was provided
        if (StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
            // If tags were specified search for these
            if (CollectionUtilities.isNonEmpty(tags)) {
                // With tags and no text, the search uses the ModelTags index and does not pass any
                // excluded types.
                return TagQuery.searchTags(tags, entityTypes, null, RelationshipTypes.BrilabexRelationshipTypes.ModelTags, aspectsToMatch, aspectsToExclude, null, null, maxItems.intValue(), null);
            }
            // If types were specified look for them by type
            else if (CollectionUtilities.isNonEmpty(entityTypes)) {
                // Exactly one type is listed through its manager. The loop returns on its first
                // and only element, and the manager call receives the limit and a null second
                // argument.
                if (entityTypes.size() == 1) {
                    for (RelationshipTypes.BrilabexRelationshipTypes type : entityTypes) {
                        BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
                        return manager.getEntityDescriptors(maxItems.intValue(), null);
                    }
                } else {
                    // Two or more types cannot be listed without text, so the request is rejected
                    // as a bad request.
                    throw new InvalidRequestException("Invalid Query - You Must Specify an Entity Type For Wildcard Queries", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
            } else {
                // Neither text, tags nor types were given. This is also a bad request.
                throw new InvalidRequestException("Invalid Query", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        } else {
            // A text search ranks by "name", and no excluded types are passed, so the shared
            // exclusion set does not apply here.
            return ModelQuery.rawSearchModelEntities(maxSearchItems, maxItems, searchExpression, new NamedValueCollection(), "name", tags, entityTypes, null, aspectsToMatch, aspectsToExclude, null, null, null, true, false);
        }
        throw new InvalidRequestException("Invalid Query", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }

    /**
     * Checks that a thing shape name was given and that the shape exists, then asks the shape for
     * the things that implement it and their data. The caller's cap, tags, name mask and query are
     * passed on unchanged.
     */
    @BrilabexServiceDefinition(name = "SearchThingsByShape", description = "Return a list of all the things that implement this shape and their data", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things With Data", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
    public InfoTable SearchThingsByShape(
            @BrilabexServiceParameter(name = "thingShape", description = "Thing shape", baseType = "THINGSHAPENAME") String thingShape,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
    ) throws Exception {
        // Validate params
        if (thingShape == null)
            throw new InvalidRequestException("No Thing Shape name was provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        // A missing name is a bad request, while an unknown shape is reported as not found.
        ThingShape selectedThingShape = ThingShapeManager.getInstance().getEntityDirect(thingShape);
        if (selectedThingShape == null)
            throw new InvalidRequestException("Thing Shape : [" + thingShape + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        // Perform the search
        return selectedThingShape.QueryImplementingThingsWithData(maxItems, tags, nameMask, query);
    }

    /**
     * Does the same for a thing template. An absent name is rejected as a bad request, and an
     * unknown template is reported as not found.
     */
    @BrilabexServiceDefinition(name = "SearchThingsByTemplate", description = "Return a list of all the things that implement this template and their data", category = "Queries")
    @BrilabexServiceResult(name = "result", description = "Implementing Things With Data", baseType = "INFOTABLE", aspects = {"dataShape:RootEntityList"})
    public InfoTable SearchThingsByTemplate(
            @BrilabexServiceParameter(name = "thingTemplate", description = "Thing template", baseType = "THINGTEMPLATENAME") String thingTemplate,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "tags", description = "Tags to search on", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query
    ) throws Exception {
        // Validate params
        if (thingTemplate == null)
            throw new InvalidRequestException("No Thing Template name was provided", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
        // The template is loaded directly by name. The lookup result alone decides between not
        // found and the delegated query.
        ThingTemplate selectedThingTemplate = ThingTemplateManager.getInstance().getEntityDirect(thingTemplate);
        if (selectedThingTemplate == null)
            throw new InvalidRequestException("Thing Template : [" + thingTemplate + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);
        // Perform the search
        return selectedThingTemplate.QueryImplementingThingsWithData(maxItems, tags, nameMask, query);
    }

    /**
     * Follows the same three routes as SearchModelEntities, but the tag and text searches also
     * exclude SearchResults.EXCLUDED_TYPES.
     */
    @BrilabexServiceDefinition(
            name = "SearchModelEntitiesWithRestrictions",
            description = "Retrieve a list of all model entities that are SQUEAL friendly",
            category = "Queries")
    @BrilabexServiceResult(
            name = "result",
            description = "Matching entries", baseType = "INFOTABLE", aspects = {"dataShape:EntityDescriptor"})
    public InfoTable SearchModelEntitiesWithRestrictions(
            @BrilabexServiceParameter(name = "searchExpression", description = "Search expression", baseType = "STRING") String searchExpression,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = {"tagType:ModelTags"}) TagCollection tags,
            @BrilabexServiceParameter(name = "types", description = "Entity types", baseType = "JSON") JSONObject types,
            @BrilabexServiceParameter(name = "aspects", description = "Aspects to match", baseType = "JSON") JSONObject aspects,
            @BrilabexServiceParameter(name = "excludedAspects", description = "Aspects to exclude", baseType = "JSON") JSONObject excludedAspects,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = {
                    "defaultValue:500"}) Double maxItems,
            @BrilabexServiceParameter(name = "maxSearchItems", description = "Maximum number of items to search", baseType = "NUMBER", aspects = {
                    "defaultValue:100000"}) Double maxSearchItems
    ) throws Exception {
        // build the aspects to match
        AspectCollection aspectsToMatch = null;
        // Aspect filters go only to the tag and text searches.
        if (aspects != null) {
            aspectsToMatch = AspectCollection.fromJSON(aspects, BaseTypes.STRING);
        }
        // build the aspects to exclude
        AspectCollection aspectsToExclude = null;
        if (excludedAspects != null) {
            aspectsToExclude = AspectCollection.fromJSON(excludedAspects, BaseTypes.STRING);
        }
        // Build a list of the specific entity types to search
        LinkedHashSet<RelationshipTypes.BrilabexRelationshipTypes> entityTypes = null;
        // A bad type name ends parsing and keeps the names parsed before it.
        if (types != null) {
            entityTypes = new LinkedHashSet<>();
            try {
                JSONArray typeNames = types.optJSONArray("items");
                if (typeNames != null) {
                    for (int i = 0; i < typeNames.length(); i++) {
                        entityTypes.add(RelationshipTypes.BrilabexRelationshipTypes.valueOf(typeNames.getString(i)));
                    }
                }
            } catch (Exception eParse) {
            }
        }
        // If no search expression was provided
        if (StringUtilities.isNullOrEmptyOrWildcard(searchExpression)) {
            // If tags were specified search for these
            if (CollectionUtilities.isNonEmpty(tags)) {
                // The shared exclusion set is applied to the tag search as well.
                return TagQuery.searchTags(tags, entityTypes, SearchResults.EXCLUDED_TYPES, RelationshipTypes.BrilabexRelationshipTypes.ModelTags, aspectsToMatch, aspectsToExclude, null, null, maxItems.intValue(), null);
            }
            // If types were specified look for them by type
            else if (CollectionUtilities.isNonEmpty(entityTypes)) {
                // A single type is listed by its manager, which is not given the exclusion set. A
                // type that the text search would exclude can therefore still appear on this
                // route.
                if (entityTypes.size() == 1) {
                    for (RelationshipTypes.BrilabexRelationshipTypes type : entityTypes) {
                        BaseManager manager = BrilaBexEntityManager.getInstance().getEntityManagerByEntityType(type);
                        return manager.getEntityDescriptors(maxItems.intValue(), null);
                    }
                } else {
                    throw new InvalidRequestException("Invalid Query", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
                }
            } else {
                throw new InvalidRequestException("Invalid Query", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
        } else {
            // This text search passes the same exclusions and "name" ranking as
            // SearchModelEntities uses, plus the excluded types.
            return ModelQuery.rawSearchModelEntities(maxSearchItems, maxItems, searchExpression, new NamedValueCollection(), "name", tags, entityTypes, SearchResults.EXCLUDED_TYPES, aspectsToMatch, aspectsToExclude, null, null, null, true, false);
        }
        throw new InvalidRequestException("Invalid Query", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
    }
}
