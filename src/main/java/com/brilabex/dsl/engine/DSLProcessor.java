/*
 * Executes a service's script. The service definition supplies the parameter list and result type,
 * and a DSLScript set through setScriptInstance supplies the prepared scope, wrap factory and
 * compiled script. Both setters must be called before executeService. That method binds the
 * provider as "me", the current user's name as "principal" and each declared parameter into a
 * fresh per-call scope, runs the script, and maps the outcome onto an InfoTable shaped by the
 * result definition. Every failure is logged and rethrown as an InvalidRequestException with an
 * internal-error status.
 */
package com.brilabex.dsl.engine;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.dsl.engine.adapters.BrilabexInfoTableAdapter;
import com.brilabex.dsl.engine.adapters.BrilabexWrapFactory;
import com.brilabex.entities.interfaces.IServiceProvider;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.slf4j.Logger;

public class DSLProcessor {
    private static Logger _logger = LogUtilities.getInstance().getScriptLogger(DSLProcessor.class);

    public static final String ME = "me";
    public static final String PARAMETERS = "parameters";
    public static final String PRINCIPAL = "principal";
    public static final String LOGGER = "logger";
    public static final String RESULT_VARIABLE_NAME = "result";

    private DSLScript _dslScript;
    /**
     * Identifies the processor in trace and error messages. DSLServiceHandler passes the service
     * implementation name.
     */
    protected String _name = null;
    protected ServiceDefinition _serviceDefinition = null;

    public DSLProcessor(String name) {
        _name = name;
    }

    /**
     * Both getters dereference _serviceDefinition, so they throw a NullPointerException until
     * setServiceDefinition has been called.
     */
    public FieldDefinition getResultDefinition() {
        return _serviceDefinition.getResultType();
    }

    public FieldDefinitionCollection getParameterDefinitions() {
        return _serviceDefinition.getParameters();
    }

    public ServiceDefinition getServiceDefinition() {
        return _serviceDefinition;
    }

    public void setServiceDefinition(ServiceDefinition value) {
        _serviceDefinition = value;
    }

    public static void testCompilation(String script) throws Exception {
        Context _localContext = Context.enter();
        _localContext.setWrapFactory(new BrilabexWrapFactory());
        try {
            _localContext.compileString(script, "Line", 0, null);
        } catch (Exception ex) {
            throw ex;
        } finally {
            Context.exit();
        }
    }

    public String getName() {
        return _name;
    }

    public DSLScript getScriptInstance() {
        return _dslScript;
    }

    public void setScriptInstance(DSLScript value) {
        _dslScript = value;
    }

