/*
 * Exposes a named log as a service entity whose level admins can read and change, and which can
 * write new entries and query stored ones. initializeEntity maps the entity name to a LogType.
 * That type selects the live logback logger that applyLogLevel and SetSubLoggerLevel adjust, and
 * the store that LogProcessor reads in queryEntries. The level is kept as a name in _logLevel:
 * setLogLevel checks each value that SetLogLevel or the XML and JSON loaders pass in, and
 * SetLogLevel also saves it on the entity's node. Log writes go through the LogUtilities helpers
 * with one shared class logger, tagged with the instance name.
 */
package com.brilabex.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.ServiceProviderEntity;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceMapping;
import com.brilabex.metadata.annotations.BrilabexServiceMappings;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.filters.SetFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.Timespan;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Objects;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registers a LogLevels listing backed by GetLogLevels, with no query or delete service.
 */
@BrilabexServiceMappings(
		mappings = {
				@BrilabexServiceMapping(name="LogLevels", description="Log levels", queryService="", deleteService="", listService="GetLogLevels")
		}
)
public class Log extends ServiceProviderEntity {
	// One static logger shared by every Log instance; output from different instances is told
	// apart by the instance name passed to the logInstance helpers.
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(Log.class);

	// Set from the entity name in initializeEntity and left null when the name is empty; every
	// logger lookup and the LogProcessor in queryEntries are keyed by it.
	protected LogType _logType = null;
	protected Level _defaultLogLevel = Level.INFO;
	// Held as a level name rather than a Level, so it can be saved on the node and written to XML
	// and JSON as is; starts at INFO.
	protected String _logLevel = Level.INFO.levelStr;

	@Override
	public void initializeEntity() throws Exception {
		super.initializeEntity();

	    String logName = this.getName();

	    if (StringUtilities.isNonEmpty(logName))
	    {
	        // The LogType follows the entity name, so the name decides which logger and which
	        // entry store this instance works on.
	        this._logType = LogType.toLogType(logName);

	        // Default the config log level to INFO
	        if (logName.equalsIgnoreCase(LogType.ConfigurationLog.name()))
	        {
	            // Overwrites any level already set on this instance, for example one read by
	            // fromXML or fromJSON, so the configuration log comes out of initialization at
	            // INFO.
	            this._logLevel = Level.INFO.levelStr;
	        }

	        // Reached only when a name exists, and reports the level after the configuration-log
	        // override.
	        LogUtilities.logInstanceDebug(this.getName(), _logger, "initialized with LogLevel = {}", this._logLevel);
	    }
	}
	
	@BrilabexServiceDefinition(name = "GetLogLevels", description = "Get Log Levels", category = "Logging")
	@BrilabexServiceResult(name = "result", description = "Log levels", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
	public InfoTable GetLogLevels() throws Exception {        
        // Builds a fixed six-row EntityList table, from ALL through ERROR, in order from most to
        // least verbose; OFF is not offered.
        InfoTable entries = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(Level.ALL.levelStr));
        values.put("description", new StringPrimitive(Level.ALL.levelStr + " logging levels"));
        entries.addRow(values);
        
        values = new ValueCollection();
        values.put("name", new StringPrimitive(Level.TRACE.levelStr));
        values.put("description", new StringPrimitive(Level.TRACE.levelStr + " logging level"));
        entries.addRow(values);
        
        values = new ValueCollection();
        values.put("name", new StringPrimitive(Level.DEBUG.levelStr));
        values.put("description", new StringPrimitive(Level.DEBUG.levelStr + " logging level"));
        entries.addRow(values);

        values = new ValueCollection();
        values.put("name", new StringPrimitive(Level.INFO.levelStr));
        values.put("description", new StringPrimitive(Level.INFO.levelStr + " logging level"));
        entries.addRow(values);
        
        values = new ValueCollection();
        values.put("name", new StringPrimitive(Level.WARN.levelStr));
        values.put("description", new StringPrimitive(Level.WARN.levelStr + " logging level"));
        entries.addRow(values);
        
        values = new ValueCollection();
        values.put("name", new StringPrimitive(Level.ERROR.levelStr));
        values.put("description", new StringPrimitive(Level.ERROR.levelStr + " logging level"));
        entries.addRow(values);        

	    return entries;
	}
	
