/*
 * Turns values produced by Rhino scripts into plain Java values that BaseTypes conversions can
 * handle. Concatenated strings become String, wrapped Java objects are unwrapped, and script
 * objects and arrays become JSON. An adapter gives up its InfoTable, a date becomes epoch
 * milliseconds, and E4X XML becomes a DOM Document. Anything else, such as a Java String or
 * Number, passes through unchanged.
 */
package com.brilabex.dsl.engine;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.dsl.engine.adapters.BrilabexInfoTableAdapter;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.xmlimpl.XMLLibImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DSLConverter {

    /**
     * Only the first matching branch applies, and a null input is returned as is.
     */
    public static Object convert(Object result, Scriptable scope) throws Exception {
        if (result == null) {
            return result;
        }
        if (result instanceof ConsString) {
            result = result.toString();
        } else if (result instanceof NativeJavaObject) {
            result = Context.jsToJava(result, Object.class);
        } else if (result instanceof NativeObject) {
            result = JSONUtilities.NativeObjectToJSON((NativeObject) result, scope);
        } else if (result instanceof NativeArray) {
            result = JSONUtilities.NativeArrayToJSON((NativeArray) result, scope);
        } else if (result instanceof BrilabexInfoTableAdapter) {
            result = ((BrilabexInfoTableAdapter) result).getInfoTable();
        } else if (result.getClass().getName().endsWith("NativeDate")) {
            result = new Long(new Double(ScriptRuntime.toNumber(result)).longValue());
        } else if (result.getClass().getName().endsWith("XML")) {
            // Convert E4X XML to w3c.dom.Document
            Node node = XMLLibImpl.toDomNode(result);
            Document doc = XMLUtilities.createDocument();
            // importNode deep-copies the node into the new document, which DOM requires before
            // appendChild accepts a node created by another document.
            doc.appendChild(doc.importNode(node, true));
            result = doc;
        }
        return result;
    }

    /**
     * Converts every element in place, replacing each slot with its converted value. A null array
     * is left untouched.
     */
    public static void convertValues(Object[] values, Scriptable scope) throws Exception {
        if (values != null) {
            int nValues = values.length;
            for (int i = 0; i < nValues; i++) {
                values[i] = convert(values[i], scope);
            }
        }
    }
}
