package com.brilabex.metadata.collections;

import com.brilabex.metadata.ConfigurationTableDefinition;

import java.util.HashMap;

/**
 *  A collection of ConfigurationTableDefinition objects.
 */
public class ConfigurationTableDefinitionCollection extends HashMap<String,ConfigurationTableDefinition> {

}
