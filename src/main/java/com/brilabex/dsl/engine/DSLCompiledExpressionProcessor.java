/*
 * Evaluates a standalone script against declared parameters and packs its value into a one-row
 * InfoTable typed by an optional result field definition. The constructor prepares the script
 * once. Each executeService call enters a Rhino context, builds a fresh per-call scope whose
 * prototype is the script's prepared scope, binds the parameters and runs the compiled script. It
 * then converts the outcome through DSLConverter and BaseTypes. Unlike DSLProcessor, it binds no
 * service provider or principal.
 */
package com.brilabex.dsl.engine;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

public class DSLCompiledExpressionProcessor {
    public static final String ME = "me";
    public static final String PARAMETERS = "parameters";
    public static final String PRINCIPAL = "principal";
    public static final String LOGGER = "logger";
    public static final String RESULT_VARIABLE_NAME = "result";

    protected DSLScript _dslScript;
    protected FieldDefinition _resultType;
    protected FieldDefinitionCollection _parameters;

    /**
     * parameters and resultType are kept by reference. resultType may be null, in which case
     * executeService always returns an empty InfoTable.
     */
    public DSLCompiledExpressionProcessor(String scriptContent, FieldDefinitionCollection parameters, FieldDefinition resultType) {
        _parameters = parameters;
        _resultType = resultType;
        _dslScript = new DSLScript("DSLCompiledExpressionProcessor");
        _dslScript.setScriptContent(scriptContent);
        _dslScript.setOptimizationLevel(0);
        _dslScript.prepareProcessor();
    }

    public FieldDefinition getResultDefinition() {
        return _resultType;
    }

    public FieldDefinitionCollection getParameterDefinitions() {
        return _parameters;
    }

    public InfoTable executeService(ValueCollection params) throws Exception {
        InfoTable itResult = null;
        try {
            Context _context = Context.enter();
            _context.setWrapFactory(_dslScript.getWrapFactory());
            _context.setOptimizationLevel(DSLScript.OPTIMIZATION_LEVEL);

            // Each call gets its own scope object, so top-level variables the script defines land
            // on it and do not leak into later calls. Names not found there fall back through the
            // prototype to the shared prepared scope, and a null parent makes this object the
            // top-level scope.
            Scriptable _scope = _context.newObject(_dslScript.getPreparedScope());
            _scope.setPrototype(_dslScript.getPreparedScope());
            _scope.setParentScope(null);

            // When params is null, no parameter name is bound at all, not even to undefined.
            // Otherwise each declared parameter takes the supplied value, else its default, else
            // undefined. For example, a parameter "count" absent from params with a default of 10
            // is bound to 10.
            for(FieldDefinition inputParameter : getParameterDefinitions().values()) {
                if(params != null) {
                    Object value = params.getValue(inputParameter.getName());
                    if(value != null) {
                        _scope.put(inputParameter.getName(), _scope, Context.javaToJS(value, _scope));
                    }
                    else {
                        IPrimitiveType defaultValue = inputParameter.getDefaultValue();
                        if(defaultValue != null) {
                                _scope.put(inputParameter.getName(), _scope, Context.javaToJS(defaultValue.getValue(), _scope));
                        }
                        else {
                            _scope.put(inputParameter.getName(), _scope, Context.getUndefinedValue());
                        }
                    }
                }
            }

            Object result = null;

            result = _dslScript.getCompiledScript().exec(_context, _scope);

            // A value read from the "result" variable replaces the script's completion value
            // whenever the lookup finds the variable with a non-null value.
            Object resultVar = _scope.get(RESULT_VARIABLE_NAME, _scope);
            // For a script "var result; 42", the variable holds Undefined, which is neither null
            // nor NOT_FOUND, so it replaces 42 and no row is produced below. A JavaScript null in
            // result arrives as Java null, so the completion value is kept.
            if(resultVar != null && resultVar != Scriptable.NOT_FOUND) {
                result = resultVar;
            }

            FieldDefinition resultDefinition = getResultDefinition();

            // A row is produced only when there is a result definition whose base type is not
            // NOTHING and a value that is neither null nor undefined. Every other case falls
            // through to the empty InfoTable created at the end.
            if (resultDefinition != null && result != null && !(result instanceof Undefined) && resultDefinition.getBaseType() != BaseTypes.NOTHING) {
                result = DSLConverter.convert(result, _scope);

                itResult = new InfoTable();
                itResult.addField(resultDefinition);

                // The value reaches ConvertToPrimitive only after DSLConverter has turned script
                // objects into plain Java values. The single row is keyed by the result
                // definition's name, so a definition named "total" gives a row {total: value}.
                IPrimitiveType resultPrimitive = BaseTypes.ConvertToPrimitive(result, resultDefinition.getBaseType());
                ValueCollection results = new ValueCollection();
                results.put(resultDefinition.getName(), resultPrimitive);
                itResult.addRow(results);
            }
        } catch (WrappedException eWrapped) {
            StringBuilder sbErrorMessage = new StringBuilder();
            if (eWrapped.lineSource() != null) {
                sbErrorMessage.append(eWrapped.details() + " [" + eWrapped.lineSource() + "]");
            } else {
                sbErrorMessage.append(eWrapped.details());
            }
            if (eWrapped.getWrappedException() != null) {
                sbErrorMessage.append(" Cause: " + eWrapped.getWrappedException().getMessage());
            }
            throw new Exception(sbErrorMessage.toString());
        } catch (Exception eEval) {
            throw new Exception("Script evaluation error : " + eEval.getMessage());
        } finally {
            // Each Context.enter must be balanced by exit on the same thread, so this runs on
            // success and on both error paths.
            Context.exit();
        }

        // Callers never receive null: a missing result yields an InfoTable with no fields and no
        // rows.
        if(itResult == null) {
            itResult = new InfoTable();
        }

        return itResult;
    }
}
