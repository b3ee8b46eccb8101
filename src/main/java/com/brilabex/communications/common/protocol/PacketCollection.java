package com.brilabex.communications.common.protocol;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.relationships.RelationshipTypes;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Collection object that has the ability to generate multiple packets for a single large message
 * and vice-versa: combine multiple packets into a single large message.
 */
public class PacketCollection {
	protected static Logger _logger = LoggerFactory.getLogger(PacketCollection.class);

	/**
	 * The cast binds to 1024 only; the product, 8192, is a constant that still fits in a short.
	 */
	public static final short DEFAULT_BLOCK_SIZE = (short) 1024 * 8;
	public static final short blockSize = DEFAULT_BLOCK_SIZE;
	/**
	 * Three shorts are written per part: packet index, packet count and block size.
	 */
	public static final short MULTIPART_HEADER_OFFSET = 6;
	// application packets
	Packet[] _packets;

	// timestamp of when the last packet was received
	DateTime _lastPacketReceiveTime = null;

	byte _type = 0;
	int _requestId = 0;
	int _endpointId = -1;
	int _sessionId = -1;
	boolean _isAPIRequest = false;
	boolean _adjust4MultiPart = false;
	
	RelationshipTypes.BrilabexEntityTypes _entityType;
	String _entityName;
	
	// size of the message header
	short _headerSize = 0;

	// size of each data block
	short _blockSize = 0;

	// number of packets received so far
	short _receivedPacketCount = 0;

	// number of packets that would be needed to send all data
	short _packetCount = 0;

	public PacketCollection() {
	}

	/**
	 * Splits the body that follows the message's own header into parts of at most the block size
	 * minus the per-part header; sendMessages rebuilds the header for every part.
	 */
	public PacketCollection(BrilabexMessage message) throws Exception {
		if (message instanceof APIRequestMessage) {
			this._isAPIRequest = true;
		} else {
			this._isAPIRequest = false;
		}
		byte data[] = message.getContent();
		
		// determine the header size from the raw message
		this._headerSize = calculateHeaderSize(data);

		// calculate the size of the data body that is left after removing the
		// header size
		int dataSize = data.length - _headerSize;

		// we need to reserve space for the header in each packet
		int effectiveBlockSize = (short) (blockSize - this._headerSize);

		// Then adjust for the multipart parameters if the original message is not also
		// a multipart message
		if(adjust4MultiPart()) {
			effectiveBlockSize = effectiveBlockSize - MULTIPART_HEADER_OFFSET;
		}
			
		// Rounds up by hand. For 20000 data bytes, 20000 / 8171 = 2 with 3658 left over, so 3
		// packets. An empty body gives 0 packets and an empty array.
		short packetCount = (short) (dataSize / effectiveBlockSize);

		// see if we have any leftover bytes
		int remainingBytes = dataSize - (packetCount * effectiveBlockSize);

		// we need an extra packet for leftover bytes
		if (remainingBytes > 0) {
			packetCount++;
		}

		// create TX Packets
		short packetIndex = 0;
		// Starts after the header so that only body bytes are copied into parts.
		int sourcePosition = this._headerSize;
		int remainingSize = dataSize;

		/**
		 * Setup the multipart message
		 */
		setRequestId(message.getContext().getRequestId());
		setEndpointId(message.getContext().getEndpointId());
		setSessionId(message.getContext().getSessionId());
		setType(message.getContext().getType());
		if(isAPIRequest()) {
			setEntityType(((APIRequestMessage)message).getRequestContext().getEntityType());
			setEntityName(((APIRequestMessage)message).getRequestContext().getEntityName());
		}
		setPacketCount(packetCount);
		this._packets = new Packet[this._packetCount];
		// The full block size is recorded, not the effective one.
		setBlockSize(blockSize);
		// Indices run from 1, matching the 1-based index written by sendMessages and checked by
		// addMessage.
		for (packetIndex = 1; packetIndex <= packetCount; packetIndex++) {
			Packet packet = new Packet();

			// see if we can use the blockSize as the data length, or is this
			// the last packet with extra bytes
			int bytesCopied = effectiveBlockSize;

			// copy any leftover bytes into the last packet
			if (remainingSize < effectiveBlockSize) {
				bytesCopied = remainingSize;
			}

			// size byte array
			byte packetData[] = new byte[bytesCopied];

			// copy data bytes
			System.arraycopy(data, sourcePosition, packetData, 0, bytesCopied);
			packet.setData(packetData);

			sourcePosition += bytesCopied;
			remainingSize -= bytesCopied;

			// add to collection
			_packets[packetIndex - 1] = packet;
		}
		if (_logger.isTraceEnabled()) {
			Object[] logParams = {message.getMessageSize(),packetCount,this._headerSize,dataSize,effectiveBlockSize};
			_logger.trace("Created new multi-part message [original length: {}, total packets: {}, header size: {}, data size: {}, effective block size: {}]",logParams);
		}
	}
	
