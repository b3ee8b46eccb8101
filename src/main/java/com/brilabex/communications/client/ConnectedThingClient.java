package com.brilabex.communications.client;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.interfaces.IDataShapeDefinitionProvider;
import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.communications.client.things.SDKGatewayThing;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.communications.client.things.VirtualThingCollection;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.ICommunicationEndpointObserver;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BindRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.DataShapeDefinitionCollection;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connected Thing Client, allows agents to register one or more things to be
 * connected to a BrilaBex Server. As things are registered they are bound to
 * the BrilaBex Server. As bound things receive messages from the BrilaBex
 * Server any Property Subscriptions are serviced and any Service Invocations
 * ar executed in the context of the Bound Thing.
 * 
 */
public class ConnectedThingClient extends BaseClient implements IRequestHandler, IDataShapeDefinitionProvider,
        ICommunicationEndpointObserver {

    /**
     * Consulted by shutdown and endpointOpened, whose bind and unbind failures are logged here
     * rather than thrown.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ConnectedThingClient.class);

    /**
     * Registered Things in the Remote Device
     */
    protected VirtualThingCollection _virtualThings;
    protected VirtualThingCollection _virtualThingsByIdentifier;

    /**
     * Collection of all Defined DataShapeDefinitions
     */
    protected DataShapeDefinitionCollection _dataShapeDefinitions;

    /**
     * Construct and return a new ConnectedThingClient.
     *
     * @param config
     *            - {@link ClientConfigurator} used to create the Client.
     * @throws Exception
     *             Thrown if Client cannot be created.
     */
    public ConnectedThingClient(ClientConfigurator config) throws Exception {
        // A null factory is passed on to BaseClient unchanged.
        this(config, null);
    }

    /**
     * Construct and return a new ConnectedThingClient.
     *
     * @param config
     *            - {@link ClientConfigurator} used to create the Client.
     * @param factory
     * @throws Exception
     *             Thrown if Client cannot be created.
     */
    public ConnectedThingClient(ClientConfigurator config, IClientConnectionFactory factory)
            throws Exception
    {
        super(config, factory);

        // Keyed by binding name; handleRequest and bind look things up by that key.
        _virtualThings = new VirtualThingCollection();
        _virtualThingsByIdentifier = new VirtualThingCollection();

        _dataShapeDefinitions = new DataShapeDefinitionCollection();

        // Register the Gateway Functionality as AN SDK Gateway
        if (hasGateway()) {
            SDKGatewayThing sdkThing = new SDKGatewayThing(getGatewayName(), this);
            bindThing(sdkThing);
        }

        // Register this Object as an Endpoint Observer
        getEndpoint().registerEndpointObserver(this);
        registerRequestHandler(this);
    }

    @Override
    public void start() throws Exception {
        super.start();
    }

    @Override
    public void shutdown() throws Exception {
        // Unbind failures are logged and swallowed so that super.shutdown always runs.
        try {
            unbindAllThings();
        }
        catch (Exception e) {
            LOG.warn("Unable To unbind things.  Error: " + e.getMessage());
        }

        super.shutdown();
    }

    public DataShapeDefinitionCollection getDataShapeDefinitions() {
        return _dataShapeDefinitions;
    }

    @Override
    public DataShapeDefinition getDataShapeDefinition(String name) {
        return getDataShapeDefinitions().get(name);
    }

    public VirtualThingCollection getThings() {
        return _virtualThings;
    }

    public VirtualThing getThing(String boundName) {
        return _virtualThings.get(boundName);
    }

    /**
     * A thing with the same binding name replaces the earlier entry. The local record is kept even
     * if the server bind then throws.
     */
    public void bindThing(VirtualThing thing) throws Exception {
        _virtualThings.put(thing.getBindingName(), thing);

        if (_endpoint.isConnected())
            bind(thing.getBindingName());
    }

    /**
     * Removed locally before the server unbind. If the server call throws, the thing is still gone
     * from the collection. unbind tolerates the missing entry when clearing the bound flag.
     */
    public void unbindThing(VirtualThing thing) throws Exception {
        _virtualThings.remove(thing.getBindingName());

        if (_endpoint.isConnected())
            unbind(thing.getBindingName());
    }

    /**
     * Sends a single bind request covering every registered name. Does nothing while disconnected
     * or when no things are registered.
     */
    public void bindAllThings() throws Exception {
        if (_endpoint.isConnected() && CollectionUtilities.isNonEmpty(_virtualThings))
            bind(_virtualThings.getBindingNames());
    }

    /**
     * A single unbind request for all registered names. The things stay in the collection.
     */
    public void unbindAllThings() throws Exception {
        if (_endpoint.isConnected() && CollectionUtilities.isNonEmpty(_virtualThings))
            unbind(_virtualThings.getBindingNames());
    }

    /**
     * A definition registered under an existing name replaces the earlier one.
     */
    public void defineDataShapeDefinition(String name, FieldDefinitionCollection fields) {
        DataShapeDefinition dataShapeDefinition = new DataShapeDefinition(fields);
        _dataShapeDefinitions.put(name, dataShapeDefinition);
    }

    /**
     * Dispatches a server request to the thing whose binding name matches the entity name.
     * Function types other than INVOKE, WRITE and QUERY fall to default and leave the response
     * untouched.
     */
    @Override
    public void handleRequest(APIRequestMessage request, ResponseMessage response) throws Exception {
        APIRequestContext context = request.getRequestContext();

        // Get Thing based upon the entity Name
        String thingName = context.getEntityName();
        VirtualThing thing = getThing(thingName);

        // If we have a Thing then service the request. Otherwise throw an
        // error back to the Remote Connected Device
        if (thing == null)
            throw new InvalidRequestException("Thing [" + thingName + "] Does Not Exist",
                    RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        switch (context.getFunctionType()) {
        case INVOKE:
            if (context.getCharacteristic() == RESTAPIConstants.Characteristic.Services
                    || context.getCharacteristic() == RESTAPIConstants.Characteristic.Events) {
                // GetMetadata, NotifyPropertyUpdate and GetEdgeThings are handled here, ahead of
                // the thing's own services. A thing service with one of those names is never
                // reached.
                if (context.getTarget().equals("GetMetadata"))
                    response.getResponseContext().setResult(thing.createJSONMetadata());
                else if (context.getTarget().equals("NotifyPropertyUpdate")) {
                    // Reloads both property and event subscriptions and sets no result on the
                    // response.
                    thing.loadPropertySubscriptions();
                    thing.loadEventSubscriptions();
                }
				else if( context.getTarget().equals("GetEdgeThings") ) {
					// Answers from this client's registry, not from the addressed thing.
					response.getResponseContext().setResult( getEdgeThings());
				}
                else
                    response.getResponseContext().setResult(
                            thing.handleServiceRequest(context.getTarget(), context.getParameters()));
            }
            else {
                throw new InvalidRequestException("Invalid Invocation Request on [" + context.getEntityName()
                        + "] for [" + context.getCharacteristic() + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            break;
        case WRITE:
            if (context.getCharacteristic() == RESTAPIConstants.Characteristic.Properties) {
                thing.handlePropertyWrite(context.getTarget(), context.getParameters());
            }
            else {
                throw new InvalidRequestException("Invalid Write Request on [" + context.getEntityName() + "] for ["
                        + context.getCharacteristic() + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            break;
        case QUERY:
            if (context.getCharacteristic() == RESTAPIConstants.Characteristic.Properties) {
                response.getResponseContext().setResult(thing.handlePropertyRead(context.getTarget()));
            }
            else {
                throw new InvalidRequestException("Invalid Read Request on [" + context.getEntityName() + "] for ["
                        + context.getCharacteristic() + "]", RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Generates and sends a bind request to the BrilaBex Server
     *
     * @param thing
     *            Name of the Thing to be bound. Th provided name must correspond
     *            to a name of a thing who's metadata exists on the BrilaBex
     *            Server. Additionally, the security context of the provided
     *            credentials must have sufficient permissions to acquire the
     *            specified thing.
     * @throws Exception
     *             Thrown if the BrilaBex Server returns an error code.
     */
    public void bind(String thing) throws Exception {
        bind(Arrays.asList(thing));
    }

    /**
     * The list order follows HashSet iteration order, which is unspecified.
     */
    public void bind(HashSet<String> things) throws Exception {
        bind(Arrays.asList(things.toArray(new String[0])));
    }

    /**
     * Generates and sends a bind request to the BrilaBex Server
     *
     * @param things
     *            List of names corresponding to the Things to be bound. Each of
     *            the provided names must correspond to a name of a thing who's
     *            metadata exists on the BrilaBex Server. Additionally, the
     *            security context of the provided credentials must have
     *            sufficient permissions to acquire each of the specified
     *            things.
     * @throws Exception
     *             Thrown if the BrilaBex Server returns an error code.
     */
    public void bind(List<String> things) throws Exception {
        // Precondition: every name must already be a key in the thing collection, since each is
        // looked up to set its bound flag after success.
        BindRequestMessage bind = new BindRequestMessage();

        bind.getRequestContext().setRequestId(UniqueID.globalCounter());
        bind.getRequestContext().setMethod(RESTAPIConstants.Method.BINDREQUEST);
        bind.getRequestContext().setNames(things);

        // Gateway name and type are attached only when both are non-empty. If only one is set,
        // neither is sent.
        if (StringUtilities.isNonEmpty(getClientConfigurator().getName())
                && StringUtilities.isNonEmpty(getClientConfigurator().getType())) {
            bind.getRequestContext().setGatewayName(getClientConfigurator().getName());
            bind.getRequestContext().setGatewayType(getClientConfigurator().getType());
        }

        ResponseMessage response = _endpoint.sendRequest(bind);

        // Any non-success code throws before a bound flag is touched. A failed bind therefore
        // leaves every thing's flag as it was.
        if (response.getResponseContext().getResultCode() != RESTAPIConstants.StatusCode.STATUS_SUCCESS)
            throw new Exception("Could not bind things: " + response.getResponseContext().getResultMessage());

        for (String thingName : things)
            getThing(thingName).setBound(true);
    }

    /**
     * Generates and sends an unbind request to the BrilaBex Server
     *
     * @param thing
     *            Name of the Thing to be unbound.
     * @throws Exception
     *             Thrown if the BrilaBex Server returns an error code.
     */
    public void unbind(String thing) throws Exception {
        unbind(Arrays.asList(thing));
    }

    /**
     * Same conversion as the bind overload; names are sent in set iteration order.
     */
    public void unbind(HashSet<String> things) throws Exception {
        unbind(Arrays.asList(things.toArray(new String[0])));
    }

    /**
     * Generates and sends an unbind request to the BrilaBex Server
     *
     * @param things
     *            List of names corresponding to the Things to be unbound.
     * @throws Exception
     *             Thrown if the BrilaBex Server returns an error code.
     */
    public void unbind(List<String> things) throws Exception {
        // Uses the same message type as bind; only the method distinguishes an unbind.
        BindRequestMessage bind = new BindRequestMessage();

        bind.getRequestContext().setRequestId(UniqueID.globalCounter());
        bind.getRequestContext().setMethod(RESTAPIConstants.Method.UNBINDREQUEST);
        bind.getRequestContext().setNames(things);

        ResponseMessage response = _endpoint.sendRequest(bind);

        // On failure no bound flag is cleared.
        if (response.getResponseContext().getResultCode() != RESTAPIConstants.StatusCode.STATUS_SUCCESS)
            throw new Exception("Could not unbind things: " + response.getResponseContext().getResultMessage());

        for (String thingName : things) {
            // unbindThing removes the thing from the collection before unbinding it
            VirtualThing boundThing = getThing(thingName);
            if (boundThing != null)
                boundThing.setBound(false);
        }
    }

    @Override
    public void endpointOpened(CommunicationEndpoint endpoint) {
        LOG.info("Communications Endpoint Opened");

        // The failure is only logged so the open notification completes. The things stay unbound
        // until the next open or an explicit bind.
        try {
            bindAllThings();
        }
        catch (Exception e) {
            LOG.error("Unable To Bind Things: " + e.getMessage());
        }
    }

    @Override
    public void endpointClosed(CommunicationEndpoint endpoint) {
        LOG.info("Communications Endpoint Closed");
    }
    
	/**
	 * One row per registered binding name. Apart from the name, every row gets the same fixed
	 * values: host "localhost", port 0, empty path and proto, keepalive 0.
	 */
	private InfoTable getEdgeThings() {
		InfoTable it = new InfoTable();
		
		it.addField( new FieldDefinition( "name", BaseTypes.STRING));
		it.addField( new FieldDefinition( "host", BaseTypes.STRING));
		it.addField( new FieldDefinition( "port", BaseTypes.NUMBER));
		it.addField( new FieldDefinition( "path", BaseTypes.STRING));
		it.addField( new FieldDefinition( "proto", BaseTypes.STRING));
		it.addField( new FieldDefinition( "keepalive", BaseTypes.NUMBER));
		
		for( String name : _virtualThings.getNames()) {
			ValueCollection row = new ValueCollection();
			row.put( "name", new StringPrimitive( name));
			row.put( "host", new StringPrimitive( "localhost"));
			row.put( "port", new NumberPrimitive( 0));
			row.put( "path", new StringPrimitive( ""));
			row.put( "proto", new StringPrimitive( ""));
			row.put( "keepalive", new NumberPrimitive( 0));
			it.addRow( row);
		}
		
		return it;
	}
}
