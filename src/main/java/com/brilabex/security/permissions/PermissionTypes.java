/*
 * Names each permission with a numeric code, grouping them by code: design-time 1 to 4, visibility
 * 10, run-time 20 to 24; the membership helpers test a code against those groups.
 */
package com.brilabex.security.permissions;

public enum PermissionTypes {
	Read(1), Create(2), Update(3), Delete(4), Visibility(10), PropertyRead(20), PropertyWrite(21), ServiceInvoke(22), EventInvoke(23), EventSubscribe(24);

	public static final PermissionTypes[] DESIGNTIME_PERMISSIONS = { Read, Create, Update, Delete };
	public static final PermissionTypes[] VISIBILITY_PERMISSIONS = { Visibility };
	public static final PermissionTypes[] RUNTIME_PERMISSIONS = { PropertyRead, PropertyWrite, ServiceInvoke, EventInvoke, EventSubscribe };

	private int _code;

	PermissionTypes(int code) {
		_code = code;
	}

	public int code() {
		return _code;
	}

	/**
	 * Returns null for a name that matches no constant.
	 */
	public static PermissionTypes fromString(String name) {
		for (PermissionTypes type : values()) {
			// Exact, case-sensitive match on the constant name, so "read" or a null name gives
			// null.
			if (type.name().equals(name))
				return type;
		}
		return null;
	}

	public static boolean isDesignTimePermission(int code) {
		return isIn(DESIGNTIME_PERMISSIONS, code);
	}

	public static boolean isVisibilityPermission(int code) {
		return isIn(VISIBILITY_PERMISSIONS, code);
	}

	public static boolean isRunTimePermission(int code) {
		return isIn(RUNTIME_PERMISSIONS, code);
	}

	public static boolean isRunTimePermission(String name) {
		PermissionTypes type = fromString(name);
		// An unknown name gives false rather than failing; "ServiceInvoke" maps to code 22, which
		// is in the run-time group, so it gives true.
		return type != null && isRunTimePermission(type.code());
	}

	private static boolean isIn(PermissionTypes[] types, int code) {
		for (PermissionTypes type : types) {
			if (type.code() == code)
				return true;
		}
		return false;
	}
}
