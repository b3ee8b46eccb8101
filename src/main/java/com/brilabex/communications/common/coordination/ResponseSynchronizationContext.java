package com.brilabex.communications.common.coordination;

import com.brilabex.communications.common.messaging.BrilabexMessageFactory;
import com.brilabex.communications.common.messaging.RequestMessage;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.communications.common.protocol.PacketCollection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Lets the sender of a request wait for its response. A multipart response is put back together
 * before the waiting thread is released.
 */
public class ResponseSynchronizationContext {
	protected ResponseMessage _response = null;
	/**
	 * Created on the first multipart packet only; single-part responses never touch it.
	 */
	protected PacketCollection _packets = null;
	protected CountDownLatch _latch = new CountDownLatch(1);
	protected long _startTime = System.currentTimeMillis();
	protected long _endTime = 0;

	/**
	 * The request is not kept; the context only waits for whatever response is passed in.
	 */
	public ResponseSynchronizationContext(RequestMessage request) {
	}

	public synchronized void processResponse(ResponseMessage response) throws Exception {
		if (response.isMultipart()) {
			if (_packets == null) {
				_packets = new PacketCollection();
				_packets.setRequestId(response.getContext().getRequestId());
				_packets.setEndpointId(response.getContext().getEndpointId());
			}
			_packets.addMessage(response);
			if (!_packets.isCompleted()) {
				return;
			}
			// The rebuilt message replaces the last packet, so the waiter gets the whole response.
			response = (ResponseMessage)BrilabexMessageFactory.fromBinary(_packets.getCombinedPackets());
		}
		_response = response;
		_endTime = System.currentTimeMillis();
		// Counted down only after _response is set, so a thread woken by await reads the finished
		// response.
		_latch.countDown();
	}

	/**
	 * @return false if no whole response arrived within the timeout
	 */
	public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
		// Not synchronized, so a waiting thread never blocks processResponse from releasing it.
		return _latch.await(timeout, unit);
	}

	public synchronized ResponseMessage getResponse() {
		return _response;
	}

	/**
	 * Milliseconds from sending the request to its response (or until now while waiting)
	 */
	public synchronized long getDuration() {
		return (_endTime != 0 ? _endTime : System.currentTimeMillis()) - _startTime;
	}
}
