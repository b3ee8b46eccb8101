/*
 * Declares an empty public class with no members of its own.
 */
package com.brilabex.feeds;

public class FeedEntry
{
}
