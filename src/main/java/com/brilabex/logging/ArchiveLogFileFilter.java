package com.brilabex.logging;

import com.brilabex.common.utils.DateUtilities;

import java.io.File;
import java.io.FilenameFilter;

import org.joda.time.DateTime;

public class ArchiveLogFileFilter implements FilenameFilter{

	
	private	DateTime	_start		=	null;
	private	DateTime	_end		=	null;
	private	LogType		_logType	=	null;
    
    public ArchiveLogFileFilter(LogType logType, DateTime	start, DateTime end) {
    	_logType	=	logType;
    	_start		=	start;
    	_end		=	end;
    }

	@Override
	public  boolean accept(File dir, String name) {
		boolean	includeFile		=	false;
		if(!name.startsWith(_logType.name())){
			return false;
		}
		
		// The date is the text between the first and second dots, so a name with fewer than two
		// dots is rejected. A name whose date part cannot be parsed is rejected as well.
		int begin	=	name.indexOf(".");
		int end		=	name.indexOf(".",begin+1);
		
		if(begin > 0 && end > 0) {
			
			String			datePart = name.substring(begin+1,end);
			DateTime		archiveDate;
			try {
				archiveDate = new DateTime(datePart);
			} catch (IllegalArgumentException e) {
				return false;
			}
			
			if(DateUtilities.dateIsIncluded(archiveDate, _start, _end)){
				includeFile=true;
			}
		}
		return includeFile;
	}

}
