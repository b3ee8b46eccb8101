/*
 * User helpers: building a user's group collection, looking up users including the system user,
 * validating user names, and checking that the current thread's security context is
 * administrative. getGroups always puts the default Users group first, then adds what
 * GroupUtilities.getSubGroups finds among all groups held by the group manager. The system user's
 * ID is read once and kept in a static field.
 */
package com.brilabex.entities.utils;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.XMLChar;
import com.brilabex.entities.EntityReference;
import com.brilabex.entities.RootEntity;
import com.brilabex.entities.collections.EntityReferenceCollection;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.GroupManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Collection;

public class UserUtilities {

    /**
     * Only '&' is banned here, a shorter list than the one used for entity names.
     */
    public static final char[] PROHIBITED_CHARACTERS = new char[]{'&'};

    public static final String ME_KEYWORD = "me";

    /**
     * Added to every collection that getGroups returns.
     */
    public static final EntityReference DefaultUsersGroup = new EntityReference("Users", RelationshipTypes.BrilabexRelationshipTypes.Group);

    public static EntityReferenceCollection getGroups(EntityReference userReference) {
        EntityReferenceCollection groups = new EntityReferenceCollection();
        groups.addMember(DefaultUsersGroup);
        Collection<RootEntity> allGroups = GroupManager.getInstance().getEntityCollection().values();
        GroupUtilities.getSubGroups(userReference, allGroups, groups);
        return groups;
    }

    public static User getSystemUser() {
        return findUserDirect("System");
    }

    /**
     * Filled on the first getSystemUserID call from the user named "System" and never refreshed
     * after that.
     */
    public static String _systemUserID = null;
    public static String getSystemUserID() {
        if(_systemUserID == null)
                _systemUserID = getSystemUser().getID();

        return _systemUserID;
    }

    public static User findUserDirect(String name) {
        return UserManager.getInstance().getEntityDirect(name);
    }

    public static User findUser(String name) {
        return UserManager.getInstance().getEntity(name);
    }

    /**
     * Same order as the entity-name checks, but with no leading-'*' rule and only '&' prohibited;
     * every failure throws NOT_ACCEPTABLE.
     */
    public static void validateUserName(String name) throws Exception {
        if (StringUtilities.isNullOrEmpty(name)) throw new InvalidRequestException("A User Name Must Be Provided", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        if (name.equalsIgnoreCase(ME_KEYWORD)) throw new InvalidRequestException("Invalid Entity Name: (" + ME_KEYWORD + ") Is A Reserved Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);

        for(char nameChar : name.toCharArray()) {
            if (Character.isWhitespace(nameChar))
                throw new InvalidRequestException("Whitespace is not permitted in user names", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        for(char invalidChar : PROHIBITED_CHARACTERS) {
            if (name.indexOf(invalidChar) >= 0) throw new InvalidRequestException("Invalid User Name: [" + name + "] - Prohibited Character in Name", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
        }

        if (!XMLChar.isValidName(name)) throw new InvalidRequestException("Invalid User Name: [" + name + "]" , RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
    }

    /**
     * Reads the security context bound to the current thread; a non-administrative account gets
     * status UNAUTHORIZED.
     */
    public static void validateAdminMembership() throws InvalidRequestException {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if(securityContext.isAdministrativeAccount() != true)
            throw new InvalidRequestException("Server Configuration Can Only be Updated By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
    }
}
