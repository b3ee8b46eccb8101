/*
 * Represents one tunnel between a client sink and a server sink, tracking its settings, state,
 * timing and byte count and reporting them as an InfoTable row. Each write is wrapped in a
 * SinkWriter and queued on its direction's own single-thread executor, so writes to each sink run
 * one at a time in submission order. The isReady latch lets callers wait until both sinks are
 * attached. Closing goes through close or cancel, which set code, message and state and then call
 * signal. The first run of signal notifies the edge, closes both sinks, releases the latch and
 * shuts down both executors.
 */
package com.brilabex.system.subsystems.tunneling.engine;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.utils.UniqueID;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.utils.Job;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.logging.LogUtilities;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TunnelSession extends Job
{
	private static Logger	LOG			= LoggerFactory.getLogger(TunnelSession.class);
	private static UniqueID	THREAD_ID	= new UniqueID(); 
	
	public static final String 	DATA_SHAPE	= "TunnelSession";
	
	private String				target;
	private String				destination;
	private String				host;
	private int					port;
	private int					numConnects;
	private StatusCode			code;
	private String				message;
	private int					blocksize;
	private String				user;

	private TunnelProto			proto;
	private TunnelState			state;
	/**
	 * Epoch milliseconds. startTime is reset when the state becomes ACTIVE; endTime stays 0 until
	 * any other state is set.
	 */
	private long				startTime;
	private long				endTime;
	private int					readTimeout;
	/**
	 * Counts the characters of each string written, added only after a sink write succeeds.
	 */
	private long				bytesTransferred;
	
	private CountDownLatch		isReady;
	private TunnelSink			client;
	private TunnelSink			server;
	
	/**
	 * Separate single-thread executors keep each direction's writes in order and let one direction
	 * proceed while the other is blocked.
	 */
	private ExecutorService		clientExecutor;
	private ExecutorService		serverExecutor;

	private static class Defaults
	{
		/**
		 * Passed to Job as the initial timeout; StartTunnel replaces it through setTimeout.
		 */
		public static int Timeout		= 120000; // milliseconds
		public static int BlockSize		= 16 * 1024;
		public static int NumConnects	= 1;
		public static int ReadTimeout	= 10;
	}
	
	private static class Commands
	{
		/**
		 * Compared case-sensitively by command.
		 */
		public static String Connect	= "CONNECT";
		public static String Disconnect = "DISCONNECT";
		public static String Cancel		= "CANCEL";
	} 
	
	
	public static enum TunnelState { PENDING, ACTIVE, COMPLETE, CANCELLED, ERROR };
	public static enum TunnelProto { TCP, UDP, Serial };
	public static enum Command { CONNECT, DISCONNECT, CANCEL };
	
	public interface Messages
	{
		public static String Accepted	= "Tunnel request accepted";
		public static String Active		= "Tunnel is active";
		public static String Success	= "Tunnel session complete";
		public static String Timeout	= "Tunnel has timed out";
		public static String Interrupt	= "Tunnel has been interrupted";
		public static String Generic	= "Error occurred during tunnel session";
	}
	
	public TunnelSession(String target, String destination, String user)
	{
		super(Defaults.Timeout);
 	
		this.target				= target;
		this.destination		= destination;
		this.host				= "";
		this.port				= 0;
		this.user				= user;
		this.code				= StatusCode.STATUS_I_AM_A_TEAPOT; // placeholder until a real status is set
		this.message			= "";
		this.proto				= TunnelProto.TCP;
		this.state				= TunnelState.PENDING;
		this.blocksize			= Defaults.BlockSize;
		this.numConnects		= Defaults.NumConnects;
		this.startTime			= System.currentTimeMillis();
		this.endTime			= 0;
		this.readTimeout		= Defaults.ReadTimeout;
		this.bytesTransferred	= 0;
		this.isReady			= new CountDownLatch(2); // released once both the client and the server sink are set
		
		// Both executors share one factory, so all their threads are daemon threads named after
		// the target.
		ThreadFactory tf = new TunnelThreadFactory(target);
		this.clientExecutor = Executors.newSingleThreadExecutor(tf);
		this.serverExecutor = Executors.newSingleThreadExecutor(tf);
	}
	
	public String getTid()
	{
		return super.getId();
	}
	
	public StatusCode getCode()
	{
		return code;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public int getBlockSize()
	{
		return blocksize;
	}
	
	public String getUser()
	{
		return user;
	}
	
	public String getTarget()
	{
		return target;
	}
	
	public String getDestination()
	{
		return destination;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public int getPort()
	{
		return port;
	}

	public int getNumConnects()
	{
		return numConnects;
	}
	
	public TunnelProto getProto()
	{
		return proto;
	}

	public TunnelState getState()
	{
		return state;
	}

	public long getStartTime()
	{
		return startTime;
	}
	
	public long getEndTime()
	{
		return endTime;
	}
	
	public int getIdleTimeout()
	{
		// The idle timeout is the Job timeout, in milliseconds as StartTunnel sets it, and signal
		// sets it to 0.
		return super.getTimeout();
	}
	
	public int getReadTimeout()
	{
		return readTimeout;
	}
	
	public long getBytesTransferred()
	{
		return bytesTransferred;
	}
	
	public TunnelSink getClientSink()
	{
		return client;
	}
	
	public TunnelSink getServerSink()
	{
		return server;
	}
	
	/**
	 * Waits up to waitTime seconds for both sinks and returns false if the latch did not reach
	 * zero in time. signal also releases the latch, so a signaled session returns true even if no
	 * sink was attached.
	 */
	public synchronized boolean waitForReady(int waitTime) throws InterruptedException
	{
		return isReady.await(waitTime, TimeUnit.SECONDS);
	}
	
	public boolean isComplete()
	{
		return this.state == TunnelState.COMPLETE;
	}
	
	public long getTunnelTime()
	{
		long result = 0;
		
		// Duration stays 0 until an end time is stamped, e.g. a start of 1000 and an end of 4500
		// give 3500 ms.
		if (getEndTime() > 0)
		{
			result = getEndTime() - getStartTime();
		}
		
		return result;
	}
	
	public void setCode(StatusCode code)
	{
		this.code = code;
		touch();
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setBlocksize(int blocksize)
	{
		this.blocksize = blocksize;
	}
	
	public void setUser(String user)
	{
		this.user = user;
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public void setDestination(String dest)
	{
		this.destination = dest;
	}
	
	public void setHost(String host)
	{
		this.host = host;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}

	public void setNumConnects(int num)
	{
		this.numConnects = num;
	}
	
	public void setProto(TunnelProto proto)
	{
		this.proto = proto;
	}
	
	public void setReadTimeout(int timeout)
	{
		this.readTimeout = timeout;
	}
	
	public void incrementBytesTransferred(long count)
	{
		this.bytesTransferred += count;
		touch();
	}
	
	public void setClientSink(TunnelSink client)
	{
		this.client = client;
		touch();
		isReady.countDown(); // client connection is ready
	}
	
	public void setServerSink(TunnelSink server)
	{
		this.server = server;
		touch();
		isReady.countDown(); // server connection is ready
	}
	
	/**
	 * Matches case-insensitively, so "udp" selects UDP. Serial, null or any other value throws a
	 * not-implemented TunnelException and leaves the protocol unchanged.
	 */
	public void setProto(String proto) throws Exception
	{
		if (TunnelProto.UDP.toString().equalsIgnoreCase(proto))
		{
			this.proto = TunnelProto.UDP;
		}
		else if (TunnelProto.TCP.toString().equalsIgnoreCase(proto))
		{
			this.proto = TunnelProto.TCP;
		}
		else
		{
			throw new TunnelException(StatusCode.STATUS_NOT_IMPLEMENTED, "Unsupported protocol");
		}
	}
	
	public void setState(TunnelState state)
	{
		// ACTIVE restarts the clock; every other state, PENDING included, counts as an end and
		// stamps endTime.
		if (state == TunnelState.ACTIVE)
		{
			this.startTime = System.currentTimeMillis();
		}
		else
		{
			this.endTime = System.currentTimeMillis();
		}
		
		this.state = state;
		touch();
	}

	@Override
	public void signal()
	{
		// Only the first call that passes signaled() notifies the edge, closes the sinks and shuts
		// down the executors; later calls do nothing.
		if (!signaled())
		{
			super.signal();
			
			try
			{
				// A failure to notify the edge is logged and does not stop the sinks from being
				// closed.
				TunnelUtilities.complete(this, target, message);
			}
			catch (Exception e)
			{
				LogUtilities.logExceptionDetails(getClass(), e, "Could not send CompleteTunnel request to edge");
			}
			
			if (client != null)
			{
				// The sinks receive the code and message that close or cancel set before calling
				// signal.
				client.close(code, message);
			}
			
			if (server != null)
			{
				server.close(code, message);
			}
			
			// Counting down a latch already at zero has no effect, so these calls are harmless
			// when both sinks were set.
			isReady.countDown(); // if the signal is being called it most likely means the client or server never connected
			isReady.countDown(); // if the signal is being called it most likely means the client or server never connected
			
			// Each shutdown can block for about ten seconds, so signal may take about twenty
			// seconds when writes are stuck.
			shutdown(clientExecutor);
			shutdown(serverExecutor);
			
			setTimeout(0); // reset the timeout to prevent monitoring code from trying to close it again
		}
	}
	
	public void cancel(StatusCode code, String reason)
	{
		close(code, reason, TunnelState.CANCELLED);
	}
	
	public void close(StatusCode code, String reason, TunnelState state)
	{
		// Replaces a null or empty reason, so the message set here is never empty.
		if (StringUtilities.isNullOrEmpty(reason))
		{
			reason = "Tunnel closed";
		}
		
		// Code, message and state are set before signal, so the edge notification and the sink
		// close see the final values.
		setCode(code);
		setMessage(reason);
		setState(state);
		
		signal();
	}
	
	public void close()
	{
		// A normal finish uses the success code, the message "Complete" and the COMPLETE state,
		// which isComplete reports as true.
		close(StatusCode.STATUS_SUCCESS, "Complete", TunnelState.COMPLETE);
	}
	
	public void command (String command) throws Exception
	{
		// CONNECT only logs; DISCONNECT closes normally; CANCEL cancels with a comm error;
		// anything else, null included, throws.
		if (Commands.Connect.equals(command))
		{
			LOG.debug("Request to connect tunnel received from edge");
		}
		else if (Commands.Disconnect.equals(command))
		{
			LOG.debug("Request to disconnect tunnel received from edge");
			close();
		}
		else if (Commands.Cancel.equals(command))
		{
			LOG.debug("Request to cancel tunnel received from edge");
			cancel(StatusCode.STATUS_COMM_ERROR, "Cancel requested by edge");
		}
		else 
		{
			throw new Exception("Unknown command: " + command);
		}
		
	}
	
	public void writeToClient(String data) throws Exception
	{
		try
		{
			// The sink is read when the write is queued. If the client sink is not yet attached,
			// the writer holds null and only logs a warning when it runs.
			SinkWriter writer = new SinkWriter(this, getClientSink(), data);
			
			// Once signal has shut down the executor, execute rejects the task with an exception,
			// and the finally block still calls touch.
			clientExecutor.execute(writer);
		}
		finally
		{
			touch();
		}
	}
	
	public void writeToEdge(String data) throws Exception
	{
		try
		{
			// Same as writeToClient, but with the server sink on the server executor.
			SinkWriter writer = new SinkWriter(this, getServerSink(), data);
		
			serverExecutor.execute(writer);
		}
		finally
		{
			touch();
		}
	}

	public InfoTable toInfoTable() throws Exception
	{
		InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape(DATA_SHAPE);
		
		it.addRow (this.toValueCollection());
		
		return it;
	}
	
	public ValueCollection toValueCollection()
	{
		ValueCollection values = new ValueCollection();
		
		values.put("tunnelId",				new StringPrimitive (this.getTid()));
		values.put("targetThing",			new StringPrimitive (this.getTarget()));
		values.put("tunnelName",			new StringPrimitive (this.getDestination()));
		values.put("host",					new StringPrimitive (this.getHost()));
		values.put("port",					new IntegerPrimitive (this.getPort()));
		values.put("numConnects",			new IntegerPrimitive (this.getNumConnects()));
		values.put("proto",					new StringPrimitive (this.getProto().toString()));
		values.put("isComplete",			new BooleanPrimitive (this.isComplete()));
		values.put("state",					new StringPrimitive (this.getState().toString()));
		// Reports the HTTP number of the status code, which is the teapot placeholder until a real
		// code is set.
		values.put("code", 					new IntegerPrimitive ((int) this.getCode().httpCode()));
		values.put("message",				new StringPrimitive (this.getMessage()));
		values.put("startTime",				new DatetimePrimitive (this.getStartTime()));
		values.put("endTime",				new DatetimePrimitive (this.getEndTime()));
		// Milliseconds between start and end, or 0 while no end time is set.
		values.put("duration",				new IntegerPrimitive (this.getTunnelTime()));
		values.put("bytesTransferred",		new NumberPrimitive(this.getBytesTransferred()));
		values.put("blockSize",				new IntegerPrimitive (this.getBlockSize()));
		values.put("readTimeout",			new IntegerPrimitive (this.getReadTimeout()));
		values.put("user",					new StringPrimitive (this.getUser()));
		
		return values;
	}
	
	@Override
	public String toString() 
	{
		ObjectToString buf = new ObjectToString (this);
		
		buf.append("tid", this.getTid());
		buf.append("message", this.message);
		buf.append("blocksize",this.blocksize);
		buf.append("user", this.user);
		buf.append("target", this.target);
		buf.append("destination", this.destination);
		buf.append("host", this.host);
		buf.append("port", this.port);
		buf.append("numConnects", this.numConnects);

		return buf.toString();			
		
	}
	
	/**
	 * Lets queued writes finish for up to 5 seconds, then interrupts running writes and waits 5
	 * more before logging a warning.
	 */
	private void shutdown(ExecutorService executor)
	{
		executor.shutdown();
		
		try 
		{
			if (!executor.awaitTermination(5, TimeUnit.SECONDS)) 
			{
				executor.shutdownNow();
				
				if (!executor.awaitTermination(5, TimeUnit.SECONDS)) 
				{
					LOG.warn("Write executor did not shutdown cleanly.");
				}
			}
		} 
		catch (InterruptedException ie) 
		{
			// If the waiting thread is interrupted, the running writes are interrupted too and the
			// interrupt flag is restored for the caller.
			executor.shutdownNow();
			
			 // Preserve interrupt status
			Thread.currentThread().interrupt();
		}
	}
	
	private class TunnelThreadFactory implements ThreadFactory
	{
		private final String name;
		
		public TunnelThreadFactory(final String name)
		{
			this.name = "Tunnel-" + name;
		}
		
		@Override
		public Thread newThread(Runnable r)
		{
			Thread t = new Thread(r);
			
			t.setName(name +"-" + THREAD_ID.counter());
			// Daemon threads do not keep the JVM alive if a session is never signaled.
			t.setDaemon(true);
			
			return t;
		}
		
	}
	
	/**
	 * One queued write of a string to one sink, run on that direction's executor thread.
	 */
	public class SinkWriter implements Runnable
	{
		final TunnelSession tunnel;
		final TunnelSink sink;
		final String data;
		
		public SinkWriter(TunnelSession tunnel, TunnelSink sink, String data)
		{
			this.tunnel	= tunnel;
			this.sink	= sink;
			this.data	= data;
		}
		
		@Override
		public void run()
		{
			try 
			{
				if (sink != null)
				{
					sink.write(data);
					// Adds the string's length in characters, and only after write returns without
					// an exception.
					tunnel.incrementBytesTransferred(data.length());
				}
				else
				{
					LOG.warn("Attempting to write to null tunnel endpoint. {}", tunnel);
				}
			}
			catch (Exception e)
			{
				/*
				 *  If any exception is caused by the write then we should cancel the tunnel
				 *  explicitly. Just returning could indicate some transient condition and the 
				 *  tunnels thread may not die timely, leaving the tunnel open.
				 */ 
				LOG.error("Failed to write {} chars to {}", data.length(), tunnel, e);
				tunnel.cancel(StatusCode.STATUS_COMM_ERROR, "Write to tunnel endpoint failed.");
			}
		}
	}
}