    public InfoTable executeService(IServiceProvider serviceProvider, ValueCollection params) throws Exception {
        InfoTable itResult = null;

        // Read once per call, so every trace line in this execution follows the same decision.
        boolean isTraceActive = ThreadLocalContext.isTraceActive();

        try {
            Context _context = Context.enter();
            _context.setWrapFactory(_dslScript.getWrapFactory());
            _context.setOptimizationLevel(DSLScript.OPTIMIZATION_LEVEL);

            // A fresh scope per call keeps script variables from one execution out of the next.
            // Unresolved names fall back through the prototype to the shared prepared scope, and
            // the null parent makes this object the top-level scope.
            Scriptable _scope = _context.newObject(_dslScript.getPreparedScope());
            _scope.setPrototype(_dslScript.getPreparedScope());
            _scope.setParentScope(null);

            // "me" is bound only when a provider is given. Otherwise the script sees only what the
            // prepared scope offers under that name.
            if (serviceProvider != null) {
                ScriptableObject.putProperty(_scope, ME, Context.javaToJS(serviceProvider, _scope));
                if (isTraceActive) {
                    _logger.trace("Setting me to " + serviceProvider.getName() + " in " + getName());
                }
            }
            // set the principal to the current user
            ScriptableObject.putProperty(_scope, PRINCIPAL, Context.javaToJS(ThreadLocalContext.getSecurityContext().getName(), _scope));

            // When params is null, no parameter is bound, not even to undefined. Otherwise each
            // parameter takes the supplied value, then its default, then undefined. For example,
            // "limit" missing from params with a default of 100 is bound to 100, and without a
            // default it is bound to undefined.
            for (FieldDefinition inputParameter : getParameterDefinitions().values()) {
                if (params != null) {
                    Object value = params.getValue(inputParameter.getName());
                    if (value != null) {
                        if (isTraceActive) {
                            _logger.trace("Setting parameter " + inputParameter.getName() + " to " + params.getStringValue(inputParameter.getName()) + " in " + getName());
                        }
                        _scope.put(inputParameter.getName(), _scope, Context.javaToJS(value, _scope));
                    } else {
                        IPrimitiveType defaultValue = inputParameter.getDefaultValue();
                        if (defaultValue != null) {
                            if (isTraceActive) {
                                _logger.trace("Setting parameter " + inputParameter.getName() + " to " + defaultValue.getStringValue() + " in " + getName());
                            }
                            _scope.put(inputParameter.getName(), _scope, Context.javaToJS(defaultValue.getValue(), _scope));
                        } else {
                            if (isTraceActive) {
                                _logger.trace("Setting parameter " + inputParameter.getName() + " to undefined in " + getName());
                            }
                            _scope.put(inputParameter.getName(), _scope, Context.getUndefinedValue());
                        }
                    }
                }
            }

            Object result = null;

            result = _dslScript.getCompiledScript().exec(_context, _scope);

            // A value read from the "result" variable replaces the script's completion value
            // whenever the variable is found and non-null.
            Object resultVar = _scope.get(RESULT_VARIABLE_NAME, _scope);
            // For "var result; 7", result holds Undefined, which is non-null and found, so it
            // replaces 7 and the later checks produce no rows. A script that sets result to null
            // keeps the completion value instead.
            if (resultVar != null && resultVar != Scriptable.NOT_FOUND) {
                result = resultVar;
            } else {
                if (isTraceActive)
                    _logger.trace("Result was null in " + getName());
            }

            FieldDefinition resultDefinition = getResultDefinition();

            // A missing result definition, a null or undefined value, or a NOTHING base type each
            // leave itResult null. That null becomes an empty InfoTable after the try block.
            if (resultDefinition != null) {
                if (result != null && !(result instanceof Undefined)) {
                    if (isTraceActive) {
                        _logger.trace("Result has a value in " + getName());
                    }

                    if (resultDefinition.getBaseType() != BaseTypes.NOTHING) {

                        // InfoTable results, whether wrapped in the script adapter or raw, are
                        // handled apart from native script values.
                        if (result instanceof BrilabexInfoTableAdapter || result instanceof InfoTable) {
                            if (isTraceActive) {
                                _logger.trace("Result was an INFOTABLE in " + getName());
                            }

                            if (resultDefinition.getBaseType() == BaseTypes.INFOTABLE) {
                                if (isTraceActive) {
                                    _logger.trace("Result type was an INFOTABLE in " + getName());
                                }

                                // With an INFOTABLE result type, the script's table is returned
                                // with its own data shape rather than reshaped to the result
                                // definition.
                                itResult = (InfoTable) Context.jsToJava(result, InfoTable.class);

                                if (isTraceActive) {
                                    _logger.trace("Result INFOTABLE had " + itResult.getRowCount() + " rows in " + getName());
                                    _logger.trace("Result INFOTABLE in " + getName() + " was " + JSONUtilities.writeJSON(itResult.toJSONSubset()));
                                }
                            } else {
                                if (isTraceActive) {
                                    _logger.trace("Result type was " + resultDefinition.getBaseType().name() + " in " + getName());
                                }

                                // For a non-table result type, the output is shaped by the result
                                // definition and filled from the first field of the first row. For
                                // example, a table with fields [count, label] whose first row has
                                // count 3, returned for a numeric result named "total", yields one
                                // row {total: 3}. An empty table, or one with no fields, leaves
                                // the shaped table with no rows.
                                itResult = InfoTableInstanceFactory.createInfoTableFromFieldDefinition(resultDefinition);

                                InfoTable table = (InfoTable) Context.jsToJava(result, InfoTable.class);

                                if (table.getRowCount() > 0) {
                                    // "First field" means the first name in the list returned by
                                    // getNames.
                                    ArrayList<String> fieldNames = table.getDataShape().getFields().getNames();

                                    if (fieldNames.size() > 0) {
                                        Object innerValue = table.getRow(0).getValue(fieldNames.get(0));
                                        IPrimitiveType resultPrimitive = BaseTypes.ConvertToPrimitive(innerValue, resultDefinition.getBaseType());

                                        if (isTraceActive) {
                                            _logger.trace("Result value was " + resultPrimitive.getStringValue() + " in " + getName());
                                        }

                                        ValueCollection results = new ValueCollection();
                                        results.put(resultDefinition.getName(), resultPrimitive);
                                        itResult.addRow(results);
                                    } else {
                                        if (isTraceActive) {
                                            _logger.trace("Result InfoTable had no fields in " + getName());
                                        }
                                    }
                                } else {
                                    if (isTraceActive) {
                                        _logger.trace("Result InfoTable had no rows in " + getName());
                                    }
                                }
                            }
                        } else {
                            if (isTraceActive) {
                                _logger.trace("Result value was a native object in " + getName());
                            }

                            // DSLConverter runs first so ConvertToPrimitive receives plain Java
                            // values. For example, a script object becomes JSON and a date becomes
                            // a millisecond timestamp before conversion.
                            result = DSLConverter.convert(result, _scope);

                            itResult = InfoTableInstanceFactory.createInfoTableFromFieldDefinition(resultDefinition);

                            IPrimitiveType resultPrimitive = BaseTypes.ConvertToPrimitive(result, resultDefinition.getBaseType());

                            if (isTraceActive) {
                                _logger.trace("Result value was " + resultPrimitive.getStringValue() + " in " + getName());
                            }

                            // When the declared type is INFOTABLE and conversion yields an
                            // InfoTablePrimitive, its inner table is returned directly instead of
                            // being nested as one value in a one-row table.
                            if (resultDefinition.getBaseType() == BaseTypes.INFOTABLE && resultPrimitive instanceof InfoTablePrimitive) {
                                itResult = ((InfoTablePrimitive)resultPrimitive).getValue();
                            }
                            else {
                                ValueCollection results = new ValueCollection();
                                results.put(resultDefinition.getName(), resultPrimitive);
                                itResult.addRow(results);
                            }
                        }
                    } else {
                        if (isTraceActive) {
                            _logger.trace("Result type was NOTHING in " + getName());
                        }
                    }
                } else {
                    if (isTraceActive) {
                        if (result == null) {
                            _logger.trace("Result had a null value in " + getName());
                        } else {
                            _logger.trace("Result had an undefined value in " + getName());
                        }
                    }
                }
            } else {
                if (isTraceActive) {
                    _logger.trace("No result type was defined for " + getName());
                }
            }
        } catch (Exception eEval) {
            String errorMessage;
            if (eEval instanceof WrappedException) {
                WrappedException eWrapped = (WrappedException)eEval;
                if (eWrapped.lineSource() != null) {
                    errorMessage = eWrapped.details() + " at [" + eWrapped.lineSource() + "]";
                }
                else {
                    errorMessage = eWrapped.details();
                }
                if (eWrapped.getWrappedException() != null) {
                    errorMessage = errorMessage + " Cause: " + eWrapped.getWrappedException().getMessage();
                }
            }
            else {
                errorMessage = eEval.getMessage();
            }

            String providerName = serviceProvider != null ? serviceProvider.getName() : null;
            // With no provider and a processor named "Orders", this logs "Execution error in
            // service script [null Orders] : " followed by the error. The full text is logged and
            // passed as the first argument, while the bare errorMessage is passed separately.
            String loggerMessage = "Execution error in service script [" + providerName + " " + _name + "] : " + errorMessage;
            _logger.error(loggerMessage);

            // eEval is not passed on, so only its message survives in the thrown exception.
            throw new InvalidRequestException(loggerMessage, errorMessage, RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR);
        } finally {
            // Balances Context.enter on every path, including the rethrow above.
            Context.exit();
        }

        // Callers never receive null. When no result was produced, they get an InfoTable with no
        // fields and no rows.
        if (itResult == null) {
            itResult = new InfoTable();
        }

        return itResult;
    }
}
