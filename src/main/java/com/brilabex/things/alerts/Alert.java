/*
 * Holds the runtime state of one alert: the active and acknowledged flags, their timestamps, who
 * acknowledged it, and a message. Priority, enabled and attributes are read from and written to
 * its AlertDefinition. The range checks for Double, Integer and Long values decide whether a value
 * lies inside or outside configured bounds, and companion message builders write matching text
 * into the message field. toBasicValueCollection and toValueCollection flatten the state into a
 * ValueCollection, and the latter adds enabled, active and an active duration. setAlertDefinition
 * must be called before any method that delegates to the definition or serialises the alert.
 */
package com.brilabex.things.alerts;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Location;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class Alert {

	public static final String ALERT = "Alert";
	
	/**
	 * Set only through setAlertDefinition, because no constructor assigns it. Every delegating
	 * getter and setter, and both serialisers, dereference it, so it must be assigned first.
	 */
	private AlertDefinition _alertDefinition;
	/**
	 * A new alert starts acknowledged and inactive; resetAcknowledgeState clears the flag and
	 * acknowledge sets it again.
	 */
	private Boolean _acknowledged = true;
	private Boolean _active = false;

	/**
	 * Null until setTimeActive is called. While null, the timestamp entry is left out of
	 * toBasicValueCollection and the duration in toValueCollection stays at zero.
	 */
	private DateTime _lastTimeActive = null;
	private DateTime _lastTimeAcknowledged = null;
	
	/**
	 * Starts as an empty string rather than null, so toBasicValueCollection has a string to put
	 * under ackBy unless a caller later sets null.
	 */
	private String _acknowledgedBy = "";
	private String _message = "";
	
	/**
	 * Returns a new empty list on each call.
	 */
	public ArrayList<AlertTypes.AlertType> getAlertTypes() {
		return new ArrayList<AlertTypes.AlertType>();
	}
	
	public void setPriority(Integer value) { _alertDefinition.setPriority(value); }
	public Integer getPriority() { return _alertDefinition.getPriority(); }

	public Boolean isEnabled() { return _alertDefinition.isEnabled(); }
	public void setEnabled(Boolean value) { _alertDefinition.setEnabled(value); } 

	public Boolean isActive() { return _active; }
	public void setActive(Boolean value) { _active = value; };

	public void setAcknowledged(Boolean value) { _acknowledged = value; } 
	public Boolean isAcknowledged() { return _acknowledged; }

	/**
	 * Clears the flag, the user and the time together so they stay consistent; with the time null,
	 * the ackTimestamp entry disappears from the value collection.
	 */
	public void resetAcknowledgeState() {
		setAcknowledged(false);
		setAcknowledgedBy("");
		setAcknowledgeTime(null);
	}
	
	/**
	 * Stamps the acknowledgement with the current clock time, overwriting any earlier acknowledger
	 * and time.
	 */
	public void acknowledge(String ackBy) {
		setAcknowledged(true);
		setAcknowledgedBy(ackBy);
		setAcknowledgeTime(DateTime.now());
	}
	
	public String getAcknowledgedBy() { return _acknowledgedBy; }
	public void setAcknowledgedBy(String value) { _acknowledgedBy = value; }
	
	public DateTime getTimeActive() { return _lastTimeActive; }
	public void setTimeActive(DateTime value) { _lastTimeActive = value; }
	
	public String getMessage() { return _message; }
	public void setMessage( String value ) { _message = value; }

	public void setAcknowledgeTime(DateTime value) { _lastTimeAcknowledged = value; }
	public DateTime getAcknowledgeTime() { return _lastTimeAcknowledged; }
	
	/**
	 * Reports NOTHING, which the instance getDefaultConfiguration passes on when it builds the
	 * data shape name.
	 */
	public BaseTypes getBaseType() { return BaseTypes.NOTHING; }
	
	public AlertDefinition getAlertDefinition() { return _alertDefinition; }
	public void setAlertDefinition(AlertDefinition value) { _alertDefinition = value; }
	/**
	 * Returns false for every pair of values in this class.
	 */
	public boolean evaluateAlarm(VTQ newValue, VTQ previousValue) {
		return false;
	}

	/**
	 * These three delegate straight to the definition, so a change made through setAttribute is
	 * seen by every Alert holding the same definition object.
	 */
	public Boolean hasAttribute(String parameterName) { return getAlertDefinition().hasAttribute(parameterName); }
	public IPrimitiveType getAttribute(String parameterName) { return getAlertDefinition().getAttribute(parameterName); }
	public void setAttribute(String parameterName, IPrimitiveType value) { getAlertDefinition().setAttribute(parameterName, value); }

	/**
	 * Joins the base type's alert type name, the category enum constant's name and the literal
	 * suffix Alert to form the data shape name.
	 */
	public static String getDataShapeName(BaseTypes baseType, AlertTypes.AlertType type) {
		return BaseTypes.GetAlertTypeName(baseType) + type.getAlertCategory().name() + "Alert";
	}
	
	/**
	 * Any exception while building the table from the data shape is swallowed, and an empty
	 * InfoTable is returned instead.
	 */
	public static InfoTable getDefaultConfiguration(BaseTypes baseType, AlertTypes.AlertType type) {
		try {
			return InfoTableInstanceFactory.createInfoTableFromDataShape(getDataShapeName(baseType, type));
		} catch (Exception ex) {
			return new InfoTable();
		}
	}

	public InfoTable getDefaultConfiguration(AlertTypes.AlertType type) {
		return getDefaultConfiguration(this.getBaseType(), type);
	}

	/**
	 * Each typed getter casts the stored value directly, so a value of another type raises
	 * ClassCastException. Numbers must be held as Double and integers as Integer.
	 */
	public Boolean getBooleanAttribute(String attributeName) { return (Boolean)getAttribute(attributeName).getValue(); }
	public String getStringAttribute(String attributeName) { return (String)getAttribute(attributeName).getValue(); }
	public DateTime getDateTimeAttribute(String attributeName) { return (DateTime)getAttribute(attributeName).getValue(); }
	public Location getLocationAttribute(String attributeName) { return (Location)getAttribute(attributeName).getValue(); }
	public Double getNumberAttribute(String attributeName) { return (Double)getAttribute(attributeName).getValue(); }
	public Integer getIntegerAttribute(String attributeName) { return (Integer)getAttribute(attributeName).getValue(); }

	/**
	 * Works out the raw state as whether the value lies within the bounds that are set; when a
	 * target is given, the value is current minus target. It returns that state as is when
	 * inclusive is true and inverted when false. Example: current 15, target 10, min 0 inclusive
	 * and max 5 inclusive give 5, which is within, so the result is true; with inclusive false it
	 * is false. With no bounds the raw state stays false, so only a non-inclusive check returns
	 * true.
	 */
	public Boolean doRangeComparison(Boolean inclusive, Double currentValue, Double targetValue, Double minValue, Double maxValue, Boolean minInclusive, Boolean maxInclusive) {
		Boolean rawAlertState = false;
		
		// inclusive is always unboxed, and currentValue is unboxed whenever a target or a bound is
		// set, so a null there throws NullPointerException. Each inclusive flag is unboxed only when
		// its bound is set.
		Double valueToCompare = currentValue;
		if( targetValue != null ) {
			valueToCompare = currentValue - targetValue;
		}
		
		// When both bounds are set, the value must satisfy both edges; each edge's flag picks >=
		// or > for the lower edge and <= or < for the upper.
		if( minValue != null && maxValue != null ) {
			if( minInclusive ) {
				if( maxInclusive ) {
					rawAlertState = valueToCompare >= minValue && valueToCompare <= maxValue;
				} else {
					rawAlertState = valueToCompare >= minValue && valueToCompare < maxValue;
				}
			} else {
				if( maxInclusive ) {
					rawAlertState = valueToCompare > minValue && valueToCompare <= maxValue;
				} else {
					rawAlertState = valueToCompare > minValue && valueToCompare < maxValue;
				}
			}
		} else if( minValue != null ) {
			if( minInclusive ) {
				rawAlertState = valueToCompare >= minValue;
			} else {
				rawAlertState = valueToCompare > minValue;
			}
		} else if( maxValue != null ) {
			if( maxInclusive ) {
				rawAlertState = valueToCompare <= maxValue;
			} else {
				rawAlertState = valueToCompare < maxValue;
			}
		}
		
		if(  inclusive ) {
			return rawAlertState;
		} else {
			return !rawAlertState;
		}
	}
 	
	/**
	 * Builds text of the form min op value op max, where each operator depends on both the bound's
	 * own inclusive flag and the inclusive argument; a missing bound drops its half. Example: min
	 * 10 inclusive, max 20 exclusive, current 12, no target and inclusive true give "10.0 >= 12.0
	 * < 20.0"; with inclusive false the text is "10.0 < 12.0 >= 20.0".
	 */
	public void setNumberRangeMessage(Boolean inclusive, Double currentValue, Double targetValue, Double minValue, Double maxValue, Boolean minInclusive, Boolean maxInclusive)
	{
		// Shows the same offset value that doRangeComparison tests, so the message carries the
		// number that was compared.
		Double value = currentValue;
		if( targetValue != null ) {
			value = currentValue - targetValue;
		}
		StringBuilder sbMessage = new StringBuilder();

		if( minValue != null )
		{
			sbMessage.append(Double.toString(minValue));
			if( minInclusive ) {
				if( inclusive ) {
					sbMessage.append(" >= ");
				} else {
					sbMessage.append(" < ");
				}
			} else {
				if( inclusive ) {
					sbMessage.append(" > ");
				} else {
					sbMessage.append(" <= ");
				}
			}
		}
		sbMessage.append( Double.toString( value ) );
		if( maxValue != null )
		{
			if( maxInclusive ) {
				if( inclusive ) {
					sbMessage.append(" <= ");
				} else {
					sbMessage.append(" > ");
				}
			} else {
				if( inclusive ) {
					sbMessage.append(" < ");
				} else {
					sbMessage.append(" >= ");
				}
			}
			sbMessage.append(Double.toString(maxValue));
		}
		setMessage( sbMessage.toString() );
	}

	/**
	 * Same logic as the Double overload, on Integer values. The subtraction wraps on int overflow;
	 * for example, Integer.MIN_VALUE minus 1 becomes Integer.MAX_VALUE.
	 */
	public Boolean doRangeComparison(Boolean inclusive, Integer currentValue, Integer targetValue, Integer minValue, Integer maxValue, Boolean minInclusive, Boolean maxInclusive) {
		Boolean rawAlertState = false;
		
		Integer valueToCompare = currentValue;
		if( targetValue != null ) {
			valueToCompare = currentValue - targetValue;
		}
		
		if( minValue != null && maxValue != null ) {
			if( minInclusive ) {
				if( maxInclusive ) {
					rawAlertState = valueToCompare >= minValue && valueToCompare <= maxValue;
				} else {
					rawAlertState = valueToCompare >= minValue && valueToCompare < maxValue;
				}
			} else {
				if( maxInclusive ) {
					rawAlertState = valueToCompare > minValue && valueToCompare <= maxValue;
				} else {
					rawAlertState = valueToCompare > minValue && valueToCompare < maxValue;
				}
			}
		} else if( minValue != null ) {
			if( minInclusive ) {
				rawAlertState = valueToCompare >= minValue;
			} else {
				rawAlertState = valueToCompare > minValue;
			}
		} else if( maxValue != null ) {
			if( maxInclusive ) {
				rawAlertState = valueToCompare <= maxValue;
			} else {
				rawAlertState = valueToCompare < maxValue;
			}
		}
		
		if(  inclusive ) {
			return rawAlertState;
		} else {
			return !rawAlertState;
		}
	}
	
	/**
	 * Integer counterpart of setNumberRangeMessage, printing numbers without a decimal part, for
	 * example "10 >= 12 < 20".
	 */
	public void setIntegerRangeMessage(Boolean inclusive, Integer currentValue, Integer targetValue, Integer minValue, Integer maxValue, Boolean minInclusive, Boolean maxInclusive) {
		Integer value = currentValue;
		if( targetValue != null ) {
			value = currentValue - targetValue;
		}
		StringBuilder sbMessage = new StringBuilder();

		if( minValue != null ) {
			sbMessage.append(Integer.toString(minValue));
			if( minInclusive ) {
				if( inclusive ) {
					sbMessage.append(" >= ");
				} else {
					sbMessage.append(" < ");
				}
			} else {
				if( inclusive ) {
					sbMessage.append(" > ");
				} else {
					sbMessage.append(" <= ");
				}
			}
		}
		sbMessage.append( Integer.toString( value ) );
		if( maxValue != null ) {
			if( maxInclusive ) {
				if( inclusive ) {
					sbMessage.append(" <= ");
				} else {
					sbMessage.append(" > ");
				}
			} else {
				if( inclusive ) {
					sbMessage.append(" < ");
				} else {
					sbMessage.append(" >= ");
				}
			}
			sbMessage.append(Integer.toString(maxValue));
		}
		setMessage( sbMessage.toString() );
	}

	/**
	 * currentValue is unboxed into a primitive long on entry, so a null currentValue throws
	 * NullPointerException even when no target or bound is set.
	 */
	public Boolean doRangeComparison(Boolean inclusive, Long currentValue, Long targetValue, Long minValue, Long maxValue, Boolean minInclusive, Boolean maxInclusive) {
		Boolean rawAlertState = false;
		
		long valueToCompare = currentValue;
		if( targetValue != null ) {
			valueToCompare = currentValue - targetValue;
		}
		
		if( minValue != null && maxValue != null ) {
			if( minInclusive ) {
				if( maxInclusive ) {
					rawAlertState = valueToCompare >= minValue && valueToCompare <= maxValue;
				} else {
					rawAlertState = valueToCompare >= minValue && valueToCompare < maxValue;
				}
			} else {
				if( maxInclusive ) {
					rawAlertState = valueToCompare > minValue && valueToCompare <= maxValue;
				} else {
					rawAlertState = valueToCompare > minValue && valueToCompare < maxValue;
				}
			}
		} else if( minValue != null ) {
			if( minInclusive ) {
				rawAlertState = valueToCompare >= minValue;
			} else {
				rawAlertState = valueToCompare > minValue;
			}
		} else if( maxValue != null ) {
			if( maxInclusive ) {
				rawAlertState = valueToCompare <= maxValue;
			} else {
				rawAlertState = valueToCompare < maxValue;
			}
		}
		
		if(  inclusive ) {
			return rawAlertState;
		} else {
			return !rawAlertState;
		}
	}
	
	/**
	 * Formats each date through DateUtilities.formatDate and picks the operators exactly as the
	 * numeric message builders do.
	 */
	public void setDateTimeRangeMessage(Boolean inclusive, DateTime currentValue, DateTime targetValue, DateTime minValue, DateTime maxValue, Boolean minInclusive, Boolean maxInclusive) {
		DateTime value = currentValue;
		StringBuilder sbMessage = new StringBuilder();

		if( minValue != null ) {
			sbMessage.append(DateUtilities.formatDate(minValue));
			if( minInclusive ) {
				if( inclusive ) {
					sbMessage.append(" >= ");
				} else {
					sbMessage.append(" < ");
				}
			} else {
				if( inclusive ) {
					sbMessage.append(" > ");
				} else {
					sbMessage.append(" <= ");
				}
			}
		}
		sbMessage.append( DateUtilities.formatDate( value ) );
		if( maxValue != null ) {
			if( maxInclusive ) {
				if( inclusive ) {
					sbMessage.append(" <= ");
				} else {
					sbMessage.append(" > ");
				}
			} else {
				if( inclusive ) {
					sbMessage.append(" < ");
				} else {
					sbMessage.append(" >= ");
				}
			}
			sbMessage.append(DateUtilities.formatDate(maxValue));
		}
		setMessage( sbMessage.toString() );
	}
	
	/**
	 * Builds the fields shared by both serialised forms. timestamp and ackTimestamp are left out,
	 * rather than stored as null, when their times are unset.
	 */
	public ValueCollection toBasicValueCollection() {
		ValueCollection values = new ValueCollection();
		
		if( _lastTimeActive != null ) {
			values.put("timestamp", new DatetimePrimitive(_lastTimeActive) );
		}	
	
			// Type, name, description and priority all come from the definition, so this throws if
			// no definition has been set.
			values.put("alertType", new StringPrimitive(_alertDefinition.getAlertType().name()));
		values.put("name", new StringPrimitive(_alertDefinition.getName()));
		values.put("description", new StringPrimitive(_alertDefinition.getDescription()));
		values.put("priority", new IntegerPrimitive(_alertDefinition.getPriority()));
		
		values.put("message", new StringPrimitive(getMessage()));

		if( _lastTimeAcknowledged != null ) {
			values.put("ackTimestamp", new DatetimePrimitive(_lastTimeAcknowledged) );
		}
			
		values.put("ack", new BooleanPrimitive(_acknowledged));
		values.put("ackBy", new StringPrimitive(_acknowledgedBy));
		
		return values;
	}
	
	/**
	 * Adds enabled, active and duration to the basic fields, with the duration measured against
	 * the caller's relativeTo rather than the current clock.
	 */
	public ValueCollection toValueCollection(long relativeTo) {
		ValueCollection values = toBasicValueCollection();
		
		values.put("enabled", new BooleanPrimitive(_alertDefinition.isEnabled()));
		values.put("active", new BooleanPrimitive(_active));
		
		double duration = 0;
		// The duration counts only while the alert is active and has a start time. For example,
		// relativeTo 5000 and active since 2000 give 3000, while an inactive alert reports 0.
		if( _lastTimeActive != null && _active ) {
			duration = relativeTo - _lastTimeActive.getMillis();
		}
		
		values.put("duration", new NumberPrimitive(duration));
		
		return values;
	}
	
}
