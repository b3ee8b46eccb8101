/*
 * Declares how an entity exposes its avatar, as an ImagePrimitive or raw bytes, and keeps a
 * separate imported avatar that can be set and cleared.
 */
package com.brilabex.entities.interfaces;

import com.brilabex.types.primitives.ImagePrimitive;

public interface IAvatar {
	
	/**
	 * Returns default avatar
	 * 
	 */
	public ImagePrimitive GetAvatar();
    
	/**
	 * Set avatar content
	 * 
	 */
	public void SetAvatar(byte[] avatarContent) throws Exception;  
	
	/**
	 * Get avatar content
	 * 
	 */
	public byte[] getAvatarContent();
	
	public byte[] getImportedAvatar();
	
	public void setImportedAvatar(byte[] importedAvatar);
	
	public void clearImportedAvatar();
	
}