	@BrilabexServiceDefinition(name = "GetLogLevel", description = "Get Current Log Level", category = "Logging")
    @BrilabexServiceResult(name = "result", description = "Current Log Level Setting", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetLogLevel() throws Exception {
        // Returns one row built from the stored string as is; for example "WARN" gives name WARN
        // and description "WARN logging level".
        InfoTable entries = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");
        ValueCollection values = new ValueCollection();
        values.put("name", new StringPrimitive(_logLevel));
        values.put("description", new StringPrimitive(_logLevel + " logging level"));
        entries.addRow(values);
        return entries;
    }
	
    @BrilabexServiceDefinition(name="SetSubLoggerLevel", description="Set the Log Level for a sub logger within the application", category="Logging")
    public void SetSubLoggerLevel(@BrilabexServiceParameter(name="sublogger", description="Sublogger name", baseType="STRING") String sublogger, @BrilabexServiceParameter(name="level", description="New log level", baseType="STRING") String level) throws Exception
    {
        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        // Only administrative accounts may change levels, and the check runs before any logger
        // lookup, so a refused call changes nothing.
        if (securityContext.isAdministrativeAccount() == false) {
            throw new InvalidRequestException("Server Configuration Can Only Updated By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
        
        // The sub-logger is resolved within this entity's LogType; a null result is rejected below
        // rather than creating a logger.
        Logger effectiveLogger = LogUtilities.getInstance().getNamedLogger(this._logType, sublogger);
        if (effectiveLogger != null) {
            // Logback's Level.valueOf maps a name it does not know to DEBUG instead of throwing,
            // so this path takes any level string without the check that setLogLevel makes.
            Level effectiveLogLevel = Level.valueOf(level);
            // Changes only the in-memory logger; nothing about sub-logger levels is saved on the
            // entity.
            effectiveLogger.setLevel(effectiveLogLevel);
        } else {
            throw new InvalidRequestException("Invalid sublogger specified: " + sublogger, RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
    }
    
    @BrilabexServiceDefinition(name = "EnableStackTracing", description = "turns ON exception stack tracing for internal log statements that require it", category = "Logging")
    public void EnableStackTracing() throws Exception {
        enableStackTracing(true);
    }
    
    @BrilabexServiceDefinition(name = "DisableStackTracing", description = "turns OFF exception stack tracing for internal log statements that require it", category = "Logging")
    public void DisableStackTracing() throws Exception {
        enableStackTracing(false);
    }
    
    // Shared by EnableStackTracing and DisableStackTracing; it uses the same admin check as the
    // level setters, and the flag lives only in the LogUtilities settings, not on this entity.
    private void enableStackTracing(boolean enable) throws InvalidRequestException {

        SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
        if (securityContext.isAdministrativeAccount() == false) {
            throw new InvalidRequestException("Server Configuration Can Only Updated By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
        }
        LogUtilities.enableStackTracing(enable);  // updates the in memory log settings
    }
    
	@BrilabexServiceDefinition(name="SetLogLevel", description="Set the Log Level Setting", category="Logging")
	public void SetLogLevel(@BrilabexServiceParameter(name="level", description="New log write level", baseType="STRING") String level) throws Exception
	{
		SecurityContext securityContext = ThreadLocalContext.getSecurityContext();
		if (securityContext.isAdministrativeAccount() == false) {
			throw new InvalidRequestException("Server Configuration Can Only Updated By Administrators", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}

		// Order matters: setLogLevel checks the name first and throws before the node property or
		// the live logger is touched, so a bad name is never saved or applied.
		if (level != null)
		{
			this.setLogLevel(level);
			// Saves the accepted string on this entity's node under logLevel, the same key used by
			// the XML and JSON forms.
			NodeUtilities.setPropertyFromID(this.getID(), "logLevel", level);
			applyLogLevel();	// updates the in memory log settings
		}
		else
		{
			// A null level is refused outright instead of falling through to setLogLevel.
			throw new InvalidRequestException("Value cannot be null", RESTAPIConstants.StatusCode.STATUS_UNAUTHORIZED);
		}
	}

	@BrilabexServiceDefinition(name="Write", description="Write a new log entry", category="Logging")
	public void Write(@BrilabexServiceParameter(name="origin", description="Origin of the log event", baseType="STRING") String origin,
			          @BrilabexServiceParameter(name="level", description="Log level (DEBUG, INFO, WARN, ERROR)", baseType="STRING") String level,
					  @BrilabexServiceParameter(name="message", description="Message to log", baseType="STRING") String message) throws Exception
	{
        // DEFAULT TO ERROR LEVEL
		Level loggerLevel = Level.ERROR;

		try 
		{
			// With a null default, toLevel returns null for a null or unknown name, and
			// requireNonNull turns that into an exception that the catch reports as
			// NOT_ACCEPTABLE; "warn" passes because the match ignores case, while "warning" fails.
			loggerLevel = Objects.requireNonNull(Level.toLevel(level, null));
		}
		catch (Exception eParse)
		{
			throw new InvalidRequestException("Invalid Error Level : [" + level + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
		}

		//make sure we have an origin
		String instanceName = this.getName();
		// A null or empty origin falls back to this entity's name as the instance label.
		if (StringUtilities.isNonEmpty(origin) && origin.length() > 0) instanceName = origin;

		// Dispatches on logback's numeric level: ALL is Integer.MIN_VALUE and is written at DEBUG,
		// while OFF (Integer.MAX_VALUE) lands in default and writes nothing.
		switch (loggerLevel.toInt()) {
    		case Integer.MIN_VALUE: case Level.DEBUG_INT:
    			LogUtilities.logInstanceDebug(instanceName, _logger, message);
    			break;
    		case Level.TRACE_INT:
    			LogUtilities.logInstanceTrace(instanceName, _logger, message);
                break;
    		case Level.INFO_INT:
    			LogUtilities.logInstanceInfo(instanceName, _logger, message);
                break;
    		case Level.WARN_INT:
    			LogUtilities.logInstanceWarn(instanceName, _logger, message);
                break;
    		case Level.ERROR_INT:
    			LogUtilities.logInstanceError(instanceName, _logger, message);
                break;
    		// off is not written
    		default:
    			break;
		}
	}
	
	// Validates the level before storing it, so _logLevel only ever holds a string that
	// logback knows by name. This covers values loaded from XML or JSON as well.
	public void setLogLevel(String logLevel) throws Exception
	{
		try 
		{ 
			// Uses the same toLevel and requireNonNull check as Write: a null or unknown name is
			// logged and rethrown, and _logLevel keeps its old value.
			Objects.requireNonNull(Level.toLevel(logLevel, null));
		}
		catch (Exception ex)
		{
			String message = "Unable To Set Log Level on " + this.getName() + " : Invalid Log Level [" + logLevel + "]";
			_logger.error(message);
			throw new Exception(message);			
		}

		// Reached only after the name has been checked, so the stored string always resolves in
		// applyLogLevel.
		this._logLevel = logLevel;
	}
	
	public void applyLogLevel()
	{
	    // Uses the same lookup as SetSubLoggerLevel, but with an empty sub-logger name.
	    Logger logger = LogUtilities.getInstance().getNamedLogger(this._logType, "");
	    // Because setLogLevel already checked the string, valueOf resolves it exactly here; this
	    // changes the in-memory logger only, and saving it is left to SetLogLevel.
	    logger.setLevel(Level.valueOf(this.getLogLevel()));
	    LogUtilities.logInstanceDebug(this.getName(), _logger, "setLoggerLevel[ logger = {}, level = {} ]", this._logType.name(), this.getLogLevel());
	}
	
	public String getLogLevel()
	{
	    return this._logLevel;
	}
	
    public InfoTable queryEntries(Timespan timespan, IFilter filters, ISort sorters, double maxItems, boolean oldestFirst) throws Exception
    {
        // default time span if not specified is last 24 hours
        InfoTable logEntriesTable = LogProcessor.createEmptyInfoTable();
        // Default window is the 24 hours ending now; each bound of the timespan replaces its
        // default on its own, so a timespan with only a start reads from that start up to now.
        DateTime end = new DateTime();
        DateTime start = end.minusHours(24);
        if (timespan != null) {
        	if (timespan.getEffectiveStart() != null)
        	{
        		start = timespan.getEffectiveStart();
        	}
        	
        	if (timespan.getEffectiveEnd() != null)
        	{
        		end = timespan.getEffectiveEnd();
        	}
        }
        
        LogProcessor processor = new LogProcessor(this._logType);
        // maxItems and oldestFirst go to the processor, which picks the rows; the result replaces
        // the empty table made above.
        logEntriesTable = processor.queryLogEntries(start, end, filters, maxItems, oldestFirst);

        // sort the content by date
        if (sorters == null)
        {
            // With no sorters given, rows are sorted on timestamp with ascending set to false,
            // i.e. newest first.
            SortCollection defaultSorters = new SortCollection();
            defaultSorters.addSort(new GenericSorter("timestamp", false));
            sorters = defaultSorters;
        }

        // Sorting runs after the processor has chosen the rows, so it reorders them without
        // changing which rows come back.
        logEntriesTable.sortRows(sorters);

        return logEntriesTable;
    }
    
    
    public InfoTable getEntries(double maxItems, boolean oldestFirst) throws Exception 
    {
        // No timespan, filter or sorter: the last 24 hours, newest first.
        return queryEntries(null, null, null, maxItems, oldestFirst);
    }

    @BrilabexServiceDefinition(name="GetLogEntries", description="Retrieve a list of all log entries", category="Queries")
    @BrilabexServiceResult(name="result", description="Table entries", baseType="INFOTABLE", aspects={"dataShape:LogEntry"})
    public InfoTable GetLogEntries(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems,
    								@BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst) throws Exception
    {
    	// A missing maxItems becomes 500 and a missing oldestFirst becomes false, matching the
    	// declared parameter default.
    	if (maxItems == null) maxItems = new Double(500);
    	if (oldestFirst == null) oldestFirst = Boolean.FALSE;
        return getEntries(maxItems, oldestFirst);
    }

    @BrilabexServiceDefinition(name="QueryLogEntries", description="Retrieve a list of all log entries with optional filtering, sorting, date range, and keyword query", category="Queries")
    @BrilabexServiceResult(name="result", description="Table entries", baseType="INFOTABLE", aspects={"dataShape:LogEntry"})
    public InfoTable QueryLogEntries(@BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects={"defaultValue:500"}) Double maxItems,
							    		@BrilabexServiceParameter(name="startDate", description="Start time", baseType="DATETIME") DateTime startDate, 
							            @BrilabexServiceParameter(name="endDate", description="End time", baseType="DATETIME") DateTime endDate, 
							            @BrilabexServiceParameter(name="fromLogLevel", description="From log level", baseType="STRING") String fromLogLevel,
							            @BrilabexServiceParameter(name="toLogLevel", description="To log level", baseType="STRING") String toLogLevel,
							            @BrilabexServiceParameter(name="user", description="Log messages for a specific user", baseType="USERNAME") String user,
							            @BrilabexServiceParameter(name="thread", description="Log messages for a specific thread", baseType="STRING") String thread,
							            @BrilabexServiceParameter(name="origin", description="Specific class or log source", baseType="STRING") String origin,
							            @BrilabexServiceParameter(name="instance", description="Specific class or log source", baseType="STRING") String instance,
							            @BrilabexServiceParameter(name="searchExpression", description="Keywords to search content", baseType="STRING") String searchExpression, 
							            @BrilabexServiceParameter(name="sortFieldName", description="Sort field name", baseType="STRING") String sortFieldName, 
							            @BrilabexServiceParameter(name="ascendingSearch", description="Ascending search indicator (true = ascending, false = descending)", baseType="BOOLEAN") Boolean ascendingSearch,
							            @BrilabexServiceParameter(name = "oldestFirst", description = "Search/sort from oldest to newest", baseType = "BOOLEAN") Boolean oldestFirst) throws Exception
    {
    	// Same defaults as GetLogEntries; ascendingSearch defaults to false, i.e. descending.
    	if (maxItems == null) maxItems = new Double(500);
        if (ascendingSearch == null) ascendingSearch = false;
    	if (oldestFirst == null) oldestFirst = Boolean.FALSE;
        
        // setup the filters given the various parameters
        AndFilterCollection allFilters = new AndFilterCollection();
        // Each non-empty parameter adds one filter and all are ANDed together; with no parameters
        // the collection stays empty and only the time window limits the result.
        if (StringUtilities.isNonEmpty(user)) {
            ArrayList alItems = new ArrayList();
            alItems.add(user);
            // A one-item SetFilter keeps only rows whose field equals the given value.
            allFilters.addFilter(new SetFilter("user", alItems, true));
        }
        if (StringUtilities.isNonEmpty(thread)) {
            ArrayList alItems = new ArrayList();
            alItems.add(thread);
            allFilters.addFilter(new SetFilter("thread", alItems, true));
        }
        
        if (StringUtilities.isNonEmpty(instance)) {
            ArrayList alItems = new ArrayList();
            alItems.add(instance);
            allFilters.addFilter(new SetFilter("instance", alItems, true));
        }   
        if (StringUtilities.isNonEmpty(origin)) {
            ArrayList alItems = new ArrayList();
            alItems.add(origin);
            allFilters.addFilter(new SetFilter("origin", alItems, true));
        }
        if (StringUtilities.isNonEmpty(searchExpression)) {
            // Keyword search is a LIKE match on the entry content rather than an exact match.
            allFilters.addFilter(new LikeFilter("content", searchExpression, true, true, false));
        }
        // The level filter applies only when both bounds are given; a single bound is ignored.
        if (StringUtilities.isNonEmpty(fromLogLevel) && StringUtilities.isNonEmpty(toLogLevel)) {
            ArrayList alItems = new ArrayList();
            
            //*** need to determine which log levels are included in the range.
            int startLogLevel = Integer.MIN_VALUE;
            int endLogLevel = Integer.MIN_VALUE;
            try
            {
                // An unknown name makes toLevel return null, and reading levelInt then throws into
                // the catch, which logs a warning; if only toLogLevel fails, startLogLevel keeps
                // its parsed value and endLogLevel stays Integer.MIN_VALUE.
                startLogLevel = Level.toLevel(fromLogLevel, null).levelInt;
                endLogLevel = Level.toLevel(toLogLevel, null).levelInt;
            } catch (Exception eParse) {
                Object[] params = {fromLogLevel,toLogLevel,eParse.getMessage()};
                LogUtilities.logInstanceWarn(this.getName(), _logger, "Problem trying to parse Start and/or End LogLevel parameter (start = {}, end = {}): ", params);
            }

            // check for level that is in range as start and end are same
            if (startLogLevel == endLogLevel)
            {
                // Equal bounds give a single level, e.g. WARN to WARN yields [WARN]; both at
                // Integer.MIN_VALUE means both failed, and nothing is added.
                if (endLogLevel != Integer.MIN_VALUE && startLogLevel != Integer.MIN_VALUE)
                    alItems.add(Level.toLevel(startLogLevel).levelStr);
            } else 
            {
                // everything between start and end
                if (startLogLevel > endLogLevel)
                {
                    // Swapping makes the argument order irrelevant: ERROR to TRACE (40000, 5000)
                    // becomes 5000 to 40000.
                    int temp = endLogLevel;
                    endLogLevel = startLogLevel;
                    startLogLevel = temp;
                }

                
                // After the swap a failed bound sits at Integer.MIN_VALUE and is caught by this
                // test, so a single failed parse also leaves no level filter.
                if (endLogLevel != Integer.MIN_VALUE && startLogLevel != Integer.MIN_VALUE) {
                    alItems.add(Level.toLevel(startLogLevel).levelStr);
                    alItems.add(Level.toLevel(endLogLevel).levelStr);
                    // Adds the levels strictly between the bounds; for example TRACE to ERROR adds
                    // DEBUG, INFO and WARN, giving all five, while adjacent pairs such as DEBUG to
                    // INFO, or any pair involving ALL or OFF, keep only the two bounds.
                    switch (startLogLevel) {
                        case Level.TRACE_INT:
                            switch (endLogLevel) {
                                case Level.INFO_INT:
                                    alItems.add(Level.DEBUG.levelStr);
                                    break;
                                case Level.WARN_INT:
                                    alItems.add(Level.DEBUG.levelStr);
                                    alItems.add(Level.INFO.levelStr);
                                    break;
                                case Level.ERROR_INT:
                                    alItems.add(Level.DEBUG.levelStr);
                                    alItems.add(Level.INFO.levelStr);
                                    alItems.add(Level.WARN.levelStr);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case Level.DEBUG_INT:
                            switch (endLogLevel) {
                                case Level.WARN_INT:
                                    alItems.add(Level.INFO.levelStr);
                                    break;
                                case Level.ERROR_INT:
                                    alItems.add(Level.INFO.levelStr);
                                    alItems.add(Level.WARN.levelStr);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case Level.INFO_INT:
                            switch (endLogLevel) {
                                case Level.ERROR_INT:
                                    alItems.add(Level.WARN.levelStr);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // An empty list, after a failed parse, adds no level filter instead of one that
            // matches nothing.
            if (alItems.size() > 0) {
                allFilters.addFilter(new SetFilter("level", alItems, true));
            }
        }

        SortCollection sorts = null;
        // A custom sort is used only when sortFieldName is given; otherwise queryEntries sorts by
        // timestamp with newest first.
        if (StringUtilities.isNonEmpty(sortFieldName)) {
            sorts = new SortCollection();
            sorts.addSort(new GenericSorter(sortFieldName, ascendingSearch));
        }

        // Null dates are passed through, and queryEntries uses the 24-hour default for any
        // effective bound the timespan reports as null.
        Timespan timespan = new Timespan(startDate, endDate, "");
        
        return queryEntries(timespan, allFilters, sorts, maxItems, oldestFirst);
    }

    @Override
    public RelationshipTypes.BrilabexRelationshipTypes getEntityType() {
		// Marks this entity with the Log relationship type.
		return RelationshipTypes.BrilabexRelationshipTypes.Log;
	}

	public static Log fromXML(Element element) throws Exception {
		Log entity = new Log();
	    // Shared root fields are read first, then the level is checked through setLogLevel.
	    entity.readRootEntityFromXML(element);
		
	    // A missing or unknown logLevel attribute makes setLogLevel throw, which fails the whole
	    // load.
	    entity.setLogLevel(element.getAttribute("logLevel"));
		return entity;
	}
	
	@Override
	public Element toXML(Document doc, String name) throws Exception {
		Element element = doc.createElement(name);
	    writeRootEntityToXML(element);
		
	    // Writes the stored string unchanged, so the output reads back through fromXML without
	    // failing the check.
	    element.setAttribute("logLevel", this.getLogLevel());
		return element;
	}

	public static Log fromJSON(JSONObject jsonObject) throws Exception {
		Log entity = new Log();
		entity.readRootEntityFromJSON(jsonObject);
		
		// org.json getString throws when the key is absent, and setLogLevel rejects an unknown
		// name, so either case fails the load.
		entity.setLogLevel(jsonObject.getString("logLevel"));
		return entity;
	}
	
	@Override
	public JSONObject toJSON() throws Exception {
		JSONObject jsonObject = JSONUtilities.createJSON();
		writeRootEntityToJSON(jsonObject);
		
		// Mirrors fromJSON, so a serialized entity reads back with the same level.
		jsonObject.put("logLevel", this.getLogLevel());
		return jsonObject;
	}
}
