/*
 * Turns messages into their binary form and reads them back with
 * BrilabexMessageFactory.fromBinary. The checks cover API requests, responses with and without a
 * result, auth requests and bind requests, each of which must come back with the same fields. They
 * also confirm that bytes whose first byte is set to 2 are refused. A second test joins two
 * DispatchingServerEndpoint instances through Loopback connections. It sends a request whose
 * string parameter is large enough that both the request and the response echoing it are split
 * into several messages, each at most 8192 bytes long.
 */
package com.brilabex.communications.common.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.FunctionType;
import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.FastByteArrayOutputStream;
import com.brilabex.communications.common.SecurityClaims;
import com.brilabex.communications.common.connections.IConnection;
import com.brilabex.communications.common.contexts.APIRequestContext;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.server.endpoints.DispatchingServerEndpoint;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * What one side writes, the other side reads: every message kind goes through its bytes and
 * BrilabexMessageFactory.
 */
public class BrilabexMessageFactoryTest {

	/**
	 * Builds a POST to the service Run on the thing Pump. The request, endpoint and session IDs
	 * are fixed at 11, 3 and 5, so the tests can compare them after reading and the loopback
	 * receiver can copy them into its response.
	 */
	private static APIRequestMessage request(ValueCollection parameters) {
		APIRequestMessage request = new APIRequestMessage();
		APIRequestContext context = request.getRequestContext();
		context.setRequestId(11);
		context.setEndpointId(3);
		context.setSessionId(5);
		context.setMethod(Method.POST);
		context.setEntityType(BrilabexEntityTypes.Things);
		context.setEntityName("Pump");
		context.setCharacteristic(Characteristic.Services);
		context.setTarget("Run");
		context.setParameters(parameters);
		return request;
	}

	@Test
	public void eachMessageKindIsReadAsWritten() throws Exception {
		// A one-row table with a single string field travels both as a nested InfoTable parameter
		// of the request and as the result of the response.
		InfoTable table = new InfoTable();
		table.addField(new FieldDefinition("name", BaseTypes.STRING));
		ValueCollection row = new ValueCollection();
		row.put("name", new StringPrimitive("valve"));
		table.addRow(row);

		ValueCollection parameters = new ValueCollection();
		parameters.put("speed", new NumberPrimitive(12.5));
		parameters.put("parts", new InfoTablePrimitive(table));
		APIRequestMessage request = (APIRequestMessage)BrilabexMessageFactory.fromBinary(request(parameters).getContent());
		assertEquals(Characteristic.Services, request.getRequestContext().getCharacteristic());
		assertEquals("Run", request.getRequestContext().getTarget());
		// The characteristic and target are checked straight after fromBinary. The rest of the
		// context is checked only after initializeFromBinary parses the content again. That rest
		// includes the INVOKE function type, which request() never sets directly, and the
		// parameters.
		request.getRequestContext().initializeFromBinary(request.getContent());
		APIRequestContext context = request.getRequestContext();
		assertEquals(FunctionType.INVOKE, context.getFunctionType());
		assertEquals("Pump", context.getEntityName());
		assertEquals(11, context.getRequestId());
		assertEquals(3, context.getEndpointId());
		assertEquals(5, context.getSessionId());
		assertEquals(12.5, context.getDoubleParameter("speed"));
		// The nested table parameter is decoded back into an InfoTable whose first row still holds
		// "valve".
		assertEquals("valve", ((InfoTable)context.getParameter("parts").getValue()).getFirstRow().getStringValue("name"));

		ResponseMessage response = (ResponseMessage)BrilabexMessageFactory.fromBinary(
				new ResponseMessage(11, 3, 5, StatusCode.STATUS_NOT_FOUND, "no pump", table).getContent());
		// populateFromMessage fills the response context from the decoded bytes. The status,
		// message, request ID and result table are then compared with what was written.
		response.populateFromMessage();
		assertEquals(StatusCode.STATUS_NOT_FOUND, response.getResponseContext().getResultCode());
		assertEquals("no pump", response.getResponseContext().getResultMessage());
		assertEquals(11, response.getResponseContext().getRequestId());
		assertEquals("valve", response.getResponseContext().getResult().getFirstRow().getStringValue("name"));
		// the server answers an authentication with neither message nor result
		ResponseMessage bare = (ResponseMessage)BrilabexMessageFactory.fromBinary(
				new ResponseMessage(12, 3, 5, StatusCode.STATUS_SUCCESS, null, null).getContent());
		bare.populateFromMessage();
		assertEquals(StatusCode.STATUS_SUCCESS, bare.getResponseContext().getResultCode());
		// A response written with a null result reads back with hasResult false.
		assertFalse(bare.getResponseContext().hasResult());

		AuthRequestMessage auth = new AuthRequestMessage();
		auth.getRequestContext().setMethod(Method.AUTHREQUEST);
		// The auth request carries only an app-key claim, which is read back under the claim name
		// appKey.
		auth.getRequestContext().setSecurityClaims(SecurityClaims.fromAppKey("key-1"));
		AuthRequestMessage readAuth = (AuthRequestMessage)BrilabexMessageFactory.fromBinary(auth.getContent());
		// the server gives a new connection its endpoint ID in the received bytes before reading them
		readAuth.assignEndpointId(42);
		// Parsing happens after assignEndpointId, so the context reports 42.
		readAuth.getRequestContext().initializeFromBinary(readAuth.getContent());
		assertEquals(42, readAuth.getRequestContext().getEndpointId());
		assertEquals("key-1", readAuth.getRequestContext().getSecurityClaims().getClaims().get("appKey"));

		BindRequestMessage bind = new BindRequestMessage();
		// The method is read back from the bytes, so a BindRequestMessage can carry an unbind.
		bind.getRequestContext().setMethod(Method.UNBINDREQUEST);
		bind.getRequestContext().setNames(Arrays.asList("Pump", "Valve"));
		bind.getRequestContext().setGatewayName("Gateway1");
		bind.getRequestContext().setGatewayType("SDKGateway");
		BindRequestMessage readBind = (BindRequestMessage)BrilabexMessageFactory.fromBinary(bind.getContent());
		readBind.getRequestContext().initializeFromBinary(readBind.getContent());
		assertEquals(Method.UNBINDREQUEST, readBind.getRequestContext().getMethod());
		assertEquals(Arrays.asList("Pump", "Valve"), readBind.getRequestContext().getNames());
		assertEquals("Gateway1", readBind.getRequestContext().getGatewayName());
		assertEquals("SDKGateway", readBind.getRequestContext().getGatewayType());

		// The bytes returned by getContent get their first byte set to 2, and fromBinary refuses
		// them with InvalidRequestException.
		byte[] otherVersion = bind.getContent();
		otherVersion[0] = 2;
		assertThrows(InvalidRequestException.class, () -> BrilabexMessageFactory.fromBinary(otherVersion));
	}

