package com.brilabex.types.primitives;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.types.BaseTypes;

import java.util.Comparator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A typed value of one of the base types: T is the primitive class itself, V the Java value it holds.
 */
public interface IPrimitiveType<T, V> extends Comparable, Comparator<T> {
	public BaseTypes getBaseType();
	/**
	 * V is the only guarantee on the value's class, so callers such as filters check the runtime
	 * class before casting.
	 */
	public V getValue();
	public void setValue(V value);
	public String getStringValue();
	public Object getSerializedValue() throws Exception;
	public Object getJSONSerializedValue() throws Exception;
	public void writeToGenerator(JsonGenerator generator) throws Exception;
	public void writeToStream(EnhancedDataOutputStream dos) throws Exception;
	public Node convertToXML(Element parent) throws Exception;
	/**
	 * Returns the raw interface type, so callers cast to reach the concrete primitive.
	 */
	public IPrimitiveType clone();
}
