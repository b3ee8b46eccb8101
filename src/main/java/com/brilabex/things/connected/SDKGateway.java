/*
 * Declares a remote thing that implements the Gateway shape. It adds no services or state of its
 * own and inherits all behaviour from RemoteThing.
 */
package com.brilabex.things.connected;

import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexImplementedShapeDefinitions;

@BrilabexImplementedShapeDefinitions(shapes = { 
    @BrilabexImplementedShapeDefinition(name = "Gateway") 
})
public class SDKGateway extends RemoteThing {
}
