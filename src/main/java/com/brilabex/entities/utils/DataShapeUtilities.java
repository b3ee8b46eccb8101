package com.brilabex.entities.utils;

import com.brilabex.datashape.DataShape;

public class DataShapeUtilities {

	/**
	 * Copies the entity content and field definitions of one data shape to another.
	 */
	public static void assignDataShapeDefinition(DataShape from, DataShape to) throws Exception {
		// General entity content is copied first, then the field list is assigned separately.
		EntityUtilities.transferEntityContent(from, to);
		to.setFields(from.getFields());
	}

}
