/*
 * Base class for communication modules that keep endpoints keyed by integer id and a registry
 * binding string names to those endpoints. Callers run initialize with a configuration collection,
 * then start, stop or restart. These final methods call the subclass hooks and keep a running
 * flag, so start and stop call the hooks only on a change of state. Binding changes go through
 * helpers that update the registry first and then notify each registered observer in turn.
 * Removing an endpoint drops it from the id map and clears all of its bindings in the registry.
 */
package com.brilabex.communications.common.modules;

import com.brilabex.common.utils.SimplifiedConcurrentHashMap;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.EndpointBindingRegistry;
import com.brilabex.communications.common.endpoints.IEndpointBindingRegistryObserver;
import com.brilabex.communications.common.endpoints.IEndpointContainer;
import com.brilabex.types.collections.ConfigurationTableCollection;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommunicationModuleBase implements IEndpointContainer {    
	
    protected static Logger _logger = LoggerFactory.getLogger( CommunicationModuleBase.class );        

    protected abstract void initializeModule() throws Exception;        
    protected abstract void startModule() throws Exception;        
    protected abstract void stopModule() throws Exception;        
    
    /**
     * Set to true only after startModule returns, and to false after stopModule returns or when
     * startModule throws; subclasses can also set it through the protected overload.
     */
    protected boolean _isRunning = false;
    public final boolean isRunning() {
    	return _isRunning;
    }
    
    /**
     * A protected setter that shares the getter's name and takes the new state.
     */
    protected void isRunning(boolean value) {
    	_isRunning = value;
    }
    
    protected ConfigurationTableCollection _configurator = null;
    protected ConfigurationTableCollection getConfiguration() {    
        return _configurator;
    }    
    protected void setConfiguration( ConfigurationTableCollection value ) {
        _configurator = value;
    }
    
    /**
     * Return the simple class name for the module.
     */
    public String getName() {
        return this.getClass().getSimpleName();
    }
    
    /**
     * There is no running check here: the configuration is stored and initializeModule runs
     * whether or not the module is started, and the module is not started by this call.
     */
    public final void initialize( ConfigurationTableCollection configuration ) throws Exception {
        setConfiguration( configuration );
        initializeModule();                
    }    

    /**
     * If startModule throws, the flag is forced to false and the exception is rethrown, so Started
     * is not logged. Calling start on a running module skips startModule but still logs Started.
     */
    public final void start() throws Exception {
    	try {
	        if(!isRunning()) {
	            startModule();            
		    	isRunning(true);
	        }
    	} catch (Exception x) {
    		isRunning(false);
    		throw x;
    	}
    	
        if(_logger.isInfoEnabled()) {
            _logger.info( "Started {}", this );
        }
    }
    
    /**
     * Nothing is caught here: if stopModule throws, the flag stays true and the exception
     * propagates, so a later stop calls stopModule again.
     */
    public final void stop() throws Exception {
    	if(isRunning()) {
	        stopModule();
	        isRunning(false);
    	}
    	
        if( _logger.isInfoEnabled() ) {
            _logger.info( "Stopped {}", this );
        }
    }
    
    /**
     * If stop throws, start is never reached.
     */
    public final void restart() throws Exception {
        stop();
        start();
    }

    @Override
    public String toString() {
        // The Started and Stopped log lines use this text, which reports the class name and the
        // running flag.
        ObjectToString buf = new ObjectToString( this.getClass().getSimpleName() );                
        buf.append("Running", isRunning());
        return buf.toString();         
    }    
    
    // Maps endpoint ids to endpoints.
    private SimplifiedConcurrentHashMap<Integer, CommunicationEndpoint> _endpoints;  
    protected SimplifiedConcurrentHashMap<Integer, CommunicationEndpoint> getEndpoints() {
        return _endpoints;
    }
    
    /**
     * Sums getOpenConnectionCount over every endpoint. For example, two endpoints with 3 and 0
     * open connections give 3; an empty map gives 0.
     */
    public int getActiveWebsockets() {
        int activeWebsockets = 0;
        for( CommunicationEndpoint ep : getEndpoints().values() ) {
        	activeWebsockets += ep.getOpenConnectionCount();
        }
        return activeWebsockets;
    }
            
    /**
     * The endpoint map is created here, while the registry and the observer queue come from field
     * initializers. All three exist before any subclass constructor body runs.
     */
    protected CommunicationModuleBase() {
        _endpoints = new SimplifiedConcurrentHashMap<Integer, CommunicationEndpoint>();
    }
    
    // Keeps track of bindings between name and endpoint
    protected EndpointBindingRegistry _bindingRegistry = new EndpointBindingRegistry();    
    @Override
    public EndpointBindingRegistry getEndpointBindingRegistry() {
        return _bindingRegistry;
    }    
    
    /**
     * A concurrent queue lets observers register or unregister while a fire method iterates it.
     * Its iterator is weakly consistent, so such a change may or may not be seen by a notification
     * already in progress.
     */
    protected ConcurrentLinkedQueue<IEndpointBindingRegistryObserver> _observers
        = new ConcurrentLinkedQueue<>();

    protected ConcurrentLinkedQueue<IEndpointBindingRegistryObserver> getContainerObservers() {
        return _observers;
    }
            
    @Override
    public CommunicationEndpoint lookupEndpoint( Integer endpointId ) throws Exception {
        CommunicationEndpoint endpoint = null;
        if( getEndpoints().containsKey( endpointId ) ) {
            endpoint = getEndpoints().get( endpointId );
        }
        else {
            String errorMsg = String.format("could find CommunicationEndpoint with ID = %d", endpointId );
            throw new Exception(errorMsg);
        }
        return endpoint;
    }
    
   
    @Override
    public void removeEndpoint( Integer endpointId ) throws Exception {
        if( _logger.isDebugEnabled() ) {
            _logger.debug( "CommunicationEndpoint is being removed [endpoint id: {}]", endpointId );
        }
        
        CommunicationEndpoint removedEndpoint = getEndpoints().remove( endpointId );
        
        if( removedEndpoint != null ) {
            removeEndpointFromBindingRegistry( removedEndpoint );
        }
        else {
            _logger.error( "Could not find CommunicationEndpoint [id: {}] for removal", endpointId );
        }
    }        
    
    
    @Override
    public void registerObserver( IEndpointBindingRegistryObserver observer ) {
        getContainerObservers().add( observer );
    }
    
    @Override
    public void unregisterObserver( IEndpointBindingRegistryObserver observer ) {
        // The queue allows duplicates, and remove drops a single matching instance. An observer
        // registered twice is notified twice per event and must be unregistered twice.
        boolean removed = getContainerObservers().remove( observer );
        if( !removed ) {
            _logger.warn( "Failed to removed EndpointContainerObserver" );
        }
    }
    
    /**
     * Each name goes through addEndpointRegistryBinding, so observers get one event per binding,
     * in list order.
     */
    protected void addEndpointRegistryBindings( List<String> bindings, CommunicationEndpoint endpoint ) {
        for( String target : bindings ) {
            addEndpointRegistryBinding( target, endpoint );
        }
    }
    
   
    /**
     * Observers are notified only after the registry has been updated with the new binding.
     */
    protected void addEndpointRegistryBinding( String binding, CommunicationEndpoint endpoint ) {
        if( _logger.isTraceEnabled() ) {
            _logger.trace( "Adding endpoint resolver entry [binding: {}, endpoint: {}]", binding, endpoint.getId() );
        }
        
        getEndpointBindingRegistry().addBinding( binding, endpoint );
        
        fireEndpointRegistryBindingAdded( binding, endpoint );
    }
    
    /**
     * Clears every binding of the endpoint with one registry call; no observer event is fired on
     * this path.
     */
    protected void removeEndpointFromBindingRegistry( CommunicationEndpoint removedEndpoint )
            throws Exception {
        getEndpointBindingRegistry().removeAllEndpointBindings( removedEndpoint );
    }
    
    
    protected void removeEndpointBindings( List<String> bindings ) {
        for( String target : bindings ) {
            removeEndpointBinding( target );
        }
    }
    
    
    protected void removeEndpointBinding( String binding ) {
        if( _logger.isTraceEnabled() ) {
            _logger.trace( "Removing endpoint resolver entry [binding: {}]", binding );
        }
        
        getEndpointBindingRegistry().removeBinding( binding );
        
        fireEndpointRegistryBindingRemoved( binding );
    }
    
    
    protected void fireEndpointRegistryBindingAdded( String target, CommunicationEndpoint endpoint ) {
        // The size check only skips the debug log when there are no observers. An exception from
        // an observer stops the loop and reaches the caller after the registry has already
        // changed.
        if( getContainerObservers().size() > 0 ) {
            if( _logger.isDebugEnabled() ) {
                _logger.debug( "Firing endpointBindingAdded event notification [binding id: {}, endpoint: {}]", target, endpoint );
            }
            for( IEndpointBindingRegistryObserver o : getContainerObservers() ) {
                o.endpointBindingAdded( target, endpoint );
            }
        }
    }
    

    /**
     * Mirrors the added notification: it runs after the registry removal, and it fires once per
     * observer entry in queue order.
     */
    protected void fireEndpointRegistryBindingRemoved( String target ) {
        if( getContainerObservers().size() > 0 ) {
            if( _logger.isDebugEnabled() ) {
                _logger.debug( "Firing endpointBindingRemoved event notification [binding id: {}]", target );
            }
            for( IEndpointBindingRegistryObserver o : getContainerObservers() ) {
                o.endpointBindingRemoved( target );
            }
        }
    }
}
