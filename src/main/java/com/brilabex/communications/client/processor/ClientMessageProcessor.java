/*
 * Hands each incoming message to a bounded thread pool, where a ClientProcessorTask runs it
 * against the registered request and response handlers. Both handlers must be registered before
 * the first process call, which otherwise throws. process must not be called after shutdown,
 * because shutdown clears the executor. The pool grows from the minimum to the maximum thread
 * count only once the fixed-size queue is full, and idle threads above the minimum end after the
 * timeout in milliseconds.
 */
package com.brilabex.communications.client.processor;

import com.brilabex.communications.client.IRequestHandler;
import com.brilabex.communications.client.IResponseHandler;
import com.brilabex.communications.common.ObjectToString;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.IMessageProcessor;
import com.brilabex.communications.common.messaging.BrilabexMessage;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientMessageProcessor implements IMessageProcessor {
	private static final Logger LOG = LoggerFactory.getLogger(ClientMessageProcessor.class);
	
	/**
	 * This counter is static, so thread numbers keep rising across all processor instances and
	 * thread names stay distinct.
	 */
	private static AtomicInteger LAST_THREAD_ID = new AtomicInteger();

	private IRequestHandler _requestHandler = null;
	private IResponseHandler _responseHandler = null;
	
	private ExecutorService _processor = null;
	private ArrayBlockingQueue<Runnable> _queue = null;
	private int _minPoolSize,_maxPoolSize,_maxThreadLife,_maxQueueSize;
	
	/**
	 * Constructor
	 */
	public ClientMessageProcessor(int minThreads,int maxThreads,int threadTimeout,int queueSize) {
		_minPoolSize = minThreads;
		_maxPoolSize = maxThreads;
		_maxThreadLife = threadTimeout;
		_maxQueueSize = queueSize;
		// The capacity must be at least 1, or ArrayBlockingQueue throws IllegalArgumentException.
		// Fairness makes threads waiting on the queue proceed first in, first out.
		_queue = new ArrayBlockingQueue<Runnable>(_maxQueueSize,true);
		// Example with 2, 4 and a queue of 10, while no task finishes: the first 2 tasks start
		// threads, the next 10 wait in the queue, the next 2 start threads 3 and 4, and a 15th is
		// rejected with RejectedExecutionException.
		_processor = new ThreadPoolExecutor(_minPoolSize,_maxPoolSize,_maxThreadLife,TimeUnit.MILLISECONDS,_queue,new ClientThreadFactory());
		LOG.info("Created new " + this);
	}

	public void registerRequestHandler(IRequestHandler handler) {
		_requestHandler = handler;
	}
	
	public void registerResponseHandler(IResponseHandler handler) {
		_responseHandler = handler;
	}

	/**
	 * Shuts down the processor.
	 */
	public void shutdown() {
		_processor.shutdown();
		try {
			// Waits up to 10 seconds for queued and running tasks, then interrupts them and waits
			// up to 60 more seconds before giving up with a warning.
			if (!_processor.awaitTermination(10L, TimeUnit.SECONDS)) {
				_processor.shutdownNow();
				if (!_processor.awaitTermination(60L, TimeUnit.SECONDS)) {
					LOG.warn("ClientMessageProcessor's Executor did not shut down within 60 seconds.");
				}
			}
		}  catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			_processor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		
		_processor = null;
	}

	/**
	 * Used by communication endpoint implementations to process incoming
	 * messages.
	 * 
	 * @param message
	 * @param endpoint
	 * @throws Exception
	 */
	@Override
	public void process(BrilabexMessage message, CommunicationEndpoint endpoint) throws Exception {
		if(_requestHandler == null)
			throw new Exception("Request handler has not been registered.");
		
		if(_responseHandler == null)
			throw new Exception("Response handler has not been registered.");
		
		ClientProcessorTask task = new ClientProcessorTask(message, endpoint,_requestHandler,_responseHandler);
		// The returned Future is dropped, so the caller neither waits for the task nor sees its
		// outcome.
		_processor.submit(task);
	}
	
	/**
	 * Returns a text representation of this class.
	 * 
	 * @return    String 
	 */
	@Override
	public String toString() {
		ObjectToString buf = new ObjectToString(this);
		buf.append("minPoolSize", _minPoolSize);
		buf.append("maxPoolSize", _maxPoolSize);
		buf.append("maxThreadLife", _maxThreadLife);
		buf.append("maxQueueSize", _maxQueueSize);
		return buf.toString();
	}
	
	/**
	 * Simple implementation of ThreadFactory that runs threads as daemons and names them consistently. 
	 *
	 */
	private class ClientThreadFactory implements ThreadFactory {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setName("ClientProcessor-" + Integer.toString(LAST_THREAD_ID.incrementAndGet()));
			// Daemon threads do not keep the JVM alive, so queued tasks can be lost at exit if
			// shutdown was not called.
			thread.setDaemon(true);
			return thread;
		}
		
	}
}
