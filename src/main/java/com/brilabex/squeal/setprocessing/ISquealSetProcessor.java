/*
 * An empty interface with no declared members.
 */
package com.brilabex.squeal.setprocessing;

public interface ISquealSetProcessor {

}
