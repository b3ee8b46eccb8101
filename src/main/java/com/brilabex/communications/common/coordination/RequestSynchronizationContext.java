package com.brilabex.communications.common.coordination;

import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.BrilabexMessage;
import com.brilabex.communications.common.messaging.BrilabexMessageFactory;
import com.brilabex.communications.common.protocol.PacketCollection;

import org.joda.time.DateTime;

/**
 * Collects the packets of a multipart API request until all have arrived, then holds the request
 * put back together.
 */
public class RequestSynchronizationContext {
	protected long _syncRequestId;
	protected PacketCollection _packets = new PacketCollection();
	protected BrilabexMessage _request = null;
	/**
	 * Stands in as the last packet time until a packet arrives, so a context that never got a
	 * packet still ages.
	 */
	protected DateTime _createTime = DateTime.now();

	/**
	 * @param request any packet of the request, which gives the IDs and entity every packet carries
	 */
	public RequestSynchronizationContext(APIRequestMessage request) {
		// The compound ID keys this context, while the packet collection keeps the plain request
		// ID.
		_syncRequestId = request.getContext().getCompoundId();
		_packets.setRequestId(request.getContext().getRequestId());
		_packets.setEndpointId(request.getContext().getEndpointId());
		_packets.setAPIRequest(true);
		_packets.setEntityType(request.getRequestContext().getEntityType());
		_packets.setEntityName(request.getRequestContext().getEntityName());
	}

	/**
	 * The key of this context among an endpoint's pending inbound requests (the compound ID)
	 */
	public long getSyncRequestId() {
		return _syncRequestId;
	}

	/**
	 * The packet that completes the set rebuilds the whole request from the combined bytes.
	 * Synchronized so concurrent packets do not race on the collection.
	 */
	public synchronized void processRequest(APIRequestMessage packet) throws Exception {
		_packets.addMessage(packet);
		if (_packets.isCompleted()) {
			_request = BrilabexMessageFactory.fromBinary(_packets.getCombinedPackets());
		}
	}

	public synchronized boolean isCompleted() {
		return _request != null;
	}

	/**
	 * @return the whole request, or null while packets are missing
	 */
	public synchronized BrilabexMessage getRequest() {
		return _request;
	}

	/**
	 * Not synchronized. Gives the creation time until any packet has a time.
	 */
	public DateTime getLastPacketTime() {
		DateTime lastPacketTime = _packets.getLastPacketTime();
		return lastPacketTime != null ? lastPacketTime : _createTime;
	}
}
