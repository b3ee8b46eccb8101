/*
 * Routes each inbound message by its runtime type. A ResponseMessage is handed to the pending
 * outbound context with the same request ID. An APIRequestMessage goes to the message processor: a
 * single-part one at once, and a multipart one only after all of its parts are assembled in a
 * pending inbound context. Auth, clear-auth and bind requests also go to the processor. Any other
 * type is rejected. If a request cannot be handled, whether because no processor is configured or
 * because an exception was thrown, the sender gets a ResponseMessage built from the request's own
 * context IDs.
 */
package com.brilabex.communications.server.endpoints;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.communications.common.coordination.RequestSynchronizationContext;
import com.brilabex.communications.common.coordination.ResponseSynchronizationContext;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.AuthRequestMessage;
import com.brilabex.communications.common.messaging.BindRequestMessage;
import com.brilabex.communications.common.messaging.ClearAuthRequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation of ServerCommunicationEndpoint dispatches inbound messages: responses are matched to their pending
 * outbound requests, and requests are passed to the configured message processor.
 */
public class DispatchingServerEndpoint extends ServerCommunicationEndpoint {

  /**
   * Static, so every endpoint instance writes to one logger; the debug calls below are guarded by
   * isDebugEnabled so the message is not formatted when debug is off.
   */
  protected static Logger _logger = LoggerFactory.getLogger(DispatchingServerEndpoint.class);
  
  /**
   * Creates a dispatching server endpoint.
   * 
   * @param id - the ID for the Endpoint object
   */
  public DispatchingServerEndpoint(Integer id) {
    super(id);
  }

