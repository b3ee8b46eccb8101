/*
 * A plain list of VTQ structs that adds nothing to ArrayList.
 */
package com.brilabex.types;

import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

public class VTQList extends ArrayList<VTQ> {

}
