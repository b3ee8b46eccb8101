/*
 * Holds named aspect values as primitives and reads them back through typed getters, which fall
 * back to a default when an aspect is missing or holds another kind of primitive. Collections are
 * built from JSON, from semicolon-separated "name:value" text or from an array of such entries.
 * Each value's type comes from the Aspects lookup, or, in fromJSON and fromArray, from the
 * supplied base type for type-specific aspects. matches tests another collection against this one
 * entry by entry and supports a "!" prefix for negation, while toString, toJSON and
 * writeToGenerator write the entries out.
 */
package com.brilabex.types.collections;

import com.fasterxml.jackson.core.JsonGenerator;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.constants.Aspects;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Iterator;

import org.json.JSONObject;

public class AspectCollection extends ValueCollection {

    /**
     * Prefix on a comparison value in matches that turns its equality test into an inequality
     * test.
     */
    public static final String NOT_OPERATOR = "!";
    
    public IPrimitiveType getAspect(String aspectName){
        return this.getPrimitive(aspectName);
    }
    
    /**
     * Returns the raw primitive stored under defaultValue, or null, with no check on its kind,
     * unlike the typed getters.
     */
    public IPrimitiveType getDefaultValueAspect(){
        if(this.containsKey("defaultValue")){
            return this.get("defaultValue");
        }else{
            return null;
        }
    }
    
    /**
     * A missing aspect, or one stored as a non-boolean primitive, reads as false.
     */
    public Boolean getBooleanAspect(String aspectName){
        return getBooleanAspect(aspectName, Boolean.FALSE);
    }
    
    public Boolean getBooleanAspect(String aspectName, Boolean defaultValue){
        IPrimitiveType value = getAspect(aspectName);
        if(value != null){
            if(value instanceof BooleanPrimitive){
                return (Boolean)value.getValue();
            }else{
                return defaultValue;
            }
        }else{
            return defaultValue;
        }
    }
    public Integer getIntegerAspect(String aspectName){
        return getIntegerAspect(aspectName, null);
    }
    
    /**
     * Converts through Number.intValue, so a stored Double of 2.9 reads as 2; a missing or
     * non-numeric aspect gives the default.
     */
    public Integer getIntegerAspect(String aspectName, Integer defaultValue){
        IPrimitiveType value = getAspect(aspectName);
        if(value != null){
            if(value instanceof NumberPrimitive){
                return (Integer)(((Number)value.getValue()).intValue());
            }else{
                return defaultValue;
            }
        }else{
            return defaultValue;
        }
    }

    public InfoTable getInfoTableAspect(String aspectName) {
        return getInfoTableAspect(aspectName, null);
    }
    
    public InfoTable getInfoTableAspect(String aspectName, InfoTable defaultValue){
        IPrimitiveType value = getAspect(aspectName);
        if(value != null){
            if(value instanceof InfoTablePrimitive){
                return (InfoTable)value.getValue();
            }else{
                return defaultValue;
            }
        }else{
            return defaultValue;
        }
    }    
    
    public Double getDoubleAspect(String aspectName){
        return getDoubleAspect(aspectName, null);
    }
    
    /**
     * Casts the stored number straight to Double, so it expects the number primitive to hold a
     * Double; a missing or non-numeric aspect gives the default.
     */
    public Double getDoubleAspect(String aspectName, Double defaultValue){
        IPrimitiveType value = getAspect(aspectName);
        if(value != null){
            if(value instanceof NumberPrimitive){
                return (Double)(value.getValue());
            }else{
                return defaultValue;
            }
        }else{
            return defaultValue;
        }
    }
    
    public boolean hasAspect(String aspectName){
        return this.containsKey(aspectName);
    }

    public String getStringAspect(String aspectName){
        return getStringAspect(aspectName, null);
    }
    
    public String getStringAspect(String aspectName, String defaultValue){
        IPrimitiveType value = getAspect(aspectName);
        if(value != null){
            if(value instanceof StringPrimitive){
                return (String)value.getValue();
            }else{
                return defaultValue;
            }
        }else{
            return defaultValue;
        }        
    }

