package com.brilabex.communications.common.messaging;

import com.brilabex.common.utils.StreamUtilities;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.contexts.BaseContext;

/**
 * Base class to allow delegation of the buffer building process to Brilabex messages, in order to make them
 * "Write-able" back to the client/server
*/
public abstract class BrilabexMessage {
	/**
	 * The endpoint ID follows version (1), code (1) and request ID (4), so it fills bytes 6 to 9.
	 */
	public static final int ENDPOINT_OFFSET = 6;
	public static final int ENDPOINT_SIZE = 4;
	
	/**
	 * Holds raw content of the message, only populated if built from existing data
	 */
	protected byte[] _messageData = null;

	/**
	 * Whether this is a packet of a multi-part message
	 */
	protected boolean _isMultipart = false;
	
	/**
	 * Index, if a multi-part packet
	 */
	protected short _packetIndex = 0;
	
	/**
	 * Count, if a multi-part packet
	 */
	protected short _packetCount = 0;
	
	/**
	 * Size, if multi-part packet
	 */
	protected short _blockSize = 0;

	/**
	 * Header size
	 */
	protected short _headerSize = 0;

	/**
	 * Constructor
	 */
	public BrilabexMessage() { }

	/**
	 * Get our context
	 * @return context
	 */
	public abstract BaseContext getContext();
	
	
	/**
	 * Get the byte content representation of this message
	 * @return byte content of this object
	 * @throws Exception if error occurs during the building process
	 */
	public byte[] getContent() throws Exception {
		// Raw data takes precedence. Once it is set, context changes other than those made through
		// assignEndpointId or assignSessionId do not reach the output.
		if(getMessageData() != null)
			return getMessageData();
		else
			return getContext().getRawBytes();
	}

	/**
	 * Write the content of this message to a connection
	 * @param connection connection to write to
	 * @throws Exception if error occurs while writing
	 */
	public void writeContent(IConnection connection) throws Exception {
		// This follows the same rule as getContent: stored bytes are sent as they are, and the
		// context writes itself only when there are none.
		if(getMessageData() != null)
			connection.sendBinaryMessage(getMessageData());
		else
			getContext().write(connection);
	}

	/**
	 * Get the message data, which may be null if not populated from an existing data array
	 * @return message data
	 */
	public byte[] getMessageData() {
		return _messageData;
	}
	
	/**
	 * Get our header size
	 * @return header size
	 */
	public short getHeaderSize() {
		return _headerSize;
	}
	
	/**
	 * Set our header size
	 * @param value new size
	 */
	public void setHeaderSize(short value) {
		_headerSize = value;
	}
	
	/**
	 * Returns whether this packet is a part of a multi-part message
	 * @return whether the message is a multi-part set
	 */
	public boolean isMultipart() {
		// Multipart is judged from the count alone, not from the header flag. A packet with the
		// flag set but a count of 0 reads as not multipart.
		return _packetCount > 0;
	}
	
	/**
	 * Returns the packet count of the multi-part message
	 * @return total packets
	 */
	public short getPacketCount() {
		return _packetCount;
	}
	
	/**
	 * Set total packet count
	 * @param value total packets
	 */
	public void setPacketCount(short value) {
		_packetCount = value;
	}
	
	/**
	 * Returns the packet number of the multi-part message
	 * @return packet index
	 */
	public short getPacketIndex() {
		return _packetIndex;
	}
	
	/**
	 * Set packet number
	 * @param value packet index
	 */
	public void setPacketIndex(short value) {
		_packetIndex = value;
	}

	/**
	 * Returns the block size of this packet
	 * @return block size
	 */
	public short getBlockSize() {
		return _blockSize;
	}
	
	/**
	 * Sets the block size of this packet
	 * @param value block size
	 */
	public void setBlockSize(short value) {
		_blockSize = value;
	}
	
	/**
	 * Update our endpoint ID
	 * @param value new endpoint ID
	 */
	public void assignEndpointId(int value) {
		getContext().setEndpointId(value);

		// If we have message data, update the endpoint ID in that as well
		byte[] existingMessage = getMessageData();
    	// The stored array is patched in place. The factory stores the caller's array itself, so
    	// the caller's bytes change too.
    	if(existingMessage != null) {
    		byte temp[] = StreamUtilities.integerToBytes(value);
    	    for(int i=0; i<ENDPOINT_SIZE; i++) {
    	    	existingMessage[ENDPOINT_OFFSET+i] = temp[i];
    	    }
    	}
	}
	
	/**
	 * Get the size of this message
	 * @return message size
	 * @throws Exception if the context buffer could not be built
	 */
	public int getMessageSize() throws Exception {
		// This uses the same precedence as getContent: the stored array's length, else the
		// context's buffer size.
		if(getMessageData() != null)
			return getMessageData().length;
		else
			return getContext().getBufferSize();
	}
}
