/*
 * Runs the server side of the communication channel: it builds endpoints that pass each incoming
 * message back to process, which branches on the message type. Authentication requests resolve a
 * user from the security claims and reuse or create an entry in the session cache; clear-auth
 * requests drop that entry. Bind and unbind requests change the endpoint binding registry and can
 * create and start a gateway Thing. API requests are checked against the session cache for a
 * security context and then queued on the WS execution subsystem; any other message gets a
 * bad-request reply. The session cache is created in initializeModule, so messages must not be
 * processed before that. Between startModule and stopModule the module also observes the binding
 * registry and passes binding changes on to Things that implement IEndpointBindingObserver.
 */
package com.brilabex.communications.server.modules;

import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.EndpointBindingRegistry;
import com.brilabex.communications.common.endpoints.IEndpointBindingObserver;
import com.brilabex.communications.common.endpoints.IEndpointBindingRegistryObserver;
import com.brilabex.communications.common.endpoints.IMessageProcessor;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.BindRequestMessage;
import com.brilabex.communications.common.messaging.ClearAuthRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.security.NotAuthorizedException;
import com.brilabex.communications.server.endpoints.DispatchingServerEndpoint;
import com.brilabex.communications.server.security.BrilabexSessionCache;
import com.brilabex.communications.server.security.BrilabexSessionCacheEntry;
import com.brilabex.entities.utils.ThingTemplateUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.applicationkeys.ApplicationKey;
import com.brilabex.security.authentication.BaseAuthenticator;
import com.brilabex.security.authentication.Credentials;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.ApplicationKeyManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.subsystems.wsexecution.WSExecutionProcessingSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.webservices.context.ThreadLocalContext;
import com.brilabex.webservices.context.WSExecutionContext;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

/**
 * 
 * DispatchingServerCommunicationModule
 *
 * <p>A ServerCommunicationModule that handles authentication, bind and unbind requests and
 * dispatches incoming APIRequest messages to the WS execution subsystem.
 * </p>
 *
 */
