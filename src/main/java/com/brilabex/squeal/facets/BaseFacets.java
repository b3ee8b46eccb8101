/*
 * Shared base for facet accumulators. Each subclass overrides addItem to read a graph node and
 * fill its own facet collections, then calls this addItem to bump the shared counter. getNodeTags
 * decodes a node's "tags" JSON property, and the two tag helpers turn each tag into a facet entry
 * grouped under its vocabulary, resolved through the model or data tag manager.
 */
package com.brilabex.squeal.facets;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.system.managers.DataTagManager;
import com.brilabex.system.managers.ModelTagManager;
import com.brilabex.types.TagCollection;
import com.brilabex.types.TagLink;
import com.brilabex.vocabularies.Vocabulary;

import org.neo4j.graphdb.Node;

public class BaseFacets {

    /**
     * Number of items passed through addItem; subclasses read it with getCount when building their
     * output row.
     */
    protected int _count = 0;

    /**
     * Returns null when the "tags" property is missing or empty, or when its JSON fails to parse;
     * the exception is printed and swallowed, so callers need only a null check.
     */
    public TagCollection getNodeTags(Node node) {
        TagCollection result = null;
        String sTags = (String)node.getProperty("tags", null);
        if (StringUtilities.isNonEmpty(sTags)) {
            try {
                result = TagCollection.fromJSON(JSONUtilities.readJSONArray(sTags));
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public void incrementCount() {
        _count++;
    }

    public int getCount() {
        return _count;
    }

    /**
     * Only counts the item; overrides call this last, so an exception thrown earlier in an
     * override leaves the count unchanged.
     */
    public void addItem( Node node, RelationshipTypes.BrilabexRelationshipTypes type ) throws Exception {
        incrementCount();
    }

    public void addModelTagFacets(TagCollection tags, MultilevelFacetsCollection facets) {
        // Add each tag to the facet list
        ModelTagManager tagManager = ModelTagManager.getInstance();
        // A tag whose vocabulary the manager cannot find is skipped, so the facet can hold fewer
        // entries than there are tags.
        for(TagLink tag : tags) {
            Vocabulary voc = tagManager.getEntityDirect(tag.vocabulary);
            if (voc != null) {
                facets.addItem(voc.getName(), voc.getDescription(), tag.vocabularyTerm, "");
            }
        }
    }

    public void addDataTagFacets(TagCollection tags, MultilevelFacetsCollection facets) {
        // Add each tag to the facet list
        DataTagManager tagManager = DataTagManager.getInstance();
        for(TagLink tag : tags) {
            Vocabulary voc = tagManager.getEntityDirect(tag.vocabulary);
            if (voc != null) {
                facets.addItem(voc.getName(), voc.getDescription(), tag.vocabularyTerm, "");
            }
        }
    }
}
