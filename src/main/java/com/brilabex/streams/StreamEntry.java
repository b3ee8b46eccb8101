/*
 * A data entry of the StreamEntry relationship type, with XML, JSON and InfoTable conversions.
 * Each conversion takes a data shape definition that decides which fields are read or written. The
 * field handling itself is delegated to the DataEntry helpers.
 */
package com.brilabex.streams;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.datastorage.DataEntry;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StreamEntry extends DataEntry {
	
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(StreamEntry.class);

	@Override
	public RelationshipTypes.BrilabexRelationshipTypes getEntryType() {
		return RelationshipTypes.BrilabexRelationshipTypes.StreamEntry;
	}
	

	/**
	 * The element is created from doc but not attached to it, so the caller must append it.
	 */
	public Element toXML(Document doc, DataShapeDefinition td, String name) throws Exception {
		Element element = doc.createElement(name);

		writeDataEntryToXML(element, this, td);

		return element;
	}

	/**
	 * Static factory that fills a new entry from the JSON fields described by td.
	 */
	public static StreamEntry fromJSON(JSONObject jsonObject, DataShapeDefinition td) throws Exception {
		StreamEntry entry = new StreamEntry();

		readDataEntryFromJSON(jsonObject, entry, td);

		return entry;
	}

	public JSONObject toJSON(DataShapeDefinition td) throws Exception{
		JSONObject jsonObject = JSONUtilities.createJSON();

		writeDataEntryToJSON(jsonObject, this, td);

		return jsonObject;
	}

    /**
     * Builds a one-row table of the given shape from this entry's values. Any failure is logged
     * and yields null, so callers must check for null.
     */
    public InfoTable toInfoTableTyped(DataShapeDefinition type) {
        try {
            InfoTable it = InfoTableInstanceFactory
                    .createInfoTableFromDataShape(type);
            it.addRow(this.toValueCollection());
            return it;
        } catch (Exception ex) {
            _logger.error("Unable To Create InfoTable");
            return null;
        }
    }

}
