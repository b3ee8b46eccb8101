/*
 * Describes a named index over an ordered set of fields. It scores how fully a value collection
 * covers the index and builds the index's lookup key from those field values.
 */
package com.brilabex.datatables;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.StringJoiner;

public class DataTableIndexDefinition	{
	private String _name;
	private FieldDefinitionCollection _fields = new FieldDefinitionCollection();

	/**
	 * Counts the index fields present in values, but returns the count only when all of them are
	 * present and 0 otherwise. For example, a three-field index gives 3 for a full match and 0
	 * when one field is missing; an index with no fields gives 0.
	 */
	public int getMatchWeight(ValueCollection values)	{
		int weight = 0;
		for(FieldDefinition fieldDefinition: getFields().values())	{
			if(values.containsKey(fieldDefinition.getName()))	weight++;
		}
		if(weight!=getFields().size())  weight = 0;
		return(weight);
	}

	/**
	 * Every index field is part of the key, whether or not it is a primary key, joined in order
	 * with "|", as DataTableEntry.generateKey joins the primary key.
	 */
	public String generateKey(ValueCollection values) throws InvalidRequestException	{
		StringJoiner key = new StringJoiner("|");
		ArrayList<FieldDefinition> fields = getFields().getOrderedList();
		for(int i=0; i<fields.size(); i++)   {
			FieldDefinition field = fields.get(i);
			IPrimitiveType value = values.get(field.getName());
			// Any missing index field rejects the request, so no partial key is built.
			if(value==null) throw new InvalidRequestException("Key field ["+field.getName()+"] had no value", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
			key.add(value.getStringValue());
		}
		return(key.toString());
	}

	public String getName()     			{   return(_name);      }
	public void setName(String value)       {   _name = value;     }

	public FieldDefinitionCollection getFields()				{   return(_fields);        }
	public void setFields(FieldDefinitionCollection value)      {   _fields = value;        }
}