  /**
   * This implementation routes messages to the appropriate handlers
   */
  @Override
  public void messageReceived(BrilabexMessage message) {
    // Called before the try block, so an exception thrown here reaches the caller of
    // messageReceived instead of being turned into an error response.
    cleanupDeadRequests();
    
    try {
      
      if (message instanceof ResponseMessage) {
        // Responses are matched by request ID alone. A null means no request is waiting, and that
        // case is only logged.
        ResponseSynchronizationContext sync = getPendingOutboundRequests().get(message.getContext().getRequestId());
        if (sync != null) {
          sync.processResponse((ResponseMessage) message);
          if(_logger.isDebugEnabled()) {
            _logger.debug("RESPONSE received [endpoint id: {}, duration: {}], {}", getId(), sync.getDuration(), message);
          }
        } else {
          _logger.warn("NULL MessageSynchronizationContext! Request either timed-out waiting for this response, or it was received by mistake: {}",
              message);
        }
        
      } else if (message instanceof APIRequestMessage) {
        if(_logger.isDebugEnabled()) {
          _logger.debug("API REQUEST received [endpoint id: {}] {}", getId(), message);
        }
        
        if (message.isMultipart()) {
          // Captured up front because it is reused both in the error response and in the cleanup
          // warning.
          int requestId = message.getContext().getRequestId();
              
          /**
           * Look up (or start) the pending context for this fragmented request
           */
          RequestSynchronizationContext sync = checkPendingInboundRequest((APIRequestMessage) message);
          
          /**
           * Add this part to the request being assembled
           */
          sync.processRequest((APIRequestMessage) message);
              
          /**
           * If all parts of the message have been assembled 
           */
          if (sync.isCompleted()) {
                
            // Only assigned on the no-processor branch; the processor branch never reads it.
            String errorMsg;

            // The finally removes the assembled context under the message's compound ID even if
            // process throws, and that exception then reaches the outer catch, which replies with
            // STATUS_INTERNAL_ERROR.
            try {
              if (getMessageProcessor() != null) {
                getMessageProcessor().process(sync.getRequest(), this);
              } else {
                errorMsg = String.format("No MessageProcessor is configured, message has been rejected: %s", message);
                _logger.warn(errorMsg);

                // For a multipart request, the endpoint and session IDs come from the final part
                // received, the one that completed the assembly.
                ResponseMessage errorResponse = new ResponseMessage(requestId, message.getContext().getEndpointId(), message.getContext().getSessionId(),
                    RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, errorMsg, null);

                sendResponse(errorResponse);
              }
            } finally {     
              /**
               * Clean up
               */
              RequestSynchronizationContext removedContext = getPendingInboundRequests()
                  .remove(message.getContext().getCompoundId());
              
              // A missing context is only logged, since the request has already been processed or
              // rejected by this point.
              if(removedContext == null) {
                _logger.warn("RequestSynchronizationContext [request id: {}] was not found during cleanup.", requestId);
              }
            }
          }

        } else {
          // Single-part requests skip the pending-context step and are processed as received.
          if (getMessageProcessor() != null) {
            getMessageProcessor().process(message, this);
          } else {
            String errorMsg = String.format("No MessageProcessor is configured, message has been rejected: %s", message);
            _logger.warn(errorMsg);

            ResponseMessage errorResponse = new ResponseMessage(message.getContext().getRequestId(), message.getContext().getEndpointId(), message.getContext()
                .getSessionId(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, errorMsg, null);

            sendResponse(errorResponse);
          }
        }
      } else if ((message instanceof AuthRequestMessage) || (message instanceof ClearAuthRequestMessage) || (message instanceof BindRequestMessage)) {
        if(_logger.isDebugEnabled()) {
          if (message instanceof AuthRequestMessage) {
            _logger.debug("AUTH REQUEST received [endpoint id: {}] {}", getId(), message);
          } else if (message instanceof ClearAuthRequestMessage) {
            _logger.debug("CLEAR AUTH REQUEST received [endpoint id: {}] {}", getId(), message);
          } else if (message instanceof BindRequestMessage) {
            _logger.debug("BIND REQUEST received [endpoint id: {}] {}", getId(), message);
          }
        }
        
        // Auth, clear-auth and bind requests are all handed to the processor as they are, with no
        // multipart handling.
        if (getMessageProcessor() != null) {
          getMessageProcessor().process(message, this);
        } else {
          String errorMsg = String.format("No MessageProcessor is configured, message has been rejected: %s", message);
          _logger.warn(errorMsg);

          ResponseMessage errorResponse = new ResponseMessage(message.getContext().getRequestId(), message.getContext().getEndpointId(), message.getContext()
              .getSessionId(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, errorMsg, null);

          sendResponse(errorResponse);
        }
      } else {
        // An unknown type is answered with STATUS_BAD_REQUEST, while a missing processor gives
        // STATUS_INTERNAL_ERROR.
        String errorMsg = String.format("Unsupported message type received, message has been rejected: %s", message); 
        _logger.warn(errorMsg);

        ResponseMessage errorResponse = new ResponseMessage(message.getContext().getRequestId(), message.getContext().getEndpointId(), message.getContext()
            .getSessionId(), RESTAPIConstants.StatusCode.STATUS_BAD_REQUEST, errorMsg, null);

        // If this send throws, the outer catch logs the error but sends nothing more, because the
        // message matches none of the request types it checks.
        sendResponse(errorResponse);
      }
    } catch (Exception e) {
      String errorMsg = String.format("Error trying to process message: %s %s", e.getMessage(), message); 
      _logger.error(errorMsg, e);

      // Only the four request types get an error reply; a ResponseMessage that fails is only
      // logged, so no reply is ever sent to a response.
      if ((message instanceof APIRequestMessage) || (message instanceof AuthRequestMessage) || (message instanceof ClearAuthRequestMessage)
          || (message instanceof BindRequestMessage)) {
        // A nested try keeps a failure while sending the error reply from escaping
        // messageReceived; that second failure is only logged.
        try {
          ResponseMessage errorResponse = new ResponseMessage(message.getContext().getRequestId(), message.getContext().getEndpointId(), message.getContext()
              .getSessionId(), RESTAPIConstants.StatusCode.STATUS_INTERNAL_ERROR, errorMsg, null);

          sendResponse(errorResponse);
        } catch (Exception x) {
          _logger.error("Unable to send ERROR response back to caller: {}", x.getMessage(), x);
        }
      }
    }
  }
}