	/**
	 * Passes each message it is given to the endpoint at the other end, as that endpoint's
	 * connection would receive it.
	 */
	private static class Loopback implements IConnection {
		/**
		 * The endpoint that receives everything this connection sends.
		 */
		CommunicationEndpoint _peer;
		/**
		 * Length of each binary message sent, in order. The packet test uses it to count messages
		 * and to check each size.
		 */
		List<Integer> _sizes = new ArrayList<Integer>();

		Loopback(CommunicationEndpoint peer) {
			_peer = peer;
		}

		public void sendBinaryMessage(byte[] message) throws Exception {
			_sizes.add(message.length);
			// Each message is decoded with the factory before delivery, so every packet also
			// passes through fromBinary.
			_peer.messageReceived(BrilabexMessageFactory.fromBinary(message));
		}

		public void sendBinaryMessage(FastByteArrayOutputStream stream) throws Exception {
			sendBinaryMessage(stream.toByteArray());
		}

		/**
		 * The rest of IConnection does nothing: the connection is always connected, its id is
		 * fixed, and text, ping, close and endpoint setting are ignored.
		 */
		public String getId() { return "loopback"; }
		public void setId(String value) { }
		public void setCommunicationEndpoint(CommunicationEndpoint value) { }
		public boolean isConnected() { return true; }
		public void close() { }
		public void sendTextMessage(String message) { }
		public void ping() { }
	}

	@Test
	public void requestAndResponseOver8192BytesTravelInPackets() throws Exception {
		// The text is 3000 blocks of the form "block i;". Each block has 7 fixed characters plus
		// the digits of i, and the digits total 10 + 180 + 2700 + 8000 = 10,890. That gives 21,000
		// + 10,890 = 31,890 ASCII characters, well over 8192.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 3000; i++) {
			text.append("block ").append(i).append(';');
		}
		ValueCollection parameters = new ValueCollection();
		parameters.put("text", new StringPrimitive(text.toString()));

		// Two endpoints with IDs 3 and 4. Each is registered with a Loopback that delivers to the
		// other, so requests go from sender to receiver and responses come back.
		CommunicationEndpoint sender = new DispatchingServerEndpoint(3);
		CommunicationEndpoint receiver = new DispatchingServerEndpoint(4);
		Loopback toReceiver = new Loopback(receiver);
		Loopback toSender = new Loopback(sender);
		sender.registerConnection(toReceiver);
		receiver.registerConnection(toSender);
		// the receiver answers with the parameters it read
		receiver.setMessageProcessor((message, endpoint) -> {
			// The processor parses the received content itself before reading parameters, just as
			// the first test does.
			APIRequestContext context = ((APIRequestMessage)message).getRequestContext();
			context.initializeFromBinary(message.getContent());
			// The response reuses the request's request, endpoint and session IDs. It puts the
			// target in the message and returns the parameters as an InfoTable.
			endpoint.sendResponse(new ResponseMessage(context.getRequestId(), context.getEndpointId(), context.getSessionId(),
					StatusCode.STATUS_SUCCESS, context.getTarget(), context.getParameters().toInfoTable()));
		});

		// Blocks for the response with a timeout of 5000.
		ResponseMessage response = sender.sendRequest(request(parameters), 5000);

		assertEquals("Run", response.getResponseContext().getResultMessage());
		assertEquals(text.toString(), response.getResponseContext().getResult().getFirstRow().getStringValue("text"));
		// More than one message in each direction shows that both the request and the response
		// were split.
		assertTrue(toReceiver._sizes.size() > 1 && toSender._sizes.size() > 1);
		for (int size : toReceiver._sizes) {
			assertTrue(size <= 8192);
		}
		for (int size : toSender._sizes) {
			assertTrue(size <= 8192);
		}
	}
}
