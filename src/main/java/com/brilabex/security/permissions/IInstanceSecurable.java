/*
 * Combines the instance design-time, run-time and visibility permission contracts into one type.
 */
package com.brilabex.security.permissions;

public interface IInstanceSecurable extends IInstanceDesignTimeSecurable, IInstanceRunTimeSecurable, IInstanceVisibilitySecurable {
}
