/*
 * Reads connection settings from the module configuration, builds one Netty connection factory
 * shared by all endpoints, and creates a dispatching client endpoint for each row of the client
 * endpoints table, registering each in the base class endpoint map. initializeModule must run
 * before startModule and stopModule, because it creates the factory that every endpoint is given
 * and that stopModule closes. startModule connects each client endpoint in turn and logs failed
 * connects instead of aborting. stopModule closes every endpoint and then the factory. Callers
 * find endpoints either by filtering the map for client endpoints or by binding name through the
 * base class registry.
 */
package com.brilabex.communications.client.modules;

import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.connection.netty.NettyClientConnectionFactory;
import com.brilabex.communications.client.endpoints.ClientCommunicationEndpoint;
import com.brilabex.communications.client.endpoints.DispatchingClientEndpoint;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.EndpointConnectException;
import com.brilabex.communications.common.modules.CommunicationConfigConstants;
import com.brilabex.communications.common.modules.CommunicationModuleBase;
import com.brilabex.types.ConfigurationTable;
import com.brilabex.types.collections.ValueCollection;

import java.util.ArrayList;
import java.util.List;

public class ClientCommunicationModule extends CommunicationModuleBase {

    /**
     * initializeModule overwrites this from configuration, so this starting value and those of the
     * two size fields below only hold until then.
     */
    private int _requestTimeout = 30;

    protected int getRequestTimeout() {
        return _requestTimeout;
    }

    protected void setRequestTimeout(int value) {
        _requestTimeout = value;
    }

    private int _maxBinaryMessageSize = 8192;

    protected int getMaxBinaryMessageSize() {
        return _maxBinaryMessageSize;
    }

    protected void setMaxBinaryMessageSize(int value) {
        _maxBinaryMessageSize = value;
    }

    private int _maxTextMessageSize = 1024;

    protected int getMaxTextMessageSize() {
        return _maxTextMessageSize;
    }

    protected void setMaxTextMessageSize(int value) {
        _maxTextMessageSize = value;
    }

    /**
     * Null until initializeModule runs; this one instance is handed to every endpoint created here
     * and is closed in stopModule.
     */
    private NettyClientConnectionFactory _connectionFactory = null;

    protected NettyClientConnectionFactory getConnectionFactory() {
        return _connectionFactory;
    }

    /**
     * Implementation of {@link CommunicationModuleBase#initializeModule()}
     */
    @Override
    protected void initializeModule() throws Exception {
        // Each setting comes from CommonConfigTable, falling back to the shared defaults; the
        // casts assume the stored values are Integer or Boolean, otherwise a ClassCastException
        // aborts initialization.
        Integer connectTimeout = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable",
                "connectTimeout",
                CommunicationConfigConstants.DefaultValues.ConnectTimeout);

