/*
 * Names a bound query parameter and its base type, defaulting to STRING.
 */
package com.brilabex.things.database;

import com.brilabex.types.BaseTypes;

public class QueryParam{
        
    public String name;
    public BaseTypes basetype;
    
    public QueryParam(){
        basetype = BaseTypes.STRING;
    }
}
