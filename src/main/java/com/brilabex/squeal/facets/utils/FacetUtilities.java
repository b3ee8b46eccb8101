/*
 * Declares a utility class with no members, so it offers nothing to call.
 */
package com.brilabex.squeal.facets.utils;

public class FacetUtilities
{
}
