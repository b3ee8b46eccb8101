/*
 * Facets tag search results by vocabulary. Each vocabulary term node added is traced to its parent
 * vocabulary, which is filed under the DataTags or ModelTags group depending on that vocabulary's
 * node type. Items of any other type are only counted. toInfoTable returns a single row with the
 * count and the vocabulary facet table.
 */
package com.brilabex.squeal.facets;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.squeal.facets.containers.MultilevelFacetsCollection;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;

import org.neo4j.graphdb.Node;

// Represents a facet of tag vocabularies (unique ones)
public class TagFacets extends BaseFacets {

    /**
     * Two-level facet: the group is DataTags or ModelTags, the entries are vocabulary names, and
     * both descriptions are left empty.
     */
    MultilevelFacetsCollection vocabularyFacets = new MultilevelFacetsCollection("vocabularyFacets");

    public TagFacets() {
        super();
    }

    public String getName() {
        return "TagFacets";
    }

    @Override
    public void addItem( Node node, RelationshipTypes.BrilabexRelationshipTypes type ) throws Exception {

        // Facet on the vocabulary of each added term, grouped by data or model tags

        // If the item we are adding is a term, we will get the vocab
        if (type == RelationshipTypes.BrilabexRelationshipTypes.VocabularyTerm) {
            // Get the parent (vocabulary)
            Node nVocabulary = NodeUtilities.getParentNode(node, RelationshipTypes.BrilabexRelationshipTypes.VocabularyTerm);
            RelationshipTypes.BrilabexRelationshipTypes vocabularyType = NodeUtilities.getNodeType(nVocabulary);
            // Only DataTagVocabulary goes to DataTags; any other type, including a null result,
            // falls to ModelTags. For example, a term under a data tag vocabulary named "Units"
            // adds the entry "Units" under the group "DataTags".
            if (vocabularyType == RelationshipTypes.BrilabexRelationshipTypes.DataTagVocabulary) {
                vocabularyFacets.addItem(RelationshipTypes.BrilabexRelationshipTypes.DataTags.name(), "", NodeUtilities.getNodeName(nVocabulary), "");
            } else {
                vocabularyFacets.addItem(RelationshipTypes.BrilabexRelationshipTypes.ModelTags.name(), "", NodeUtilities.getNodeName(nVocabulary), "");
            }
        }

        // Every item is counted here, so the count covers all added nodes, not only vocabulary
        // terms.
        super.addItem(node, type);
    }

    public InfoTable toInfoTable() throws Exception {
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(this.getName());

        ValueCollection tables = new ValueCollection();

        tables.put("count", new IntegerPrimitive(this.getCount()));
        tables.put(vocabularyFacets.getName(), new InfoTablePrimitive(vocabularyFacets.toInfoTable()));

        result.addRow(tables);

        return result;
    }

}
