/*
 * Supplies the Groups relationship type's name as the servlet name; all other behavior comes from
 * BaseService.
 */
package com.brilabex.webservices;

import com.brilabex.relationships.RelationshipTypes;

public class Groups extends BaseService 
{
    /*
     * Servlet Register
     */
    public String getServletName()
    {
        return RelationshipTypes.BrilabexRelationshipTypes.Groups.name();
    }    

}
