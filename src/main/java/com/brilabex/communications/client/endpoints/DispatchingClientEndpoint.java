/*
 * Routes each message arriving at a client endpoint. A response completes the pending outbound
 * request with the same request id. An API request goes to the configured message processor; a
 * multipart request is first gathered in a pending inbound context until all parts are in.
 * Messages of other types, and requests that arrive when no processor is set, get an error
 * response. Any exception raised while handling is logged and not passed on to the caller.
 */
package com.brilabex.communications.client.endpoints;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.common.coordination.RequestSynchronizationContext;
import com.brilabex.communications.common.coordination.ResponseSynchronizationContext;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatchingClientEndpoint extends ClientCommunicationEndpoint {

    protected static Logger _logger = LoggerFactory.getLogger(DispatchingClientEndpoint.class);

    public DispatchingClientEndpoint(ClientConfigurator config) throws Exception {
        super(config);
    }

    public DispatchingClientEndpoint(int id, ClientConfigurator config) throws Exception {
        super(id, config);
    }

    @Override
    public void messageReceived(BrilabexMessage message) {
        // routine cleanup
        this.cleanupDeadRequests();

        try {
            if (message instanceof ResponseMessage) {
                // Matched by request id; null means no request is waiting, e.g. it timed out and
                // was cleaned up, and the response is only logged.
                ResponseSynchronizationContext sync =
                        this.getPendingOutboundRequests().get(message.getContext().getRequestId());

                if (sync != null) {
                    sync.processResponse((ResponseMessage) message);
                    if (_logger.isDebugEnabled())
                        _logger.debug("RESPONSE received [endpoint id: {}, duration: {}] {}", getId(), sync.getDuration(), message);
                } else {
                    _logger.warn("NULL MessageSynchronizationContext!  Request either timed-out waiting for this response, or it was received by mistake: {}", message);
                }
            } else if (message instanceof APIRequestMessage) {
                if (_logger.isDebugEnabled())
                    _logger.debug("API REQUEST received [endpoint id: {}] {}", getId(), message);

                if (message.isMultipart()) {
                    int requestId = message.getContext().getRequestId();

                    RequestSynchronizationContext sync = this.checkPendingInboundRequest((APIRequestMessage) message);

                    // Each part is fed into the context for this request, and only once the
                    // context reports completion is the assembled request handed on.
                    sync.processRequest((APIRequestMessage) message);
                    // if we have completed the sync, then process the request
                    if (sync.isCompleted()) {
                        try {
                            if (getMessageProcessor() != null) {
                                getMessageProcessor().process(sync.getRequest(), this);
                            } else {
                                String errorMsg = String.format("No MessageProcessor is configured, message has been rejected: %s", message);
                                _logger.warn(errorMsg);
                                // The error reply reuses the request's id, endpoint id and session
                                // id so that the sender can match it.
                                ResponseMessage errorResponse = new ResponseMessage(requestId,
                                        message.getContext().getEndpointId(),
                                        message.getContext().getSessionId(),
                                        RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR,
                                        errorMsg, null);
                                this.sendResponse(errorResponse);
                            }
                        } finally {
                            // Removal by compound id sits in a finally block, so the context is
                            // dropped even if processing or the error reply throws.
                            RequestSynchronizationContext removedContext =
                                    this.getPendingInboundRequests().remove(message.getContext().getCompoundId());
                            if (removedContext == null) {
                                _logger.warn("RequestSynchronizationContext [request id: {}] was not found during cleanup.", requestId);
                            }
                        }
                    }
                } else {
                    if (getMessageProcessor() != null) {
                        getMessageProcessor().process(message, this);
                    } else {
                        String errorMsg = String.format("No MessageProcessor is configured, message has been rejected: %s", message);
                        _logger.warn(errorMsg);
                        ResponseMessage errorResponse = new ResponseMessage(
                                message.getContext().getRequestId(),
                                message.getContext().getEndpointId(),
                                message.getContext().getSessionId(),
                                RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR,
                                errorMsg, null);
                        this.sendResponse(errorResponse);
                    }
                }
            } else {
                String errorMsg = String.format("Unsupported message type received, message has been rejected: %s", message);
                _logger.warn(errorMsg);
                // Unknown message types get a bad-request status, while a missing processor gets
                // an internal-error status.
                ResponseMessage errorResponse = new ResponseMessage(
                        message.getContext().getRequestId(),
                        message.getContext().getEndpointId(),
                        message.getContext().getSessionId(),
                        RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST,
                        errorMsg, null);
                this.sendResponse(errorResponse);
            }

        } catch (Exception e) {
            // Passing the exception itself as the last argument logs its stack trace along with
            // the message.
            _logger.error("*** UNHANDLED EXCEPTION trying to process message*** {}", e.getMessage(), e);
        }
    }
}
