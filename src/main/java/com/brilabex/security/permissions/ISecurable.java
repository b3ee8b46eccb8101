/*
 * Base contract for securables: an owner, held as an entity reference, that can be read, set or
 * tested.
 */
package com.brilabex.security.permissions;

import com.brilabex.entities.EntityReference;

public interface ISecurable {
	public boolean isOwner(EntityReference principal);

	public void setOwner(EntityReference principal) throws Exception;

	public EntityReference getOwner();
}
