package com.brilabex.common.processors;

import com.brilabex.common.utils.InfoTableUtilities;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provides reflection/introspection of classes to simplify processing of
 * services
 * <p>
 */
public class ReflectionProcessor {
	// /////////////////////////////////////////////////////////////////////////
	// Variables
	// /////////////////////////////////////////////////////////////////////////
	protected Class<?> _class = null;
	protected Class<?>[] _parameterTypes = null;
	protected String[] _parameterNames = new String[0];
	protected BaseTypes[] _baseTypes = new BaseTypes[0];
	protected Object[] _defaultValues = new Object[0];
	protected BaseTypes _resultType = BaseTypes.NOTHING;
	protected String _resultName = "";
	protected Method _method = null;

	// /////////////////////////////////////////////////////////////////////////
	// Methods
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Creates a new ReflectionProcessor for the given service and binds it
	 * to the matching method of the class
	 * 
	 * @param clazz
	 *            The class of the service provider
	 * @param serviceDef
	 *            A ServiceDefinition object
	 * @throws Exception
	 */
	public ReflectionProcessor(Class clazz, ServiceDefinition serviceDef) throws Exception {
		_class = clazz;

		// Find the method associated with this class
		Method[] methods = _class.getMethods();
		// Binds to the first public method, inherited ones included, whose name equals the service
		// name. Overloads are not told apart, and reflection gives no fixed order, so no
		// particular overload is guaranteed to be chosen.
		for (Method m : methods) {
			if (m.getName().equals(serviceDef.getName())) {
				_method = m;
				break;
			}
		}
		if (_method != null) {
			// Make the service accessible
			_method.setAccessible(true);

			// Extract the parameter types
			_parameterTypes = _method.getParameterTypes();
			_parameterNames = new String[_parameterTypes.length];
			_baseTypes = new BaseTypes[_parameterTypes.length];
			_defaultValues = new Object[_parameterTypes.length];

			// Extract the return types
			FieldDefinition resultType = serviceDef.getResultType();
			if (resultType != null) {
				_resultType = resultType.getBaseType();
				_resultName = resultType.getName();
			} else {
				_resultType = BaseTypes.NOTHING;
				// With no declared result type, results are never wrapped, so this name is not
				// used in building a result.
				_resultName = "???";
			}

			// Extract the matching parameters
			Annotation[][] annotations = _method.getParameterAnnotations();

			// The index follows the method's parameter position and advances once per parameter,
			// annotated or not. Parameters without BrilabexServiceParameter keep a null name,
			// base type and default.
			int index = 0;
			for (Annotation[] paramAnnotations : annotations) {
				for (Annotation ann : paramAnnotations) {
					if (ann instanceof BrilabexServiceParameter) {
						BrilabexServiceParameter brilaBexParameter = (BrilabexServiceParameter) ann;

						_parameterNames[index] = brilaBexParameter.name();
						// baseType must be the exact name of a BaseTypes constant, or valueOf
						// throws IllegalArgumentException.
						_baseTypes[index] = BaseTypes.valueOf(brilaBexParameter.baseType());

						// If there is a default value then capture it as well
						FieldDefinition fd = serviceDef.getParameters().getFieldDefinition(_parameterNames[index]);
						if (fd != null) {
							if (fd.getDefaultValue() != null) {
								// Stores a clone of the definition's default rather than the
								// definition's own instance.
								_defaultValues[index] = fd.getDefaultValue().clone();
							} else {
								_defaultValues[index] = null;
							}
						} else {
							_defaultValues[index] = null;
						}
					}
				}
				++index;
			}
		}

		// Checked outside the binding block, so a service with no matching method always fails
		// construction, naming both the service and the class.
		if (_method == null) {
			throw new Exception("Unable to bind service [" + serviceDef.getName() + "] to method on class [" + clazz.getName() + "]");
		}
	}

	/**
	 * Processes a service request
	 * 
	 * @param serviceProvider
	 *            The service provider
	 * @param params
	 *            A ValueCollection containing the parameters
	 * @return An InfoTable with the results
	 * @throws Exception
	 */
	public InfoTable processService(Object serviceProvider, ValueCollection params) throws Exception {
		// When params is null, no conversion runs and every argument stays null.
		Object[] arglist = new Object[_parameterTypes.length];

		// Convert all of the parameters to match the parameter list
		if (params != null) {
			for (int i = 0; i < _parameterNames.length; ++i) {
				Object oValue = params.getValue(_parameterNames[i]);
				if (oValue != null) {
					// Supplied values are converted to the parameter's declared base type before
					// the cast. Defaults are cast as stored, with no conversion.
					arglist[i] = _parameterTypes[i].cast(BaseTypes.ConvertToPrimitive(oValue, _baseTypes[i]).getValue());
				} else {
					oValue = _defaultValues[i];
					if (oValue != null) {
						arglist[i] = _parameterTypes[i].cast(oValue);
					} else {
						arglist[i] = _parameterTypes[i].cast(null);
					}
				}
			}
		}

		Object retobj = null;
		try {
			// Invoke the service. The class passed in will be the implementing
			// service class
			retobj = _method.invoke(serviceProvider, arglist);
		}  catch(InvocationTargetException eInvoke) {
			// Unwraps the reflection wrapper so callers see the service's own exception. A cause
			// that is not an Exception, such as an Error, is replaced by a plain Exception that
			// keeps only its message.
			Throwable cause = eInvoke.getCause();
			if (cause instanceof Exception)
				throw (Exception)cause;
			throw new Exception(cause.getMessage());
		} catch (Exception eException) {
			// Just rethrow the current exception
			throw eException;
		}

		// A null result, or a result with no declared result type, gives an empty InfoTable, never
		// null.
		if (retobj == null) {
			return new InfoTable();
		}

		// If the result is already an instance of InfoTable then just return it
		if (retobj instanceof InfoTable) {
			return (InfoTable) retobj;
		}
		// Create an info table that matches what is expected by the TWPlatform
		else if (_resultType != BaseTypes.NOTHING) {
			// All other types are returned in a InfoTable containing 1 row with
			// the result field name of the appropriate brilabex type
			IPrimitiveType returnObject = BaseTypes.ConvertToPrimitive(retobj, _resultType);
			// Any other result becomes a one-row table whose single field is named after the
			// declared result.
			return InfoTableUtilities.createInfoTableFromPrimitive(_resultName, returnObject);
		} else {
			return new InfoTable();
		}
	}

}
