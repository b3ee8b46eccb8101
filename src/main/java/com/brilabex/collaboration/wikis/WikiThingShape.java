/*
 * Declares an empty class with no fields or methods.
 */
package com.brilabex.collaboration.wikis;

public class WikiThingShape {

}
