/*
 * Holds a change type and a numeric threshold for one property subscription, turning the type text
 * into a DataChangeType when constructed.
 */
package com.brilabex.communications.client.things.properties;

import com.brilabex.types.constants.DataChangeType;

public class PropertySubscription {
	public DataChangeType _type;
	public Double _threshold;
	
	public PropertySubscription(Double threshold, String type) {
		_threshold = threshold;
		
		try {
			_type = DataChangeType.valueOf(type);
		}
		catch(Exception eConvert) {
			_type = DataChangeType.ALWAYS;
		}
	}
	
	public DataChangeType getDataChangeType() {
		return _type;
	}
	
	public Double getDataChangeThreshold() {
		return _threshold;
	}
}
