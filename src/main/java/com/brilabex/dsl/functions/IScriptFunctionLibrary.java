package com.brilabex.dsl.functions;

/** Marker interface for script function library classes.
 */
public interface IScriptFunctionLibrary  { }
