/*
 * Builds an empty search-result InfoTable from the data shape named by SEARCH_RESULTS_SHAPE. The
 * result gets a single row. Each INFOTABLE field of that shape whose data shape resolves gets an
 * empty sub-table in that row. Each such sub-table in turn gets one row of empty nested tables for
 * its own INFOTABLE fields. Of the string constants, only SEARCH_RESULTS_SHAPE is used here.
 */
package com.brilabex.squeal.utils;

import com.brilabex.common.utils.MetadataUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;

public class SearchUtilities {
	
	public static final String SEARCH_RESULTS_SHAPE = "SearchResults";
	public static final String COMMON_TABLE = "common";
	public static final String THINGS_TABLE = "things";
	public static final String COLLABORATION_TABLE = "collaboration";
	public static final String DATA_TABLE = "data";
	public static final String PEOPLE_TABLE = "people";
	public static final String MASHUPS_TABLE = "mashups";
	public static final String COMMON_FACETS_TABLE = "commonFacets";
	public static final String THING_FACETS_TABLE = "thingFacets";
	public static final String COLLABORATION_FACETS_TABLE = "collaborationFacets";
	public static final String DATA_FACETS_TABLE = "dataFacets";
	public static final String PEOPLE_FACETS_TABLE = "peopleFacets";
	public static final String MASHUP_FACETS_TABLE = "mashupFacets";


	/**
	 * Nesting stops at two levels, so INFOTABLE fields of the nested shapes are not expanded
	 * further. A field whose data shape does not resolve is left out of the row entirely.
	 */
	public static InfoTable createSearchResult() throws Exception {
		InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape(SearchUtilities.SEARCH_RESULTS_SHAPE);
		ValueCollection resultTables = new ValueCollection();
	
		for(FieldDefinition fieldDefinition : result.getDataShape().getFields().values()) {
			if(fieldDefinition.getBaseType() == BaseTypes.INFOTABLE) {
				DataShapeDefinition tableShape = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), fieldDefinition);
				if(tableShape != null) {
					InfoTable subTable = InfoTableInstanceFactory.createInfoTableFromDataShape(tableShape);
					resultTables.put(fieldDefinition.getName(), new InfoTablePrimitive(subTable));
					
					ValueCollection facetTables = new ValueCollection();
					for(FieldDefinition subFieldDefinition : tableShape.getFields().values()) {
						if(subFieldDefinition.getBaseType() == BaseTypes.INFOTABLE) {
							DataShapeDefinition subFieldShape = MetadataUtilities.getDataShapeDefinition(DataShapeManager.getInstance(), subFieldDefinition);
							if(subFieldShape != null) {
								facetTables.put(subFieldDefinition.getName(), new InfoTablePrimitive(InfoTableInstanceFactory.createInfoTableFromDataShape(subFieldShape)));
							}
						}
					}
					// A sub-table with no resolvable INFOTABLE fields keeps zero rows instead of
					// getting an empty row.
					if(facetTables.size() > 0)
						subTable.addRow(facetTables);
				}
			}
		}		
		// The top-level row is added even when resultTables is empty, so a returned result always
		// has one row.
		result.addRow(resultTables);
		return result;
	}
}
