package com.brilabex.entities.utils;

import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.groups.Group;
import com.brilabex.system.managers.GroupManager;

import java.util.Collection;

public class GroupUtilities 
{
    public GroupUtilities() { super(); }
    
    /**
     * Get a collection of all subgroups from this group in the event the group has been nested within others within the group hierarchy.
     * @return
     */
    public static EntityReferenceCollection getGroups(Group group)
    {
        // This collects every group that has the given group as a member, directly or through
        // other such groups.
        EntityReferenceCollection groups = new EntityReferenceCollection();
        
        Collection<RootEntity> allGroups = GroupManager.getInstance().getEntityCollection().values();
        
        //Get contained subgroups
        getSubGroups(new EntityReference(group), allGroups, groups);   
        
        return groups;
    }
    
    /**
     * Internal recursion method for load groups to which this group and it's parent groups may belong.
     */
    public static void getSubGroups(EntityReference entityReference, Collection<RootEntity> allGroups, EntityReferenceCollection groups)
    {
        // Each recursive call scans the full group collection again, so the cost grows with the
        // number of groups times the number of groups found.
        for(RootEntity entity : allGroups)
        {
            // The cast relies on the group manager holding only Group entities.
            Group group = (Group)entity;
            EntityReference groupReference = new EntityReference(group);
            
            //If we contain the entity reference and have not yet added the group, do so and parse its children
            if(group.getMembers().containsMember(entityReference) && !groups.containsMember(groupReference))
            {
               groups.addMember(groupReference);
               getSubGroups(groupReference, allGroups, groups);
            }
        }
    }
    
    /**
     * Hiearchically load all subgroups of this group recursively
     * @param group
     * @param groups
     */
    protected static void loadSubgroups(Group group, EntityReferenceCollection groups)
    {
       //No paging for now
       EntityReferenceCollection members = group.getMembers().getEntityCollection(RelationshipTypes.BrilabexRelationshipTypes.Group);
       for(EntityReference member : members)
       {
           // Only Group-typed members are followed. A member already in the result is skipped,
           // which stops cycles.
           if(!groups.containsMember(member))
           {
               Group memberGroup = (Group)(member.getReference());
               
               // A reference that no longer resolves is neither added nor searched.
               if(memberGroup != null)
               {
                   groups.addMember(member);
                   loadSubgroups(memberGroup, groups); //Search for subgroups
               }
           }
       }
    }   
}
