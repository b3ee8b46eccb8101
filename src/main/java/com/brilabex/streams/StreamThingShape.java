package com.brilabex.streams;

/**
 * Has no members, so it carries no state or behavior.
 */
public class StreamThingShape {}
