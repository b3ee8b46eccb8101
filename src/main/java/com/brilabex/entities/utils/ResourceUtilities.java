package com.brilabex.entities.utils;

import com.brilabex.logging.LogUtilities;
import com.brilabex.resources.Resource;

import org.slf4j.Logger;

public class ResourceUtilities 
{    
    /** Logger **/
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(ResourceUtilities.class); 
    
    /**
     * Utility method used to create a java instance of a resource from an imported resource
     */
    public static Resource createResourceInstance(Resource resourceDefinition) throws Exception 
    { 
        Resource resource = null;
        
        try
        {   
            //Create instance of our resource
            Class clazz =  Class.forName(resourceDefinition.getClassName()); 
            resource = (Resource)clazz.newInstance();
            
            //Copy over persisted content into the actual resource instance (not in-mem resource) 
            assignResourceDefinition(resourceDefinition, resource);
        }
        catch(Throwable eCreate)
        {
            _logger.error("Unable To Create Resource Instance From Class: " + resourceDefinition.getClassName());
            resource = resourceDefinition;
        }
        
        return resource;
    }
    
    /**
     * Transfers common resource data from one resource to another
     * @param from
     * @param to
     */
    public static void assignResourceDefinition(Resource from, Resource to)
    {
        EntityUtilities.transferEntityContent(from, to);
        // The class name is copied after the common entity content, so the instance records which
        // class it was built from.
        to.setClassName(from.getClassName());
    }
}
