package com.brilabex.communications.server.modules;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.IServerEndpointContainer;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.modules.CommunicationConfigConstants;
import com.brilabex.communications.common.modules.CommunicationModuleBase;
import com.brilabex.communications.common.security.NotAuthorizedException;
import com.brilabex.communications.server.connection.jsr356.Jsr356ServerConnection;
import com.brilabex.communications.server.endpoints.ServerCommunicationEndpoint;
import com.brilabex.communications.server.logging.CommunicationLog;

import java.util.HashSet;

import org.slf4j.Logger;

/**
 * 
 * ServerCommunicationModuleBase
 * 
 * <p>Abstract base implementation of a {@link IServerEndpointContainer}. A server endpoint is
 * created by handing off a connection (wrapped with the IConnection interface), which is
 * authenticated here. Primarily, this base class is responsible for 
 * generating the correct {@link CommunicationEndpoint} - depending on the subclass - and registering
 * the connection with that endpoint.</p>
 *
 */
public abstract class ServerCommunicationModuleBase extends CommunicationModuleBase 
    implements IServerEndpointContainer {
    
    /**
     * This separate communication log is used for message traffic such as the AUTH response.
     */
    protected static final Logger CommunicationLogger = CommunicationLog.getInstance().getLogger(ServerCommunicationModuleBase.class);
    
    // Abstract Endpoint Lifecycle Methods
    
    protected abstract ResponseMessage authenticateConnection(AuthRequestMessage authRequestObj, Integer authenticatingEndpointId) throws NotAuthorizedException;
    
    protected abstract CommunicationEndpoint createNewEndpoint(Integer endpointId);
    
    // Abstract Subclass Lifecycle Methods
    
    /* (non-Javadoc)
     * @see com.brilabex.communications.common.modules.CommunicationModuleBase#initializeModule()
     */
    @Override
    protected void initializeModule() throws Exception {
        // Each setting is read from CommonConfigTable with a default. A stored value that is not
        // an Integer fails the cast and stops initialization.
        Integer serverIdleSessionTimeout = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable","idleSessionTimeout",CommunicationConfigConstants.DefaultValues.IdleSessionTimeout);
        
        int maxBinaryMessageSize = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable","maxBinaryMessageSize",CommunicationConfigConstants.DefaultValues.MaxBinaryMessageSize);        
        int maxTextMessageSize = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable","maxTextMessageSize",CommunicationConfigConstants.DefaultValues.MaxTextMessageSize);    
        int authTimeout = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable","authTimeout",CommunicationConfigConstants.DefaultValues.AuthTimeout);   
        int requestTimeout = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable","requestTimeout",CommunicationConfigConstants.DefaultValues.RequestTimeout);
        // This module is passed as the container that new server connections are registered with.
        Jsr356ServerConnection.initializeServerConnection(this,serverIdleSessionTimeout,authTimeout,maxBinaryMessageSize,maxTextMessageSize,requestTimeout);
    }
    
    /* (non-Javadoc)
     * @see com.brilabex.communications.common.modules.CommunicationModuleBase#startModule()
     */
    @Override
    protected void startModule() throws Exception {}
    
    /* (non-Javadoc)
     * @see com.brilabex.communications.common.modules.CommunicationModuleBase#stopModule()
     */
    @Override
    protected void stopModule() throws Exception {}
    
    // **********************************************************************************
    // ** IServerEndpointContainer implementation
    // **********************************************************************************
    
    /* (non-Javadoc)
     * @see com.brilabex.communications.common.endpoints.IServerEndpointContainer#registerServerConnection(com.brilabex.communications.common.connections.IConnection, com.brilabex.communications.common.messaging.AuthRequestMessage)
     */
    @Override
    public final synchronized void registerServerConnection(IConnection connection, AuthRequestMessage authRequest) throws NotAuthorizedException {
        // The method is synchronized so the endpoint-id check, id generation and the put into the
        // endpoint map are not interleaved with another registration.
        boolean registerNew = true;
        ResponseMessage authResponse = null;
        ServerCommunicationEndpoint endpoint = null;
        Integer authenticatingEndpointId = null;
        
        /**
         *  Authenticate the connection and get the Brilabex Session Id that
         *  will be attached to this connection. Also, determine if we need to
         *  create a new endpoint or use an existing one to tack on to the new connection
         */
        authenticatingEndpointId = authRequest.getContext().getEndpointId();
        // A client-supplied endpoint id is reused only if that endpoint is still registered.
        // Otherwise it is replaced by a generated id written back into the request, so the AUTH
        // response carries the new id.
        if (getEndpoints().containsKey(authenticatingEndpointId)) {
            registerNew = false;
        } else {
            registerNew = true;
            authenticatingEndpointId = CommunicationEndpoint.generateID();
            // Assign the generated endpoint id to the auth request
            authRequest.assignEndpointId(authenticatingEndpointId);
        }
        
        // Authentication runs before any endpoint is created or the connection is attached; a
        // NotAuthorizedException leaves nothing registered.
        authResponse = authenticateConnection(authRequest,authenticatingEndpointId);
        
        /**
         *  Take action based on the 'registerNew' flag. Either register this
         *  new connection to a new endpoint or register in to the existing
         *  endpoint instance it has been using. In either case, we will ask
         *  the endpoint to 'register' the connection in to it.
         */
        if (registerNew) {
            // Subclasses must return a ServerCommunicationEndpoint from createNewEndpoint, or this
            // cast fails.
            endpoint = (ServerCommunicationEndpoint)createNewEndpoint(authenticatingEndpointId);
            /**
             * We have created a new endpoint for the new connection. Complete the authentication
             * process in order to fill out the endpoint configuration.
             */
            try {
                authRequest.getRequestContext().initializeFromBinary(authRequest.getContent());
           
            } catch (Exception x) {
                // On a decode failure, the newly created endpoint is dropped before it is put into
                // the endpoint map.
                throw new NotAuthorizedException(authRequest,RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST, 
                    "ServerCommunicationModule: Could not initialize AuthRequest from data for new ServerEndpoint");
                
            }
            
            // The session id and claims are set only on a new endpoint. A connection joining an
            // existing endpoint keeps that endpoint's session and claims.
            Integer sessionId = authResponse.getContext().getSessionId();
            SecurityClaims claims = authRequest.getRequestContext().getSecurityClaims();
            
            endpoint.setBrilabexSessionId(sessionId);
            endpoint.setEndpointSecurityClaims(claims);
            
            if (_logger.isTraceEnabled()) {
                String moduleName = getClass().getSimpleName();
                _logger.trace("{} is registering as message processor for [server endpoint id: {}]",moduleName,authenticatingEndpointId);
            }
            
            // register the endpoint
            getEndpoints().put(authenticatingEndpointId,endpoint);          
            
        } else {
            /**
             * We have an existing endpoint on which we will register this
             * new connection.
             */
            endpoint = (ServerCommunicationEndpoint)getEndpoints().get(authenticatingEndpointId);
        }
        
        /**
         * Register the connection on the endpoint, then send the AUTH
         * response on it.
         */
        endpoint.registerConnection(connection);
        // The count is read after registerConnection. For example, endpoint 42 with this as its
        // second open connection gets the id "42-2".
        String connectionId = authenticatingEndpointId + "-" +  endpoint.getOpenConnectionCount();
        connection.setId(connectionId);
        // stash a reference to the endpoint on the connection directly
        connection.setCommunicationEndpoint(endpoint);
                
        if (_logger.isDebugEnabled()) {
            String endpointType = endpoint.getClass().getSimpleName();
            if (registerNew) {
                _logger.debug("Registering Connection with NEW {} Endpoint [{}]", endpointType, endpoint);
            } else {
                _logger.debug("Registering Connection with EXISTING {} Endpoint [{}]", endpointType, endpoint);
            }
        }
        
        try {
            if (CommunicationLogger.isDebugEnabled()) {
                CommunicationLogger.debug("(MESSAGE) sending AUTH response: {}", authResponse);
            }
            
            // Write the response content to the connection
            authResponse.writeContent(connection);
        } catch (Exception x) {
            // A failed AUTH response is only logged; the connection stays registered on the
            // endpoint.
            _logger.error("Error sending Authentication SUCCESS response: {}", x.getMessage());
        }
    }
    
    /* (non-Javadoc)
     * @see com.brilabex.communications.common.modules.CommunicationModuleBase#removeEndpointFromBindingRegistry(com.brilabex.communications.common.endpoints.CommunicationEndpoint)
     */
    @Override
    protected void removeEndpointFromBindingRegistry(CommunicationEndpoint removedEndpoint) throws Exception {
        HashSet<String> bindingsToRemove = getEndpointBindingRegistry().getEndpointBindings(removedEndpoint);
        if (bindingsToRemove == null) {
            return; // the endpoint never bound a name
        }
        // The loop iterates over a copy because removeEndpointBinding can change the registry's
        // own set while it runs.
        HashSet<String> bindingList = new HashSet<String>(bindingsToRemove);
        for (String binding : bindingList) {
            removeEndpointBinding(binding);
        }
    }
}
