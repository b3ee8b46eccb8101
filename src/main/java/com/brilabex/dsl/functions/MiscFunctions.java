package com.brilabex.dsl.functions;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.UUID;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * MiscFunctions
 * 
 * Class for miscellaneous functions
 * 
 */
public class MiscFunctions {
	/**
	 * Function generateGUID
	 * 
	 * Example Usage: generateGUID();
	 * 
	 * Will return a unique key value that is unique from any other value (technically, this 
	 * means that the value is 128 bits, so pretty big).  If you absolutely must have a special 
	 * ID for some object in a sub system, use this to populate that value.
	 * 
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return String unique key value
	 * @throws Exception
	 */
	public static Object generateGUID(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		// Returns the random 128-bit value from UUID.randomUUID in its 36-character hyphenated
		// text form, for example "xxxxxxxx-xxxx-4xxx-xxxx-xxxxxxxxxxxx".
		String guid = "";
		
		// Any argument at all is rejected, so scripts must call this with empty parentheses.
		if(args.length != 0)
			throw new Exception("Invalid Number of Arguments in generateGUID");
		
		UUID guidValue = UUID.randomUUID();
		guid = guidValue.toString();
		
		return guid;
	}
	/**
	 * Function pause
	 * 
	 * Example Usage: pause(5000);
	 * 
	 * Will pause execution of the current thread for 5000 milliseconds.  Because this function will
	 * block the current thread, use it judiciously (and for small pauses).
	 * 
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return Actual Milliseconds Used For Pause
	 * @throws Exception
	 */
	public static Object pause(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		int pauseValue = 0;
		
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in pause");
		
		try {
			// The argument is read through its string form, so it must parse as a plain integer;
			// text such as "5000.0" fails here.
			pauseValue  = Integer.parseInt(args[0].toString());
			
			// Accepts 1 through 59999 milliseconds; both 0 and 60000 are rejected.
			if(pauseValue <= 0 || pauseValue >= 60000)
				throw new Exception("Value Was Out of Range (1-60000 milliseconds)");
			
			Thread.sleep(pauseValue);
		}
		catch(Exception e) {
			// Parse errors, the range check above and an interrupted sleep all surface with this
			// same prefix.
			throw new Exception("Invalid Pause Value : " + e.getMessage());
		}
		
		// Returns the requested duration, not a measured one.
		return pauseValue;
	}
	/**
	 * Function getHostIPAddress
	 * 
	 * Example Usage: getHostIPAddress("localhost");
	 * 
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return IP Address
	 * @throws Exception
	 */
	public static Object getHostIPAddress(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in getHostIPAddress");
		String address = "";
		String hostName = args[0].toString();
		try {
			// getByName accepts either a host name or a literal address, and only the first
			// resolved address is returned.
			InetAddress ipAddress = InetAddress.getByName(hostName);
			address = ipAddress.getHostAddress();
		}
        catch (Exception e) {
			throw new Exception("Unable To Retrieve Host Address For [" + hostName + "] " + e.getMessage());
        }
		return address;
	}
	/**
	 * Function getAdapterIPAddress
	 * 
	 * Example Usage: getAdapterIPAddress("Intel Pro/100 Adapter");
	 * 
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return IP Address
	 * @throws Exception
	 */
	public static Object getAdapterIPAddress(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 1)
			throw new Exception("Invalid Number of Arguments in getAdapterIPAddress");
		String address = "";
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
	        for (NetworkInterface netint : Collections.list(nets)) {
	        	// Display names are compared without regard to case.
	        	if(netint.getDisplayName().equalsIgnoreCase(args[0].toString())) {
	        		Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
	        		for (InetAddress inetAddress : Collections.list(inetAddresses)) {
	        			// Each pass overwrites the result, so the last address of the last
	        			// matching adapter wins; substring(1) strips the leading "/" that
	        			// InetAddress.toString puts before the literal.
	        			address = inetAddress.toString().substring(1);
	        		}
	        	}
	        }
		}
        catch (SocketException e) {
        }
		// Yields an empty string when no adapter matches, the adapter has no address, or
		// enumeration raises a SocketException.
		return address;
	}
	/**
	 * Function formatNumber
	 * 
	 * Example Usage: formatNumber(3.14159, '#.##');
	 * 
	 * Returns 3.14
	 * 
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return Formatted Number As String
	 * @throws Exception
	 */
	public static Object formatNumber(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		if(args.length != 2)
			throw new Exception("Invalid Number of Arguments in formatNumber");
		// The second argument is a DecimalFormat pattern; an invalid pattern throws
		// IllegalArgumentException.
		DecimalFormat fmt = new DecimalFormat(args[1].toString());
		// The value must be a Number. Example: 3.14159 with "#.##" gives "3.14".
		return fmt.format(args[0]);
	}
}
