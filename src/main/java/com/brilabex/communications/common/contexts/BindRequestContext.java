/*
 * Reads and writes a bind request: the shared header, then an int count of thing names, the names,
 * and the gateway name and type.
 */
package com.brilabex.communications.common.contexts;

import com.brilabex.common.RESTAPIConstants.Method;
import com.brilabex.common.utils.EnhancedDataInputStream;
import com.brilabex.common.utils.EnhancedDataOutputStream;
import com.brilabex.common.utils.FastByteArrayInputStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Bind or unbind request. Body: the name count (int), the names, then the gateway name and type
 * (empty when the client is no gateway).
 */
public class BindRequestContext extends RequestContext {
	protected List<String> _names = new ArrayList<String>();
	/**
	 * Empty defaults let a client that is no gateway still write both gateway strings.
	 */
	protected String _gatewayName = "";
	protected String _gatewayType = "";

	public List<String> getNames() {
		return _names;
	}

	public void setNames(List<String> value) {
		_names = value;
	}

	public String getGatewayName() {
		return _gatewayName;
	}

	public void setGatewayName(String value) {
		_gatewayName = value;
	}

	public String getGatewayType() {
		return _gatewayType;
	}

	public void setGatewayType(String value) {
		_gatewayType = value;
	}

	@Override
	public void initializeFromBinary(byte[] message) throws Exception {
		EnhancedDataInputStream dis = new EnhancedDataInputStream(new FastByteArrayInputStream(message));
		try {
			setMethod(Method.fromCode(readHeader(dis)));
			// The loop trusts the count, so a zero or negative count yields an empty name list.
			int nameCount = dis.readInt();
			List<String> names = new ArrayList<String>();
			for (int name = 0; name < nameCount; name++) {
				names.add(dis.readUTF8());
			}
			setNames(names);
			// The gateway fields are always present after the names, so they are read
			// unconditionally.
			setGatewayName(dis.readUTF8());
			setGatewayType(dis.readUTF8());
		}
		finally {
			dis.close();
		}
	}

	@Override
	public void writeBinary(EnhancedDataOutputStream dos) throws Exception {
		writeHeader(dos);
		// The size goes first so the reader knows how many names follow. ["A", "B"] writes 2, "A",
		// "B", then the gateway name and type.
		dos.writeInt(getNames().size());
		for (String name : getNames()) {
			dos.writeUTF8(name);
		}
		dos.writeUTF8(getGatewayName());
		dos.writeUTF8(getGatewayType());
		dos.flush();
	}
}
