package com.brilabex.entities.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.networks.Network;
import com.brilabex.system.managers.NetworkManager;

import java.util.Collection;

/**
 * Internal network utilities
 */
public class NetworkUtilities 
{
    /**
     * Attempts to return a list of network to which this device belongs
     * @param name
     */
    public static EntityReferenceCollection getNetworks(String name) throws Exception
    {        
        EntityReferenceCollection networks = new EntityReferenceCollection();
        
        // Every network is checked, so a thing in several networks returns all of them. An unknown
        // name gives an empty collection, not an error.
        Collection<RootEntity> networkList = NetworkManager.getInstance().getEntityCollection().values();
            
        for(RootEntity entity : networkList)
        {
            Network network = (Network)entity;

            if(network.IsInNetwork(name))
                networks.addMember(network);
        }
        
        return networks;
    }
    
    /**
     * Checks to see if a thing is in a particular network
     * @param thingName
     * @param networkName
     * @return
     */
    public static boolean isInNetwork(String thingName, String networkName) throws Exception
    { 
        Network network = NetworkManager.getInstance().getEntity(networkName);
        
        // A missing network is reported as not found, unlike getNetworks, which simply returns
        // nothing.
        if(network == null)
            throw new InvalidRequestException("Network [" + networkName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);            
        
        return network.IsInNetwork(thingName);
    }    
}
