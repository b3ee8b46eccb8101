package com.brilabex.webservices.context;

/**
 * Adds nothing to the generic context, inheriting its no-op commit.
 */
public class XMPPExecutionContext extends GenericExecutionContext {
}
