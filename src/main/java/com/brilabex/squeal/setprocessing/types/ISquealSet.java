/*
 * A raw-typed Set subinterface that adds no members.
 */
package com.brilabex.squeal.setprocessing.types;

import java.util.Set;

public interface ISquealSet extends Set {

}
