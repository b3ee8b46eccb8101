/*
 * Declares six queries that return an InfoTable of implementing things, in three pairs. The
 * lowercase pair takes an int limit, a TagCollection, an IFilter and a permissions flag. The
 * capitalized Query pair takes a Double limit, tags, a name mask and a JSONObject query. The Get
 * pair takes no arguments. Each pair has a plain form and a WithData form, and every method may
 * throw.
 */
package com.brilabex.interfaces;

import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.filters.IFilter;

import org.json.JSONObject;

/**
 * An entity that things implement (thing templates and thing shapes): lists those things.
 */
public interface IImplementableEntity
{
    public InfoTable queryImplementingThings(int nMaxItems, TagCollection tagsToCompare, IFilter filters, boolean withPermissions) throws Exception;

    public InfoTable queryImplementingThingsWithData(int nMaxItems, TagCollection tagsToCompare, IFilter filters, boolean withPermissions) throws Exception;

    public InfoTable QueryImplementingThings(Double maxItems, TagCollection tags, String nameMask, JSONObject query) throws Exception;

    public InfoTable QueryImplementingThingsWithData(Double maxItems, TagCollection tags, String nameMask, JSONObject query) throws Exception;

    public InfoTable GetImplementingThings() throws Exception;

    public InfoTable GetImplementingThingsWithData() throws Exception;
}
