/*
 * Runs a service whose implementation is a script. initializeHandler builds a DSLProcessor bound
 * to the service definition, gives it a DSLScript holding the configured code, and processService
 * forwards each call to that processor. initializeHandler must therefore run before
 * processService, since the processor only exists afterwards.
 */
package com.brilabex.dsl;

import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.dsl.engine.DSLScript;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.handlers.ServiceHandlerBase;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

public class DSLServiceHandler extends ServiceHandlerBase {
    public static final String HANDLER_NAME = "Script";

    public static final String SCRIPT_CONFIGURATION_TABLE = "Script";
    public static final String CODE_FIELD = "code";

    DSLProcessor _processor;

    @Override
    protected void initializeHandler() throws Exception {
        _processor = new DSLProcessor(getServiceImplementation().getName());
        _processor.setServiceDefinition(getServiceDefinition());

        DSLScript scriptInstance = new DSLScript(getServiceDefinition().getName());
        // The code is read from the "code" field of the "Script" configuration table and cast to
        // String, so a non-string value fails here with a ClassCastException. prepareProcessor is
        // called before the script is attached, so executeService only sees a prepared script.
        scriptInstance.setScriptContent((String) getServiceImplementation().getConfigurationData().getValue(SCRIPT_CONFIGURATION_TABLE, CODE_FIELD));
        scriptInstance.prepareProcessor();

        _processor.setScriptInstance(scriptInstance);
    }

    @Override
    public InfoTable processService(IServiceProvider serviceProvider, ValueCollection params) throws Exception {
        return _processor.executeService(serviceProvider, params);
    }
}
