/*
 * A NamedObjectCollection typed to WikiPage items, adding no members.
 */
package com.brilabex.collaboration.wikis;

import com.brilabex.types.collections.NamedObjectCollection;

public class WikiPageCollection extends NamedObjectCollection<WikiPage>
{

}
