/*
 * Maps resource names to their assigned permission maps for runtime checks.
 */
package com.brilabex.security.permissions;

import java.util.HashMap;

 public class ResourcePermissionCollection extends HashMap<String, AssignedPermissionMap>
 {
	 
 }
