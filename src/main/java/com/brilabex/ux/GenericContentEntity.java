package com.brilabex.ux;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.entities.ServiceProviderEntity;

import org.json.JSONObject;

public abstract class GenericContentEntity extends ServiceProviderEntity {

    /**
     * Starts as an empty JSON object; the setter swaps in whatever reference it is given.
     */
    protected JSONObject _content = JSONUtilities.createJSON();

    public JSONObject getJSONContent() {
        return _content;
    }
    
    public void setJSONContent(JSONObject content) {
        _content = content;
    }
}
