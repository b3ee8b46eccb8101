/*
 * A HashSet of Neo4j Node objects that adds no behaviour.
 */
package com.brilabex.squeal.setprocessing.types;

import java.util.HashSet;

import org.neo4j.graphdb.Node;

public class NodeSet extends HashSet<Node> {
}
