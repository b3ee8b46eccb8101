/*
 * Publishes the inherited service under the ExtensionPackages relationship type name; nothing else
 * is added.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public class ExtensionPackages extends BaseService
{
    @Override
    public String getServletName()
    {
        return RelationshipTypes.BrilabexRelationshipTypes.ExtensionPackages.name();
    }

}