    /**
     * Each setter overwrites any value already stored under the name; the integer and double
     * setters both wrap the value in a NumberPrimitive.
     */
    public void setIntegerAspect(String aspectName, Integer value){
        this.put(aspectName, new NumberPrimitive(value));
    }
    
    public void setDoubleAspect(String aspectName, Double value){
        this.put(aspectName, new NumberPrimitive(value));
    }
    
    public void setStringAspect(String aspectName, String value){
        this.put(aspectName, new StringPrimitive(value));
    }
    
    public void setBooleanAspect(String aspectName, Boolean value){
        this.put(aspectName, new BooleanPrimitive(value));
    }
    
    /**
     * Keys that Aspects.isTypeSpecific reports are converted to the given base type, and every
     * other key to the type registered for its name; conversion errors reach the caller.
     */
    public static AspectCollection fromJSON(JSONObject jsonAspects, BaseTypes baseType) throws Exception{
    	AspectCollection aspects = new AspectCollection();
    	Iterator<String> iAspects = jsonAspects.keys();
    	while(iAspects.hasNext()){
    		String aspect = iAspects.next();
    		if(Aspects.isTypeSpecific(aspect)){
    			aspects.put(aspect, BaseTypes.ConvertToPrimitive(jsonAspects.get(aspect), baseType));
    		}else{
    			aspects.put(aspect, BaseTypes.ConvertToPrimitive(jsonAspects.get(aspect), Aspects.getAspectType(aspect)));
    		}
    	}
    	return aspects;
    }
    
    public static AspectCollection fromString(String serializedAspects) throws Exception{
        AspectCollection aspects = new AspectCollection();
        
        if(StringUtilities.isNonEmpty(serializedAspects)){
            // Entries split on semicolons and then at the first colon; a bare name is stored as
            // boolean true, so "flag;units:m" gives a true flag plus units converted to its
            // registered type. A failing entry is rethrown as a new exception whose message names
            // that entry.
            String[] sAspects = serializedAspects.split(";");
            for(String sAspect : sAspects){
                try{
                    String[] sParts = sAspect.trim().split(":", 2);
                    if(sParts.length > 0){
                        String aspectName = sParts[0].trim();
                        IPrimitiveType value = null;
                        if(sParts.length == 1){
                            value = new BooleanPrimitive(true);
                        }else{
                            value = BaseTypes.ConvertToPrimitive(sParts[1].trim(), Aspects.getAspectType(aspectName));
                        }    
                        aspects.put(aspectName, value);
                    }
                }catch(Exception eParse){
                    throw new Exception("Error parsing aspect : "+sAspect);
                }
            }
        }
        return aspects;
    }
    
    /**
     * Unlike fromString, a bare name gets the base type's default if it is type-specific and an
     * empty string otherwise, rather than true; values after a colon are typed as in fromJSON.
     */
    public static AspectCollection fromArray(String[] sAspects, BaseTypes baseType) throws Exception{
        AspectCollection aspects = new AspectCollection();
        
        for (String sAspect : sAspects) {
            try {
                String[] sParts = sAspect.trim().split(":", 2);
                if (sParts.length > 0) {
                    String aspectName = sParts[0].trim();
                    IPrimitiveType value = null;
                    if (sParts.length == 1) {
                        if (Aspects.isTypeSpecific(aspectName))
                            value = BaseTypes.GetDefault(baseType);
                        else
                            value = new StringPrimitive("");
                    } else {
                        if (Aspects.isTypeSpecific(aspectName))
                            value = BaseTypes.ConvertToPrimitive(sParts[1].trim(), baseType);
                        else
                            value = BaseTypes.ConvertToPrimitive(sParts[1].trim(), Aspects.getAspectType(aspectName));
                    }
                    aspects.put(aspectName, value);
                }
            }
            catch (Exception eParse) {
                throw new Exception("Error parsing aspect : " + sAspect);
            }
        }
        
        return aspects;
    }
    