	public Packet[] getPackets() {
		return this._packets;
	}

	/**
	 * Sends the multi-part message to a desination over a Connection object
	 * @param connection
	 * @throws Exception
	 */
	public void sendMessages(IConnection connection) throws Exception {
		short packetIndex = 0;
		if (_logger.isTraceEnabled()) {
			Object[] logParams = {this.getRequestId(),this.getEndpointId(),this.getPacketCount()};
			_logger.trace("Preparing to send multi-part message [request id: {}, endpoint id: {}, packets: {}]",logParams);
		}
		for (Packet packet : this.getPackets()) {

			// create new connection buffer
			FastByteArrayOutputStream bos = new FastByteArrayOutputStream(this.getHeaderSize()
					+ packet.getData().length);
			EnhancedDataOutputStream dos = new EnhancedDataOutputStream(bos);

			// Write header information (protocol version)
			dos.writeByte(1);

			dos.writeByte(this.getType());

			// request id
			dos.writeInt(this.getRequestId());

			// endpoint id
			dos.writeInt(this.getEndpointId());
			// Session id
			dos.writeInt(this.getSessionId());
			
			// Set multi-part flag
			dos.writeByte((byte) 1); 

			// Packet index
			packetIndex++;
			// Incremented before writing, so the first part carries index 1.
			dos.writeShort(packetIndex);

			// Packet Count
			dos.writeShort(this.getPacketCount());

			// Block Size
			dos.writeShort(this.getBlockSize());

			// Entity fields follow the multipart fields, the same order in which
			// calculateHeaderSize reads them.
			if(this.isAPIRequest()) {
				dos.writeByte(this.getEntityType().code());
				dos.writeUTF8(this.getEntityName());
			}
			// Write content body
			dos.write(packet.getData(), 0, packet.getData().length);

			dos.flush();

			// send packet
			connection.sendBinaryMessage(bos);

			dos.close();
			if (_logger.isTraceEnabled()) {
			Object[] logParams = {packetIndex,this.getRequestId(), this.getEndpointId(),packet.getData().length};
				_logger.trace("Message part [packet: {}, request id: {}, endpoint id: {}, length: {}]",logParams);
			}
		}
	}

