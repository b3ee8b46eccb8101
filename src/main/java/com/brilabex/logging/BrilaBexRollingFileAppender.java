/*
 * Writes each event through logback's rolling file appender, then tallies ERROR and WARN events in
 * counters that are static, so every instance of this appender adds to the same totals.
 */
package com.brilabex.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;

public class BrilaBexRollingFileAppender<E> extends RollingFileAppender<E> {

    //  Define class level counters
    private static int _errorCount = 0;
    private static int _warnCount = 0;
    
    @Override
    protected void append(E eventObject) {

        super.append(eventObject);
        
        // The cast requires events to be logback-classic LoggingEvent objects, and it runs only
        // after the event is already written.
        LoggingEvent evt = (LoggingEvent)eventObject;
        
        //  Track errors & warnings
        if(evt.getLevel() == Level.ERROR) {
            _errorCount++;
        } else if(evt.getLevel() == Level.WARN) {
            _warnCount++;
        }
    }
}
