/*
 * Keeps a per-thread collection of configuration changes that is created lazily on the first add
 * or read and discarded by clearChanges. isLogging reports whether the current thread holds a
 * collection, so calling getConfigurationChanges alone makes it true until the next clearChanges.
 */
package com.brilabex.logging;

import com.brilabex.logging.collections.ConfigurationChangeCollection;

public class ConfigurationLoggingContext {

/* ***************************** MEMBER VARIABLES ************************** */

    private static ThreadLocal<ConfigurationChangeCollection> _configurationChanges = new ThreadLocal<ConfigurationChangeCollection>();

/* ***************************** GETTERS/SETTERS *************************** */
    
    public static boolean isLogging() {
        boolean isLogging = false; 
        if (_configurationChanges.get() != null){
            isLogging = true;
        }
        
        return isLogging;
    }
    
    public static void addChange( ConfigurationChange change){
        initialize();
        _configurationChanges.get().add( change);
    }
    
    public static void clearChanges(){                                          
        if (_configurationChanges.get() != null){
            _configurationChanges.get().clear();
            // Removing the entry, not just emptying it, makes isLogging false again and frees the
            // thread's slot, which matters on reused threads.
            _configurationChanges.remove();
        }
    }

    public static ConfigurationChangeCollection getConfigurationChanges(){
        initialize();
        return _configurationChanges.get();
    }
    
/* ************************************************************************* */
    
    private static void initialize() {
        ConfigurationChangeCollection changeCollection = _configurationChanges.get();
        // A collection is created only when none exists, so repeated calls keep adding to the same
        // one.
        if (changeCollection == null){
            _configurationChanges.set( new ConfigurationChangeCollection() );
        }
    }
    
}
