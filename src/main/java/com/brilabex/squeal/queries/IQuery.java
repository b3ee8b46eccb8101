/*
 * Declares an empty query interface with no methods or constants.
 */
package com.brilabex.squeal.queries;

public interface IQuery {
}