	/**
	 * Adds a message to this PacketCollection object
	 * @param message
	 * @throws Exception
	 */
	public void addMessage(BrilabexMessage message) throws Exception {
		// check to make sure the message corresponds to this pending request
		if (message.getContext().getRequestId() != this._requestId) {
			// These checks run before the first part fills in the fields. With the no-arg
			// constructor, the request and endpoint ids must be set beforehand; the defaults are 0
			// and -1.
			String errorMsg = String.format("Multipart Request ID Does Not Match [expected: %d, actual: %d]",
					this._requestId, message.getContext().getRequestId());
			throw new Exception(errorMsg);
		}

		// check to make sure the message corresponds to this pending request
		if (message.getContext().getEndpointId() != this._endpointId) {
			String errorMsg = String.format("Multipart Endpoint ID Does Not Match [expected: %d, actual: %d]",
					this._endpointId, message.getContext().getEndpointId());
			throw new Exception(errorMsg);
		}

		// check to make sure the message is really a chunked message
		if (!message.isMultipart()) {
			throw new Exception("Not A Multipart Message");
		}
		if (_logger.isTraceEnabled()) {
			_logger.trace("adding message part [{}]",message);
		}
		// Updated before the index and duplicate checks, so rejected parts also refresh it.
		this._lastPacketReceiveTime = DateTime.now();

		// Count, block size, header size and ids come from the first part only. Later parts are
		// assumed to share them, and their headers are stripped using this first size.
		if (this._receivedPacketCount == 0) {
			if (message.getPacketCount() <= 0) {
				throw new Exception("Invalid Packet Count [" + message.getPacketCount() + "] Received For Request ID ["
						+ this._requestId + "]");
			}
			this._type = message.getContext().getType();
			this._packetCount = message.getPacketCount();
			this._blockSize = message.getBlockSize();
			this._headerSize = message.getHeaderSize();
			this._requestId = message.getContext().getRequestId();
			this._endpointId = message.getContext().getEndpointId();
			this._sessionId = message.getContext().getSessionId();
			this._packets = new Packet[this._packetCount];
		}

		short packetIndex = message.getPacketIndex();

		// Indices are 1-based; 0 or anything above the count is rejected.
		if (packetIndex > 0 && packetIndex <= this._packetCount) {
			Packet newPacket = new Packet();
			
			// strip the header to get the raw packet data
			byte[] messageData = message.getContent();
			byte[] data = new byte[messageData.length - this.getHeaderSize()];
			System.arraycopy(messageData,
					this.getHeaderSize(), data, 0, data.length);
			newPacket.setData(data);

			// add to collection
			if(this._packets[packetIndex-1]==null) {
				_packets[packetIndex-1] = newPacket;
				this._receivedPacketCount++;
			} else {
				Packet existingPacket = this._packets[packetIndex-1];
				if(!Arrays.equals(existingPacket.getData(),newPacket.getData())) {
					byte[] existingData = existingPacket.getData();
					byte[] newData = newPacket.getData();
					//throw an exception down the stack
					Object[] logParams = {message,packetIndex,existingData,newData};
					_logger.error("CORRUPT message packet [message: {}, packet index: {}].  [EXISTING DATA] {} [NEW DATA] {}: ",logParams);
					throw new Exception("Duplicate Packet [" + packetIndex + "] Received For Request ID [" + this._requestId + "]");
				}
				_logger.warn("DUPLICATE message packet [message: {}, packet index: {}] has been ignored!",message,packetIndex);
			}
		} else {
			throw new Exception("Invalid Packet [" + packetIndex + "] Received For Request ID [" + this._requestId
					+ "] - Expected [" + this._packetCount + "]");
		}

	}

	public boolean isAPIRequest() {
		return _isAPIRequest;
	}

	public void setAPIRequest(boolean value) {
		this._isAPIRequest = value;
	}

	public boolean adjust4MultiPart() {
		return this._adjust4MultiPart;
	}
	
	public void setAdjust4MultiPart(boolean value) {
		this._adjust4MultiPart = value;
	}	
	
	public RelationshipTypes.BrilabexEntityTypes getEntityType() {
		return _entityType;
	}

	public void setEntityType(RelationshipTypes.BrilabexEntityTypes value) {
		this._entityType = value;
	}

	public String getEntityName() {
		return _entityName;
	}

	public void setEntityName(String value) {
		this._entityName = value;
	}

	public int getEndpointId() {
		return _endpointId;
	}

	public void setEndpointId(int value) {
		this._endpointId = value;
	}

	public int getSessionId() {
		return _sessionId;
	}

	public void setSessionId(int value) {
		this._sessionId = value;
	}

	public boolean hasRouting() {
		return (_endpointId >= 0);
	}

	public int getRequestId() {
		return _requestId;
	}

	public void setRequestId(int id) {
		this._requestId = id;
	}

	public DateTime getLastPacketTime() {
		return _lastPacketReceiveTime;
	}

