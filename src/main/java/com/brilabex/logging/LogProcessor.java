package com.brilabex.logging;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.relationships.RelationshipTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.SortCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**  
 * Generic utility for parsing server log files
 */
public class LogProcessor {
    
	//  Define logging context
	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(LogProcessor.class);
    
    //  Declare log type members
    private LogType _logType = null;
    
    //  Define necessary delimiters
    private static String endBracketDelimiter = "]";
    /**
     * Only parseMessage uses this; it finds the end of the thread section, which is followed by a
     * space before the message text.
     */
    private static String endBracketSpaceDelimiter = "] ";
    private static String levelDelimiter = "[L: ";
    private static String originDelimiter = "[O: ";
    private static String instanceDelimiter = "[I: ";
    private static String threadDelimiter = "[T: ";
    private static String sessionDelimiter = "[S: ";
    private static String userDelimiter = "[U: ";    
    
    /**  
     * Constructor.
     * @param logType - the target log type
     */
    public LogProcessor(LogType logType)
    {
        _logType = logType;
    }
    
    /**  
     * Searches the current and archived log files for all contained log entries that match the provided parameters 
     * @param startDate - the start of the range of time to include
     * @param endDate - the end of the range of time to include
     * @param filters - the filters the entries must satisfy, or null for none
     * @param maxItems - the maximum number of entries to return
     * @param oldestFirst - if true prioritizes oldest entries over newest
     * @return InfoTable - the results of the query
     */
    public InfoTable queryLogEntries(DateTime startDate, DateTime endDate, IFilter filters,
    							Double maxItems, boolean oldestFirst) throws Exception
    {
    	//  Create the info table
    	InfoTable results = createEmptyInfoTable();

    	//  Resolve the metadata
    	if(filters != null)
    	{    			
    		// Filter field names are bound to the LogEntry data shape here, before any entry is
    		// evaluated against them.
    		filters.resolveFields(results.getDataShape());    	
    	}    	
    	
    	//  Get the log files that need to be processed
        Double totalRecords = 0d;
        // The list is already in the requested priority order, so files are read front to back in
        // both modes.
        List<String> fileList = getLogFiles(startDate, endDate, oldestFirst);
        
        //  Process all files in order, until max entries is reached. In the case
        //  of NEWEST priority, process in reverse
        for(String logFile : fileList)
        {
            //  Parse the current file 
            ValueCollectionList logEntries = parseLog(logFile, startDate, endDate, filters, 
            								maxItems, totalRecords, oldestFirst);

            //  How many did we find, add to running total
            for(ValueCollection logEntry: logEntries)
            {
            	results.addRow(logEntry);
            }
            
            // The running total is passed into the next parseLog call as its starting count, so
            // the maxItems cap spans all files, not each one.
            totalRecords += logEntries.size();
            
            //  Up to the max yet? If so, quit searching
            if(totalRecords >= maxItems)
            {
                break;
            }
        }

        return results;
    }
        
    /**  
     * Provides a sorted list of log files to search, oldest or newest first as requested
     */
    private List<String> getLogFiles(DateTime startDate, DateTime endDate, boolean oldestFirst) throws Exception
    {		
		//  Save 'now' for comparison
		DateTime today = new DateTime();
		
		//  Get the logging utilities
		LogUtilities logUtilities = LogUtilities.getInstance();
		
		//  Declare the list of files
		List<String> fileList = new ArrayList<>();

		//  Path of the active log
		String activeLogFileName = logUtilities.getLogFilePathFromType(_logType);
			
		//  Instantiate a File object for the archive directory and a filter object
		String archiveLocation = logUtilities.getArchiveDirectory();
		File archiveDirectory = new File(archiveLocation);
		ArchiveLogFileFilter logFilter = new ArchiveLogFileFilter(_logType, startDate, endDate);
		// listFiles returns null when the directory is missing or cannot be read, so no archives
		// are searched then.
		File[] archiveLogs = archiveDirectory.listFiles(logFilter);
		if(archiveLogs != null)
		{
			for(File f : archiveLogs)
			{
				fileList.add(f.getPath());
			}
		}

		//  Sort so that the list is oldest or newest first as requested
    	if(oldestFirst)
    	{
    		// Ordering is by path string, so it is chronological only when archive file names sort
    		// that way.
    		Collections.sort(fileList);

    		//  Include active log in searches if within range
    		if(DateUtilities.dateIsIncluded(today, startDate, endDate))
    		{
    			// The active log holds the newest entries, so it goes last when oldest entries
    			// come first.
    			fileList.add(activeLogFileName);
    		}    				
    	}
    	else
    	{
    		Collections.sort(fileList);
    		Collections.reverse(fileList);
    		
    		//  Include active log in searches if within range
    		if(DateUtilities.dateIsIncluded(today, startDate, endDate))
    		{
    			// When newest entries come first, the active log is read before any archive.
    			fileList.add(0, activeLogFileName);
    		}    				
    	}
    	
    	return fileList;
    }
    
