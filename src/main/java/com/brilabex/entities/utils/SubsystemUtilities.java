package com.brilabex.entities.utils;

import com.brilabex.logging.LogUtilities;
import com.brilabex.system.subsystems.Subsystem;

import org.slf4j.Logger;

/**
 * Subsystem utilities for internal use
 */
public class SubsystemUtilities 
{    
    /** Logger **/
    protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(SubsystemUtilities.class); 
    
    /** 
     * Utility method used to create a java instance of a subsystem from an imported subsystem definition
     */
    public static Subsystem createSubsystemInstance(Subsystem subsystemDefinition) throws Exception 
    { 
        Subsystem subsystem = null;
        
        try
        {   
            //Create instance of our subsystem
            Class clazz =  Class.forName(subsystemDefinition.getClassName()); 
            subsystem = (Subsystem)clazz.newInstance();
            
            //Copy over persisted definition into the actual instance 
            assignSubsystemDefinition(subsystemDefinition, subsystem);
        }
        catch(Throwable eCreate)
        {
            _logger.error("Unable To Create Subsystem Instance From Class: " + subsystemDefinition.getClassName());
            subsystem = subsystemDefinition;
        }
        
        return subsystem;
    }
    
    /**
     * Copies the common entity content first, then the subsystem-specific settings: class name,
     * auto-start, enabled flag and friendly name.
     */
    public static void assignSubsystemDefinition(Subsystem from, Subsystem to)
    {
        EntityUtilities.transferEntityContent(from, to); //Transfer common entity content
        
        //Transfer subsystem specifc content
        to.setClassName(from.getClassName());
        to.setAutoStart(from.isAutoStart());
        to.setEnabled(from.isEnabled());
        to.setFriendlyName(from.getFriendlyName());
    }
    
}
