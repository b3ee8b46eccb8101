/*
 * Offers a service that checks script syntax by compiling the script without running it. The
 * outcome comes back as a one-row InfoTable with a status flag and a message rather than as a
 * thrown error, so a script that does not compile is reported as data.
 */
package com.brilabex.resources.admin;

import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.dsl.engine.DSLProcessor;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.Resource;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.mozilla.javascript.EvaluatorException;

public class ScriptServices extends Resource
{
	/**
	 * Names the data shape both in the result annotation and when the table is built, so the two
	 * stay in step; it must stay a compile-time constant to be usable inside the annotation.
	 */
	public static final String RESULT_TYPE = "GenericResult";
	
	
	@BrilabexServiceDefinition(
			name="CheckScript", 
			description="Validate script syntax", 
			category="Scripting")
	@BrilabexServiceResult(
			name="result",
			description="Result of compilation",
			baseType="INFOTABLE",
			aspects="dataShape:" + RESULT_TYPE)
	public InfoTable CheckScript(
			@BrilabexServiceParameter(
					name="script", 
					description="Script content", 
					baseType="STRING") String script) 
	throws Exception
	{
		// Built outside the try, so a failure to create the table propagates to the caller instead
		// of being turned into a status row.
		InfoTable infoTable = InfoTableInstanceFactory.createInfoTableFromDataShape(RESULT_TYPE);
		ValueCollection result = new ValueCollection();
		
		try
		{
			// If compilation succeeds, the row holds status true and an empty message.
			DSLProcessor.testCompilation(script);
			result.put("status", new BooleanPrimitive(true));
			result.put("message", new StringPrimitive(""));
		}
		catch(EvaluatorException eCompile)
		{
			result.put("status", new BooleanPrimitive(false));
			String errorMessage =	eCompile.details() + " at line " + (eCompile.lineNumber() + 1) + 
									" column " + eCompile.columnNumber() + " source: [" + 
									eCompile.lineSource() + "]";
			result.put("message", new StringPrimitive(errorMessage));
		}
		catch(Exception eError)
		{
			// Any other failure is also reported as status false; its message comes from
			// getMessage, which may be null.
			result.put("status", new BooleanPrimitive(false));
			result.put("message", new StringPrimitive(eError.getMessage()));
		}
		
		// Every path through the try adds exactly one row.
		infoTable.addRow(result);
		
		return infoTable;
	}	
	
	
	// intentionally does nothing
	public void restore()
	{
	}
}
