/*
 * Declares an empty class with no fields or methods.
 */
package com.brilabex.collaboration.blogs;

public class BlogThingShape {



}
