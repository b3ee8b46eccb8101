/*
 * Declares a subclass of Thing that adds no members of its own.
 */
package com.brilabex.things;

public class ConfiguredThing extends Thing {
}
