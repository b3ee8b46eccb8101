/*
 * Decodes one received frame into a typed message. The header is a version byte that must be 1, a
 * code byte, then request, endpoint and session IDs as four-byte ints, and a multipart flag byte.
 * When that flag is nonzero, packet index, packet count and block size follow as shorts. A request
 * code selects an API, auth, clear-auth or bind message by its method, and any other code builds a
 * response. Each message keeps the whole raw array and records how many bytes were consumed as its
 * header size.
 */
package com.brilabex.communications.common.messaging;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.relationships.RelationshipTypes;

/**
 * Factory class to return the appropriate message type based on our initial byte data
*/
public class BrilabexMessageFactory {
    /**
     * Reads the code from the message, and instantiates the appropriate object
     *    
     * @param rawmessage raw message content to parse
     * @return created Brilabex message
     * @throws Exception for any parse errors
     */
    @SuppressWarnings("resource")
	public static BrilabexMessage fromBinary (byte[] rawmessage) throws Exception {
    	BrilabexMessage 		message = null;
        
    	FastByteArrayInputStream 		bis = new FastByteArrayInputStream(rawmessage);
    	EnhancedDataInputStream			dis = new EnhancedDataInputStream(bis);
    	try {
        	short					packetIndex = 0;
        	short					packetCount = 0;
        	short					blockSize = 0;
            byte 					version;
            byte 					code;       
            int 					requestId;
            int 					endpointId;
            int 					sessionId;
            byte 					isMultipart;

        	// Byte 0 is checked first, and any version other than 1 fails with an invalid-protocol
        	// status.
        	version = dis.readByte();
    		if(version != 1) {
    			dis.close();
    			throw new InvalidRequestException ("Invalid Protocol Version [" + version + "]", RESTAPIConstants.StatusCode.STATUS_INVALID_PROTOCOL_VERSION);
    		}
    		code = dis.readByte();
    		// These reads place endpointId at bytes 6 to 9 and sessionId at bytes 10 to 13, the
    		// offsets the message classes overwrite in place when IDs are reassigned.
    		requestId = dis.readInt(); 
    		endpointId = dis.readInt(); 
    		sessionId = dis.readInt();
    		isMultipart = dis.readByte();
    	
    		// With the flag set, the fixed header grows from 15 to 21 bytes; otherwise all three
    		// values stay 0, so isMultipart() reports false.
    		if(isMultipart != 0) {
    			packetIndex = dis.readShort();
    			packetCount = dis.readShort();
    			blockSize = dis.readShort();
    		}
    		
            if (RESTAPIConstants.isRequest (code)) {
	            RESTAPIConstants.Method method = RESTAPIConstants.Method.fromCode(code);
	            if (method.isAPIRequest()) {
	                byte 											entityTypeCode = dis.readByte();
	                RelationshipTypes.BrilabexEntityTypes 			entityType = null;
	                try {
	                	entityType = RelationshipTypes.BrilabexEntityTypes.fromCode(entityTypeCode);
	                }
	                catch (Exception eDecode) {
       	    			dis.close();
	                	// An unknown entity type code is reported with a not-acceptable status
	                	// instead of the raw decode error.
	                	throw new InvalidRequestException("Invalid Entity Type Code Received : [" + entityTypeCode + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
	                }
	                String 								entityName = dis.readUTF8();
					        		
	                message = new APIRequestMessage(
	            		rawmessage,
	                	method,
	                	requestId,
	                	endpointId,
	                	sessionId,
	                	entityType,
	                	entityName);
		            // Header size is taken after the entity name and before the characteristic and
		            // target, so those two count as body.
		            message.setHeaderSize((short)bis.position());
					        		
	                 // Characteristic and target are present only in a single-part frame or in the
	                 // packet with index 1; later packets leave them unset.
	                 if(isMultipart == 0 || (isMultipart != 0 && packetIndex == 1)) {
	                	byte characteristicCode = dis.readByte();
	                	RESTAPIConstants.Characteristic characteristic = null;
	                	try {
	                		characteristic = RESTAPIConstants.Characteristic.fromCode(characteristicCode);
	                	} catch(Exception eDecode) {
	       	    			dis.close();
	                		throw new InvalidRequestException("Invalid Characteristic Code Received : [" + characteristicCode + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
	                	}
	                	String target = dis.readUTF8();
				                	
	                	((APIRequestMessage)message).getRequestContext().setCharacteristic(characteristic);
	                	((APIRequestMessage)message).getRequestContext().setTarget(target);
	                }
	            }
	            else if(method.isAuthRequest()) {
	            	message = new AuthRequestMessage(
	            		rawmessage,
	            		method,
	            		requestId,
	            		endpointId,
	            		sessionId);
		        // For auth, clear-auth, bind and response frames, the header size is just the
		        // fixed header: 15 bytes, or 21 when multipart.
		        message.setHeaderSize((short)bis.position());
	            }
	            else if(method.isClearAuthRequest()) {
	            	message = new ClearAuthRequestMessage(
	            		rawmessage,
	            		method,
	            		requestId,
	            		endpointId,
	            		sessionId);
		        message.setHeaderSize((short)bis.position());
	            }
	            else if(method.isBindRequest()) {
	            	message = new BindRequestMessage(
	            		rawmessage,
	            		method,
	            		requestId,
	            		endpointId,
	            		sessionId);
		        message.setHeaderSize((short)bis.position());
	            }
		    }
            else {
                	message = new ResponseMessage (
	            		rawmessage,
	            		requestId,
	            		endpointId,
	            		sessionId);
                	message.setHeaderSize((short)bis.position());
            }
                
            // Reached only when a request method is none of API, auth, clear-auth or bind.
            if (message == null) {
            	throw new Exception("Unknown Message Type in BrilabexMessageFactory");
            }

            // Update message to reflect multipart info
            message.setPacketCount(packetCount);
            // The multipart values are applied after construction because no constructor takes
            // them.
            message.setPacketIndex(packetIndex);
            message.setBlockSize(blockSize);
            
            return message;
    	}
    	catch(Exception e) {
    		throw e;
    	}finally {
    		// The stream is closed on every exit, including the error paths that already closed it
    		// before throwing.
    		dis.close();
    	}
    }
}