    /**
     * Writes an "aspects" field holding one member per entry, so the generator must sit inside an
     * open object; each primitive writes its own value.
     */
    public void writeToGenerator(JsonGenerator generator) throws Exception{
        generator.writeFieldName("aspects");
        generator.writeStartObject();
        for(String sAspectName : this.keySet()){
            generator.writeFieldName(sAspectName);
            this.getPrimitive(sAspectName).writeToGenerator(generator);
        }
        generator.writeEndObject();
    }
    
    /**
     * Each value goes through ValueCollection's JSON serialization for its key.
     */
    public JSONObject toJSON() throws Exception{
    	JSONObject jsonAspects = JSONUtilities.createJSON();
    	for(String sAspectName : this.keySet()){
    	    jsonAspects.put(sAspectName, getJSONSerializedValue(sAspectName));
    	}
    	return jsonAspects;
    }
    
    /**
     * Joins name:value pairs with semicolons, e.g. "units:m;flag:true", the same layout fromString
     * parses.
     */
    public String toString(){
        StringBuilder sbAspects = new StringBuilder();
        boolean bFirst = true;
        for(String aspectName : this.keySet()){
            if(!bFirst){
                sbAspects.append(";");
            }else{
                bFirst = false;
            }
            sbAspects.append(aspectName);
            sbAspects.append(":");
            sbAspects.append(this.get(aspectName).getStringValue());
        }
        return sbAspects.toString();
    }
    
    /**
     * Picks the getter from the type registered for the name in Aspects.ALL_ASPECTS; unregistered
     * names and defaultValue use alternativeType instead. BOOLEAN, NUMBER and INTEGER map to the
     * matching getter, and every other type goes to getStringAspect, which gives null unless a
     * StringPrimitive is stored.
     */
    public java.lang.Object getValue(String aspectName, BaseTypes alternativeType)
    {
    	BaseTypes baseType = Aspects.ALL_ASPECTS.get(aspectName);
    	if(baseType ==null || aspectName.equals("defaultValue"))
    		baseType = alternativeType;
    	switch(baseType)
    	{
    	case BOOLEAN:
    		return getBooleanAspect(aspectName);
    		
    	case NUMBER:
    		return getDoubleAspect(aspectName);

    	case INTEGER:
    		return getIntegerAspect(aspectName);
    	default:
    		return getStringAspect(aspectName);
    	}
    }
    
    /**
     * Builds a new collection holding a clone of each primitive instead of sharing the same
     * primitive objects.
     */
    public AspectCollection clone(){
    	AspectCollection aspects = new AspectCollection();
		for(String col : this.keySet()){
			aspects.put(col, this.get(col).clone());    			
		}
		return aspects;
    }
    
    /**
     * Every entry of aspectsToCompare must be satisfied here, and a null or empty argument always
     * matches. A value starting with "!" is stripped of the prefix and passes when the rest
     * differs from this collection's value, e.g. "!5" passes unless this aspect compares equal to
     * 5. An exception during any comparison leaves that entry unmatched, negated or not, which
     * fails the whole test.
     */
    public boolean matches(AspectCollection aspectsToCompare) {
    	if(aspectsToCompare == null) return true;
    	
    	if(aspectsToCompare.size() == 0) return true;
    	
    	for(String aspectName : aspectsToCompare.keySet()){
    		boolean bFoundMatch = false;

    		IPrimitiveType comparisonValue = aspectsToCompare.get(aspectName);
    	
    		if(comparisonValue.getStringValue().startsWith(NOT_OPERATOR))
    		{
    			// The stripped remainder becomes a StringPrimitive whatever its original kind, so
    			// its string base type is what getValue receives as the alternative type.
    			comparisonValue = new StringPrimitive(comparisonValue.getStringValue().substring(NOT_OPERATOR.length()));
      			try {
        			bFoundMatch = !(comparisonValue.compareTo(getValue(aspectName,comparisonValue.getBaseType())) == 0);
        		} catch (Exception eCompare) {

        		}
    			
    		}
    		else{
	    		try {
	    			bFoundMatch = (comparisonValue.compareTo(getValue(aspectName,comparisonValue.getBaseType())) == 0);
	    		} catch (Exception eCompare) {
	
	    		}
    		}
    		if(bFoundMatch == false) return false;
    	}
    	
    	return true;
    }
}