    /**  
     * Parses current and archive log files
     */
    private ValueCollectionList parseLog(String logFile, DateTime startDate, DateTime endDate, IFilter filters, 
    										Double maxItems, Double startCount, boolean oldestFirst) throws IOException
    {
    	long startTime = System.currentTimeMillis();
    	
    	//  Log entries processed counter
    	int entriesIncluded = 0;
    	int entriesProcessed = 0;
    	
        //  Open the target log file for read
        FileReader fileReader = null;
        BufferedReader reader = null;
        
        ValueCollectionList logEntries = new ValueCollectionList();
        
        try
        {
	        //  Handle to the log file
	        fileReader = new FileReader(logFile);
	        // Closing the BufferedReader in finally also closes this FileReader. If opening fails,
	        // the catch logs it and an empty list is returned.
	        reader = new BufferedReader(fileReader);
	        
	        //  Re-init records found count
	        double nItemCount = startCount;	
	        
	        //  Line by line read of the file
	        boolean bSearchComplete = false;
	        String logRecord = "";
	        // Reading stops at end of file or when the oldest-first cap is reached.
	        while((logRecord = reader.readLine()) != null && bSearchComplete != true)
	        {
	            //  Parse the timestamp of the log entry
	            DateTime dt = parseTimestamp(logRecord);
	            
	            //  Possible matching log entry based on date criteria?
	        	if(DateUtilities.dateTimeIsIncluded(dt, startDate, endDate))
	        	{
		            //  Parse the relevant sections of the current log entry
		            String level = parseSection(logRecord, levelDelimiter, endBracketDelimiter);
		            String origin = parseSection(logRecord, originDelimiter, endBracketDelimiter);
		            String instance = parseSection(logRecord, instanceDelimiter, endBracketDelimiter);
		            String user = parseSection(logRecord, userDelimiter, endBracketDelimiter);
		            String session = parseSection(logRecord, sessionDelimiter, endBracketDelimiter);
		            String thread = parseSection(logRecord, threadDelimiter, endBracketDelimiter);
		            String message = parseMessage(logRecord);            
		            
		            //  Create the ValueCollection for comparison to filters and to add to the return table
		            ValueCollection entryValues = new ValueCollection();
		        	entryValues.put("timestamp", new DatetimePrimitive(dt));
		        	entryValues.put("thread", new StringPrimitive(thread));
		        	entryValues.put("session", new StringPrimitive(session));
		        	entryValues.put("instance", new StringPrimitive(instance));
		        	entryValues.put("user", new StringPrimitive(user));
		        	entryValues.put("level", new StringPrimitive(level));
		        	entryValues.put("origin", new StringPrimitive(origin));
		        	entryValues.put("content", new StringPrimitive(message));      
		            
		            //  Add the current record to the query results
		        	if(filters != null)
		        	{		        		
			        	if(filters.evaluateFilter(entryValues))
			        	{
				            logEntries.add(entryValues);
				        	// The count starts at the total from earlier files. Only oldest-first
				        	// stops early; newest-first must read the whole file so the entries
				        	// can be sorted descending and then cut.
				        	if(++nItemCount >= maxItems && oldestFirst)
				        	{
				        		bSearchComplete = true;
				        		break;
				        	}		        		
			        	}    		        		
		        	}
		        	else
		        	{
			            logEntries.add(entryValues);
			        	if(++nItemCount >= maxItems && oldestFirst)
			        	{
			        		bSearchComplete = true;
			        		break;
			        	}
		        	}

		        	// This counts entries in the date range whether or not they passed the filter,
		        	// and skips the entry that triggers the early stop.
		        	entriesIncluded++;
	        	}   
	        	
	        	// Every line read is counted, including ones outside the range or without a
	        	// timestamp, but not the line that triggers the early stop.
	        	entriesProcessed++;
	        }            
        }
        catch(Exception x) 
        {
        	//  Log to advise user that there was a problem with the logs themselves
        	String msg = "Log Parsing ERROR after parsing {} log entries";
    		// Only the count is logged; the exception itself is discarded.
    		Object[] params = {entriesProcessed};
       		
       		LogUtilities.logInstanceError(_logType.name(), _logger, msg, params);
        }
        finally
        {
	        //  Close the buffered reader
	        if(reader != null)
	        {
	        	reader.close();
	        }	        
	        
	        //  Elapsed time in secs
	        double elapsedTimeSecs = (System.currentTimeMillis() - startTime) / 1000d;

	        //  Entries per second
	        long perUnitProcessed = (long)(entriesProcessed / elapsedTimeSecs);
	        
	        //  Log the parsing statistics
        	String msg = "Parsing of {} log entries COMPLETED in {} (secs) with {} matching entries returned; averaging {} entries per second";
    		// With zero elapsed time the rate is Infinity, or NaN when no entries were read; the
    		// cast turns these into Long.MAX_VALUE or 0.
    		Object[] params = {entriesProcessed, elapsedTimeSecs, entriesIncluded, perUnitProcessed};
       		
       		LogUtilities.logInstanceDebug(_logType.name(), _logger, msg, params);     
	        
        }     
        
        //  Sort to satisfy sort criteria AND cap the list to satisfy the max records criteria
        if(oldestFirst == false)
        {
        	//  Create dummy table
        	InfoTable emptyTable = createEmptyInfoTable();
        	
        	//  Sort by "timestamp DESC"
        	SortCollection sorts = new SortCollection();
        	sorts.addSort(new GenericSorter("timestamp", false));
        	
        	//  Resolve the metadata
        	sorts.resolveFields(emptyTable.getDataShape());    	  
        	
        	// The sorter fields were resolved against a throwaway LogEntry table so that
        	// "timestamp" can be compared.
        	Collections.sort(logEntries, sorts);
        
        	//  If we exceed the max records, slice the table so that it contains
        	//  no more than the max records defined
        	if(logEntries.size() > maxItems.intValue() - startCount.intValue())
        	{
        		// subList returns a plain List view, so the entries are copied into a new
        		// ValueCollectionList. A maxItems of 10.7 keeps 10 entries.
        		ValueCollectionList truncatedEntries = new ValueCollectionList();        		
        		truncatedEntries.addAll(logEntries.subList(0, maxItems.intValue() - startCount.intValue()));
        		logEntries = truncatedEntries;
        	}
        	
        }
        
        return logEntries;
    }
    
