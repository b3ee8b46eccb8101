package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

/**
 * Web service for DirectoryServices.
 */
public class DirectoryServices extends BaseService {

	/**
	 * Gets the name of the servlet
	 * @return String 
	 */
	@Override
	public String getServletName() {
		// The servlet name is this enum constant's name, so renaming the constant changes it.
		return RelationshipTypes.BrilabexRelationshipTypes.DirectoryServices.name();
	}
}