	public void setType(byte value) {
		_type = value;
	}
	
	public byte getType() {
		return _type;
	}
	
	public short getPacketCount() {
		return _packetCount;
	}
	
	public void setPacketCount(short value) {
		_packetCount = value;
	}
	
	public short getBlockSize() {
		return _blockSize;
	}
	
	public void setBlockSize(short value) {
		_blockSize = value;
	}
	
	public short getHeaderSize() {
		return _headerSize;
	}
	
	public void setHeaderSize(short value) {
		_headerSize = value;
	}

	/**
	 * True only once every index has arrived; a collection with no count never completes.
	 */
	public boolean isCompleted() {
		if (_packetCount > 0 && _receivedPacketCount == _packetCount) {
			return true;
		}
		return false;
	}

	/**
	 * Every slot is dereferenced, so call this only once isCompleted() is true.
	 */
	public byte[] getCombinedPackets() {
		int totalSize = this.getHeaderSize();
		for (Packet packet : _packets) {
			totalSize += packet.getData().length;
		}

		FastByteArrayOutputStream bos = new FastByteArrayOutputStream(totalSize);
		
		EnhancedDataOutputStream dos = null;
		try {
			
			dos = new EnhancedDataOutputStream(bos);
			
			// Write header information (protocol version)
			dos.writeByte(1);
			
			dos.writeByte(this.getType());
			
			// request id
			dos.writeInt(this.getRequestId());
			
			// endpoint id
			dos.writeInt(this.getEndpointId());
			
			// Session id
			dos.writeInt(this.getSessionId());
			
			// Set multi-part flag
			dos.writeByte((byte) 0);
			
			// addMessage does not set this. On the receiving side, setAPIRequest, setEntityType
			// and setEntityName must be called for the entity part to be written.
			if (isAPIRequest()) {
				dos.writeByte(getEntityType().code());
				dos.writeUTF8(getEntityName());
			}
			for (Packet packet : _packets) {
				byte[] data = packet.getData();
				dos.write(data, 0, data.length);
			}
			
			dos.flush();
		} catch (Exception e) {
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
			} catch (Exception eClose) {
			}
		}	
		
		return bos.toByteArray();
	}
	
	/**
	 * Caluclates the header size for data contained in a Packet
	 * @param data
	 * @return the size of the header
	 * @throws Exception
	 */
	public short calculateHeaderSize(byte data[]) throws Exception {
		// Reads the header fields in wire order and returns the offset where the body starts: 15
		// bytes for single-part, 21 for multipart, plus the entity part for API requests. Also
		// sets the multipart adjustment flag when the flag byte is 0; this method never clears it.
		FastByteArrayInputStream bis = new FastByteArrayInputStream(data);
		EnhancedDataInputStream dis = new EnhancedDataInputStream(bis);

		try {
			
			// Check version
			byte version = dis.readByte();
			// Any version other than 1 is rejected before further reads.
			if (version != 1) {
				dis.close();
				throw new InvalidRequestException("Invalid Protocol Version [" + version + "]",
						RESTAPIConstants.StatusCode.STATUS_INVALID_PROTOCOL_VERSION);
			}

			// type
			byte code = dis.readByte();			
			
			// request id
			dis.readInt();

			// endpoint id
			dis.readInt();
			
			// session id
			dis.readInt();

			// Multi-part flag
			byte isMultipart = dis.readByte();
			if (isMultipart != 0) {
				// Packet index
				dis.readShort();
				
				// Packet Count
				dis.readShort();
				
				// Block Size
				dis.readShort();
			} else {
				setAdjust4MultiPart(true);
			}

			// The entity part is present only for request codes whose method is an API request.
			if(RESTAPIConstants.isRequest(code)) {
				RESTAPIConstants.Method method = RESTAPIConstants.Method.fromCode(code);
				if(method.isAPIRequest()) {
					// chop entity part
					dis.readByte();
					dis.readUTF8();
				}
			}
			// The offset just after the last header byte read, which equals the header length.
			return (short) bis.position();
		} finally {
			dis.close();
		}
	}
}