    /**  
     * Returns the timestamp of the provided log entry.
     * @param logRecord - logEntry entry being processed
     */
    private DateTime parseTimestamp(String logRecord)
    {
        DateTime dt = null;

        //  Parse out the date
        int dateBegin = 0;
        // Expects "<date> <time> [L: ...": the date runs up to the first space, and the time runs
        // from there to just before the level section.
        int dateEnd = logRecord.indexOf(' ');
        
        //  Parse out the time
        int timeBegin = dateEnd + 1;
        int timeEnd = logRecord.indexOf(levelDelimiter) - 1;
        
        // A missing space or level section, or text Joda cannot read as "<date>T<time>", leaves
        // the result null.
        try
        {
            String d = logRecord.substring(dateBegin, dateEnd).trim();
            String t = logRecord.substring(timeBegin, timeEnd).trim();
            dt = new DateTime(d + "T" + t);
        }
        catch(Exception ex)
        {
        }

        return dt;
    }

    /**  
     * Returns the specified text portion of the log entry entry 
     * @param logRecord - logEntry entry being processed
     */
    private String parseSection(String logRecord, String beginDelimiter, String endDelimiter)
    {
        String s = null;
        
        //  Define start & end params
        int offset = beginDelimiter.length();
        int start = logRecord.indexOf(beginDelimiter);        
        // The search for the end starts at the section's start, so the first "]" after it closes
        // that section. The begin delimiter must be present; if it is absent, start is -1 and
        // substring either takes the wrong text or throws.
        int end = logRecord.indexOf(endDelimiter, start);
        
        //  Extract the substring
        s = logRecord.substring(start+offset, end);
                
        return s.trim();
    }
    
    /**  
     * Returns the message portion of a log entry entry
     * @param logRecord - logEntry entry being processed
     */
    private String parseMessage(String logRecord)
    {
        String s = null;
        
        //  Get the position of the LAST instance of thread delimiter
        int start = logRecord.lastIndexOf(threadDelimiter);        
        // The message follows the "] " after the last thread section. end+1 skips only the "]",
        // and trim drops the space.
        int end = logRecord.indexOf(endBracketSpaceDelimiter, start);
                
        //  Extract the substring
        s = logRecord.substring(end+1);
                
        return s.trim();
    }
    
    /**  
     * Creates an empty infotable based on the LogEntry data shape
     */
    public static InfoTable createEmptyInfoTable()
    {
    	//  Create the table to hold the results
    	InfoTable dt;
    	
    	try
    	{
    		// Results use the LogEntry data shape; if it cannot be built, a table without a shape
    		// is returned instead.
    		dt  = InfoTableInstanceFactory.createInfoTableFromDataShape(RelationshipTypes.BrilabexRelationshipTypes.LogEntry.name());
    	}
    	catch(Exception eCreate)
    	{
    		dt = new InfoTable();
    	}
    	
    	return dt;
    }    
}