public class DispatchingServerCommunicationModule extends ServerCommunicationModuleBase
	implements IMessageProcessor, IEndpointBindingRegistryObserver {
	
	protected static Logger _logger = LogUtilities.getInstance().getApplicationLogger(DispatchingServerCommunicationModule.class);
	
	/**
	 * Requests are handed to the execution subsystem asynchronously.
	 */
	protected static final boolean USE_ASYNC = true;
	
	// Local cache for BrilaBex sessions
	private BrilabexSessionCache _brilabexSessionCache = null;
	
	/**
	 * Gives subclasses the session cache; it is null until initializeModule has run.
	 */
	protected BrilabexSessionCache getBrilabexSessionCache() {
		return _brilabexSessionCache;
	}
	
	@Override
	protected void initializeModule() throws Exception {
		super.initializeModule();
		// The base initialization runs first, then a new cache is created, so initializing again
		// drops every session known before.
		_brilabexSessionCache = new BrilabexSessionCache();
	}
	
	@Override
	protected void startModule() throws Exception {
		if (_logger.isInfoEnabled()) {
			_logger.info("Registering as EndpointBinding Registry Observer");
		}
		// From here on, binding changes reach endpointBindingAdded and endpointBindingRemoved
		// below.
		registerObserver(this);
	}
	
	@Override
	protected void stopModule() throws Exception {
		if (_logger.isInfoEnabled()) {
			_logger.info("Un-registering as EndpointBinding Registry Observer");
		}
		// After this, binding changes no longer reach Things.
		unregisterObserver(this);
	}
	
	@Override
	protected CommunicationEndpoint createNewEndpoint(Integer endpointId) {
		// Each endpoint dispatches its messages back to this module
		CommunicationEndpoint serverEndpoint = new DispatchingServerEndpoint(endpointId);
		// Every message received on the endpoint goes to process in this module, and the endpoint
		// is tied to this module as its container.
		serverEndpoint.setMessageProcessor(this);
		serverEndpoint.registerContainer(this);
		return serverEndpoint;
	}
	
	@Override
	protected ResponseMessage authenticateConnection(AuthRequestMessage authRequest, Integer authenticatingEndpointId) throws NotAuthorizedException {
		// Called from registerServerConnection in the base class; the session id put in this
		// response is what the base class reads back and stores on a new endpoint. A
		// NotAuthorizedException is passed up unchanged.
		BrilabexSessionCacheEntry session = processAuthenticateMessage(authRequest, authenticatingEndpointId);
		return new ResponseMessage(authRequest.getRequestContext().getRequestId(),
				authenticatingEndpointId, session.getSessionId(), StatusCode.STATUS_SUCCESS, null, null);
	}
	
	@Override
	public void removeEndpoint(Integer endpointId) throws Exception {
		// The name is read before the base removal, since the endpoint may no longer be found by
		// id once it has been removed.
		String removedEndpointName = null;
		// Find any thing associated with the endpoint directly
		CommunicationEndpoint removedEndpoint = getEndpoints().get(endpointId);
		if (removedEndpoint != null) {
			removedEndpointName = removedEndpoint.getName();
		}
		
		// Then proceed with endpoint removal
		super.removeEndpoint(endpointId);
		
		// If the endpoint was directly associated with a Thing, remove it if it's transient
		if (StringUtilities.isNonEmpty(removedEndpointName)) {
			// The endpoint name can be a gateway name set by processBindMessage; a Thing with that
			// name is removed only if it is transient, so a persistent Thing with the same name is
			// kept.
			Thing endpointThing = ThingManager.getInstance().getEntityDirect(removedEndpointName);
			if (endpointThing != null && endpointThing.isTransient()) {
				ThingManager.getInstance().removeTransientThing(endpointThing);
			}
		}
	}
	
	/**
	 *  Process incoming message
	 *
	 * 	@param message - incoming BrilabexMessage
	 *	@param remoteEndpoint - endpoint the message was received on
	 */
	@Override
	public void process(BrilabexMessage message, CommunicationEndpoint remoteEndpoint) throws Exception {

		// Authentication failures are turned into error replies sent on the same endpoint rather
		// than thrown out of process.
		if (message instanceof AuthRequestMessage) {
			AuthRequestMessage authRequest = null;
			try {
				authRequest = (AuthRequestMessage) message;
				try {
					// The binary content must be decoded before the claims can be read; if
					// decoding fails, the catch below sends a bad-request reply built from the
					// exception.
					authRequest.getRequestContext().initializeFromBinary(authRequest.getContent());
				} catch (Exception x) {
					throw new NotAuthorizedException(authRequest, StatusCode.STATUS_BAD_REQUEST,
							"DispatchingServerCommunicationModule: Could not initialize AuthRequest from data");

				}
				// The session is tied to the id of the endpoint the message arrived on, not to any
				// id in the message.
				Integer authenticatingEndpointId = remoteEndpoint.getId();
				BrilabexSessionCacheEntry session = processAuthenticateMessage(authRequest, authenticatingEndpointId);
				
				/* Send Success Response */
				ResponseMessage response = generateAuthResponseMessage(authRequest.getRequestContext().getRequestId(),
						authRequest.getContext().getEndpointId(), session.getSessionId(), StatusCode.STATUS_SUCCESS);
				remoteEndpoint.sendResponse(response);

			} catch (NotAuthorizedException x) {
				// The NotAuthorizedException already holds the ready-made error reply for this
				// request.
				_logger.error("Authentication request failed: {}", x.getMessage());
				ResponseMessage errorResponse = x.getErrorResponse();
				remoteEndpoint.sendResponse(errorResponse);

			}  catch (InvalidRequestException ivr) {
				_logger.error("Authentication request failed: {}", ivr.getMessage());
				// No session exists on this path, so the reply carries session id -1 and the
				// status code taken from the exception.
				ResponseMessage errorResponse = generateAuthResponseMessage(authRequest.getRequestContext().getRequestId(),
						authRequest.getContext().getEndpointId(), -1, ivr.getStatusCode());
				remoteEndpoint.sendResponse(errorResponse);
			}
		} else if (message instanceof ClearAuthRequestMessage) {
			ClearAuthRequestMessage clearAuthRequest = (ClearAuthRequestMessage) message;
			// The session id to clear comes from the message context, which must carry one; a null
			// id would fail at intValue below.
			clearAuthRequest.getRequestContext().initializeFromBinary(clearAuthRequest.getContent());
			
			Integer brilabexSessionId = message.getContext().getSessionId();
			
			// A clear for a session the cache does not remove, such as a second clear of the same
			// id, is answered with NOT_FOUND rather than SUCCESS.
			boolean removed = getBrilabexSessionCache().removeSession(brilabexSessionId);
			StatusCode rc = (removed ? StatusCode.STATUS_SUCCESS : StatusCode.STATUS_NOT_FOUND);
			
			ResponseMessage response = new ResponseMessage(
					message.getContext().getRequestId(),
					message.getContext().getEndpointId(), 
					brilabexSessionId.intValue(), rc, // result code
					null, null);
			
			remoteEndpoint.sendResponse(response);

		} else if (message instanceof BindRequestMessage) {
			BindRequestMessage bind = (BindRequestMessage) message;
			ResponseMessage response = null;
			// The content must be decoded first, because the method that picks bind or unbind is
			// read from it.
			bind.getRequestContext().initializeFromBinary(bind.getContent());
			
			if (bind.getRequestContext().getMethod() == Method.BINDREQUEST) {
				response = processBindMessage(bind, remoteEndpoint);
			} else if(bind.getRequestContext().getMethod() == Method.UNBINDREQUEST) {
				response = processUnbindMessage(bind, remoteEndpoint);
			} else {
				String errorMsg = String.format("invalid method for BindRequestMessage [method: %s]",
						bind.getRequestContext().getMethod().toString());
				// Any other method escapes process as an exception, and no reply is sent for it.
				throw new Exception(errorMsg);
			}
			
			remoteEndpoint.sendResponse(response);

		} else if (message instanceof APIRequestMessage) {

			// The security context is looked up for this endpoint id, so a session created on
			// another endpoint does not authorize requests here.
			Integer authenticatedEndpointId = remoteEndpoint.getId();
			
			try {
				APIRequestMessage request = (APIRequestMessage) message;
				
				// If no security context is found, the NotAuthorizedException is caught at the
				// outer catch, its error reply is sent, and nothing is queued.
				SecurityContext securityContext = getBrilabexSessionCache().lookupSecurityContext(request, authenticatedEndpointId);
				
				// The execution context wraps the endpoint so that the response can later be
				// committed on it.
				WSExecutionContext context = new WSExecutionContext(remoteEndpoint);
				try {
					context.getRequestContext().initializeFromBinary(message.getContent());
					
					// force writes
					context.getRequestContext().setForceWrites(true);
					
					// ensure response ids are the same as the request
					context.getResponseContext().setRequestId(context.getRequestContext().getRequestId());
					// The response takes the request and endpoint ids of the request so the caller
					// can match the reply to its request.
					context.getResponseContext().setEndpointId(context.getRequestContext().getEndpointId());
					WSExecutionProcessingSubsystem.getSubsystemInstance().addExecutionRequest(context, securityContext);
				} catch (Exception ex) {
					_logger.error("Error executing APIRequest Message: {}, sending ERROR ResponseMessage to caller!", ex.getMessage(), ex);

					// A failure while decoding or queuing still answers the caller, with an
					// internal-error response committed through the same context.
					context.getResponseContext().setResultCode(StatusCode.STATUS_INTERNAL_ERROR);
					context.getResponseContext().setResultMessage(ex.getMessage());
					context.commitResponse();
				}
				
			} catch (NotAuthorizedException x) {
				ResponseMessage errorResponse = x.getErrorResponse();
				remoteEndpoint.sendResponse(errorResponse);
			}
		} else {
			String errorMsg = String.format("Rejecting message [%s] because it was not a Request, attempting to send error response.", message);
			_logger.error(errorMsg);
			// The reply echoes the request, endpoint and session ids from the rejected message.
			ResponseMessage errorResponse = new ResponseMessage(message.getContext().getRequestId(), message.getContext().getEndpointId(),
					message.getContext().getSessionId(),
					StatusCode.STATUS_BAD_REQUEST, errorMsg, null);
			remoteEndpoint.sendResponse(errorResponse);
		}
	}
	

	/**
	 * Always returns a reply: any exception, including a NotAuthorizedException from creating the
	 * gateway Thing, is caught below and gives INTERNAL_ERROR with the exception's message.
	 */
	protected ResponseMessage processBindMessage(BindRequestMessage message, CommunicationEndpoint localResolvingEndpoint) {
			
		if (_logger.isTraceEnabled()) {
			_logger.trace("Processing Bind admin message [msg id: {}]",message.getRequestContext().getRequestId());
		}
		
		ResponseMessage response = new ResponseMessage();
		// The reply echoes the request and endpoint ids of the bind request.
		response.getResponseContext().setRequestId(message.getRequestContext().getRequestId());
		response.getResponseContext().setEndpointId(message.getRequestContext().getEndpointId());
		
		try {
			
			// Add the incoming bindings array to the local resolving endpoint
			addEndpointRegistryBindings(message.getRequestContext().getNames(), localResolvingEndpoint);
			
			// If we received a gateway name and type, also register our local endpoint against that name
			// and create the gateway Thing, if we have to. The local endpoint represents the gateway.
			String gatewayName = message.getRequestContext().getGatewayName();
			String gatewayType = message.getRequestContext().getGatewayType();
			// Both the gateway name and the gateway type must be non-empty; with only a name, the
			// listed names are bound but the endpoint is not renamed.
			if (StringUtilities.isNonEmpty(gatewayName)
					&& StringUtilities.isNonEmpty(gatewayType)) {
				// Name the endpoint after the gateway
				localResolvingEndpoint.setName(gatewayName);
				// If a Thing with this name already exists, it is not recreated, and the gateway
				// name is not bound here unless it was among the request's names.
				if (!ThingManager.getInstance().hasEntity(gatewayName)) {
					// create the gateway thing as super user
					ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());
					try {
						Thing gatewayThing = ThingTemplateUtilities.createThingFromTemplate(gatewayType, gatewayName, gatewayName, false);
						gatewayThing.setEnabled(true);
						gatewayThing.start();
						// The name is bound only after the Thing has been created and started, so
						// a binding-added notification for the name can find the Thing.
						addEndpointRegistryBinding(gatewayName, localResolvingEndpoint);
					} catch (Exception e) {
						throw new NotAuthorizedException(message,
								StatusCode.STATUS_UNAUTHORIZED, e.getMessage(), e);
					} finally {
						ThreadLocalContext.clearSecurityContext();
					}
				}
				
			}
			
			response.getResponseContext().setResultCode(StatusCode.STATUS_SUCCESS);

		} catch (Exception e) {
			_logger.warn("Bind request failed [msg id: {}]",message.getRequestContext().getRequestId(), e);
			response.getResponseContext().setResultCode(StatusCode.STATUS_INTERNAL_ERROR);
			response.getResponseContext().setResultMessage(e.getMessage());
			
		}
		
		return response;
	}
	
	/**
	 * The request id comes from the request context, while the endpoint and session ids come from
	 * the message context; any exception, for example from a null names list, gives an
	 * INTERNAL_ERROR reply.
	 */
	protected ResponseMessage processUnbindMessage(BindRequestMessage message, CommunicationEndpoint sourceEndpoint) {
		
		if (_logger.isTraceEnabled()) {
			_logger.trace("Processing Unbind admin message [msg id: {}]",message.getRequestContext().getRequestId());
		}
		
		ResponseMessage response = null;
		try {
			// Get all bound names from the request message
			List<String> bindings = message.getRequestContext().getNames();
			
			EndpointBindingRegistry registry = getEndpointBindingRegistry();
			for (String binding : bindings) {
				// Make sure the source endpoint is currently bound on the binding name
				CommunicationEndpoint current = registry.getBindingToEndpointMap().get(binding);
				// The check compares references, so a name that another endpoint has since bound
				// is left in place and only logged; for example, an unbind from endpoint A after
				// endpoint B has taken the name keeps B's binding.
				if (current == sourceEndpoint) {
					removeEndpointBinding(binding);
				} else {
					_logger.warn("Unbind request received on endpoint {} for thing {}, but thing already bound to endpoint {}",
							sourceEndpoint, binding, current);
				}
			}

			response = new ResponseMessage(
					message.getRequestContext().getRequestId(), 
					message.getContext().getEndpointId(), 
					message.getContext().getSessionId(), 
					StatusCode.STATUS_SUCCESS);
			
		} catch (Exception e) {
			response = new ResponseMessage(
					message.getRequestContext().getRequestId(), 
					message.getContext().getEndpointId(), 
					message.getContext().getSessionId(), 
					StatusCode.STATUS_INTERNAL_ERROR,
					e.getMessage(),
					null);
		}

		return response;
	}

	/**
	 * 	Process Authenticate Message
	 */
	protected BrilabexSessionCacheEntry processAuthenticateMessage(AuthRequestMessage authRequest, Integer authenticatingEndpointId) throws NotAuthorizedException {
		
		// Resolves a user id from the claims, then reuses the session this endpoint already has
		// for the message's session id, or creates a new one. Each rejection is thrown as a
		// NotAuthorizedException with UNAUTHORIZED status.
		BrilabexSessionCacheEntry session = null;
		
		if (_logger.isTraceEnabled()) {
			_logger.trace("Processing Authenticate admin message [msg id: {}]",authRequest.getRequestContext().getRequestId());
		}
		try {
			/*
			 * Resolve the userId from either the BrilaBex security claims, or from the ApplicationKey
			 */
			String userId = null;
			SecurityClaims claims = authRequest.getRequestContext().getSecurityClaims();
			if (claims == null) {
				StatusCode rc = StatusCode.STATUS_UNAUTHORIZED;
				throw new NotAuthorizedException(authRequest, rc, "missing SecurityClaims, must provide Username/Password or AppKey");
			} 
			
			HashMap<String, String> claimsMap = claims.getClaims();
			// When both a userid and an appKey claim are present, userid wins; a missing password
			// is checked as an empty string.
			if (claimsMap.containsKey("userid")) {
				userId = claimsMap.get("userid");
				String password = "";
				if (claimsMap.containsKey("password")) {
					password = claimsMap.get("password");
				}
				BaseAuthenticator.validateCredentials(userId, password);
			} else if (claimsMap.containsKey("appKey")) {
				String appKeyId = claimsMap.get("appKey");
				// With an app key, the user comes from the key's user name reference, not from the
				// claims.
				ApplicationKey appKey = ApplicationKeyManager.getInstance().getApplicationKeyByID(appKeyId);
				if (appKey != null) {
					// Use userId explicitly defined in the ApplicationKey
					Credentials credentials = new Credentials(appKey.getUserNameReference());
					userId = credentials.getUserId();
				} else {
					StatusCode rc = StatusCode.STATUS_UNAUTHORIZED;
					throw new NotAuthorizedException(authRequest, rc, "invalid AppKey SecurityClaim provided");
				}
			} else {
				StatusCode rc = StatusCode.STATUS_UNAUTHORIZED;
				throw new NotAuthorizedException(authRequest, rc, "invalid SecurityClaims provided, must be Username/Password or AppKey");
			}
			
			Integer existingSessionId = authRequest.getContext().getSessionId();
			// When the same endpoint authenticates again with its current session id, it keeps
			// that session; otherwise a new entry is created for this endpoint and user.
			session = getBrilabexSessionCache().lookupSession(existingSessionId, authenticatingEndpointId);
			if (session == null) {
				session = getBrilabexSessionCache().createNewSessionEntry(authenticatingEndpointId, userId);
			}
		
		} catch (InvalidRequestException x) {
			// Any InvalidRequestException raised in the try block is rethrown as UNAUTHORIZED,
			// keeping its message and cause.
			StatusCode rc = StatusCode.STATUS_UNAUTHORIZED;
			throw new NotAuthorizedException(authRequest, rc, x.getMessage(),x);
		}
		
		return session;
	}
	
	private ResponseMessage generateAuthResponseMessage(Integer msgId, Integer endpointId, Integer sessionId, StatusCode code) {
		return new ResponseMessage(msgId, endpointId, sessionId, code, null, null);
	}
	
	// **********************************************************************************************************
	// ** registry observer interface related methods
	// **********************************************************************************************************
	
	@Override
	public void endpointBindingAdded(String bindingId, CommunicationEndpoint endpoint) {
		// Resolves the binding id to a Thing name and hands the endpoint only to Things that
		// implement IEndpointBindingObserver. Exceptions are logged and not thrown, so a failing
		// Thing does not stop the binding from being added.
		try {
			String name = ThingUtilities.getActualThingName(bindingId);
			if(name != null) {
				Thing thing = ThingUtilities.findThingDirect(name);
				if(thing != null) {
					if(thing instanceof IEndpointBindingObserver) {
						if (_logger.isInfoEnabled()) {
							_logger.info("Dynamically binding observer [name: {}]",bindingId);
						}
						IEndpointBindingObserver observer = (IEndpointBindingObserver)thing;
						observer.bindEndpoint(endpoint);
					} else {
						_logger.warn("Thing [" + name + "] is not a ConnectedThing");
					}
				}
			} else if (_logger.isInfoEnabled()) {
				_logger.info("No bound thing was found for [" + bindingId + "]");
			}
		} catch(Exception x) {
			_logger.warn("Unable to activate the IEndpointBindingObserver [observer: {}, endpoint: {}]", bindingId,endpoint.getId(),x);
		}
	}
	
	@Override
	public void endpointBindingRemoved(String bindingId) {
		// Mirrors endpointBindingAdded: the matching observer Thing is told to drop its endpoint.
		// Exceptions are logged and not thrown, so the binding is still removed.
		try {
			String name = ThingUtilities.getActualThingName(bindingId);
			if(name != null) {
				Thing thing = ThingUtilities.findThingDirect(name);
				if(thing != null) {
					if(thing instanceof IEndpointBindingObserver) {
						if (_logger.isInfoEnabled()) {
							_logger.info("Dynamically de-activing observer [name: {}]",bindingId);
						}
						IEndpointBindingObserver observer = (IEndpointBindingObserver)thing;
						observer.unbindEndpoint();
					} else {
						_logger.warn("Thing [" + name + "] is not a ConnectedThing");
					}
				} else {
					_logger.info("No Remote Thing was found for [" + name + "]");
				}
			} else {
				_logger.info("No Remote Thing was found for [" + bindingId + "]");
			}
		} catch(Exception x) {
			_logger.warn("Unable to de-activate the IEndpointBindingObserver [observer: {}]", bindingId,x);
		}
	}
}