        Integer requestTimeout = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable",
                "requestTimeout",
                CommunicationConfigConstants.DefaultValues.RequestTimeout);

        Integer idlePingRate = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable",
                "idlePingRate",
                CommunicationConfigConstants.DefaultValues.IdlePingRate);

        Integer maxBinaryMessageSize = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable",
                "maxBinaryMessageSize",
                CommunicationConfigConstants.DefaultValues.MaxBinaryMessageSize);

        Integer maxTextMessageSize = (Integer) getConfiguration().getValueWithDefault("CommonConfigTable",
                "maxTextMessageSize",
                CommunicationConfigConstants.DefaultValues.MaxTextMessageSize);

        // The two thread counts are read without a default, so whatever getValue yields for a
        // missing key goes straight to the factory builder.
        Integer clientIOThreads = (Integer) getConfiguration().getValue("CommonConfigTable",
                "clientIOThreads");

        Integer dispatcherThreads = (Integer) getConfiguration().getValue("CommonConfigTable",
                "dispatcherThreads");

        Boolean useOIO = (Boolean) getConfiguration().getValueWithDefault("CommonConfigTable",
                "useOIO",
                false);

        // The endpoints created in initializeClientEndpoints copy these sizes, so they have to be
        // set first.
        setMaxBinaryMessageSize(maxBinaryMessageSize);
        setMaxTextMessageSize(maxTextMessageSize);
        setRequestTimeout(requestTimeout);

        // The binary size limit also serves as the factory's maximum message size; in this method
        // the text limit is only copied onto the endpoints.
        _connectionFactory = new NettyClientConnectionFactory.Builder()
                .setIdlePingRate(idlePingRate)
                .setConnectTimeout(connectTimeout)
                .setIoThreadCount(clientIOThreads)
                .setDispatchingThreadCount(dispatcherThreads)
                .setMaxMessageSize(maxBinaryMessageSize)
                .useOIO(useOIO)
                .build();

        // This call comes last because each endpoint receives _connectionFactory and would get
        // null if it were created earlier.
        initializeClientEndpoints();
    }

    /**
     * Initializes the connection to the server endpoints
     */
    @Override
    protected void startModule() throws Exception {
        // getClientEndpoints filters the endpoint map, so endpoints that are not client endpoints
        // are not connected here.
        for (ClientCommunicationEndpoint clientEndpoint : getClientEndpoints()) {
            try {
                // A failed connect is logged as a warning and the loop moves on, so one
                // unreachable server does not stop the module from starting; any other exception
                // type propagates and skips the remaining endpoints.
                clientEndpoint.connect();
                if(_logger.isInfoEnabled())
                    _logger.info("Client Endpoint connected [{}]", clientEndpoint);
            } catch (EndpointConnectException x) {
                _logger.warn("{}", x.toString(), x);
            }
        }
    }

    /**
     * Gracefully takes down the endpoints and the module
     */
    @Override
    protected void stopModule() throws Exception {
        // If one close throws, the endpoints after it are skipped, but the finally block still
        // closes the shared factory.
        try {
            for(CommunicationEndpoint endpoint : getEndpoints().values()) {
                endpoint.close();
            }
        }
        finally {
            getConnectionFactory().close();
        }
    }

    /**
     * Initializes the client side endpoints into the list of available endpoints
     * @throws Exception
     */
    protected void initializeClientEndpoints() throws Exception {
        // Each row of this table describes one endpoint. maxConnections and idlePingRate are
        // unboxed from Integer, so a row missing either value throws NullPointerException.
        ConfigurationTable endpointsConfig = getConfiguration().getConfigurationTable("ClientEndpointsConfigTable");
        for (ValueCollection vc : endpointsConfig.getRows()) {
            String endpointName = vc.getStringValue("name");
            int maxConnections = (Integer) vc.getValue("maxConnections");
            String uri = vc.getStringValue("uri");
            int idlePingRate = (Integer)vc.getValue("idlePingRate");
            String appKey = vc.getStringValue("appKey");
            // The application key is the only security claim these endpoints carry.
            SecurityClaims claims = new SecurityClaims();
            claims.addClaim("appKey", appKey);

            ClientConfigurator config = new com.brilabex.communications.client.ClientConfigurator();
            config.setName(endpointName);
            config.setPipeCount(maxConnections);
            config.setSecurityClaims(claims);
            config.setUri(uri);
            // This per-row ping rate goes to the endpoint's own configuration and is separate from
            // the common idlePingRate given to the factory.
            config.setIdlePingRate(idlePingRate);

            DispatchingClientEndpoint endpoint = new DispatchingClientEndpoint(config);
            endpoint.setMaxBinaryMessageSize(getMaxBinaryMessageSize());
            endpoint.setMaxTextMessageSize(getMaxTextMessageSize());
            endpoint.setClientConnectionFactory(_connectionFactory);
            // The map key is the endpoint's id, not the configured name.
            getEndpoints().put(endpoint.getId(),endpoint);
        }
    }

    /**
     * Retrieves all endpoints available that act as clients
     * @return list of endpoints omitting all server endpoints
     */
    public List<ClientCommunicationEndpoint> getClientEndpoints() {
        // Builds a new list on every call, in the iteration order of the endpoint map; the
        // isClientEndpoint check guards the cast.
        List<ClientCommunicationEndpoint> clientEndpoints = new ArrayList<ClientCommunicationEndpoint>();
        for(CommunicationEndpoint ep : getEndpoints().values()) {
            if(ep.isClientEndpoint()) {
                clientEndpoints.add((ClientCommunicationEndpoint)ep);
            }
        }
        return clientEndpoints;
    }

    /**
     * Locates a client endpoint by its given binding name
     * @param boundName Binding name of the Client Endpoint
     * @return Endpoint interface for the registered name if can be found in list of binded endpoints, null otherwise
     * @throws Exception
     */
    public ClientCommunicationEndpoint lookupClientEndpoint(String boundName) throws Exception {
        CommunicationEndpoint endpoint = getEndpointBindingRegistry().findEndpointForBinding(boundName);
        // Returns null both when no binding matches and when the bound endpoint is not a client
        // endpoint.
        if((endpoint != null) && (endpoint instanceof ClientCommunicationEndpoint)) {
            return (ClientCommunicationEndpoint)endpoint;
        }
        return null;
    }
}
