package com.brilabex.system.subsystems.messagestore.store;

import com.brilabex.system.subsystems.messagestore.messages.PropertyMessage;
import com.brilabex.system.subsystems.messagestore.messages.ServiceMessage;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class that contains the behavior of storing messages to send to avatar
 */
public class MessageStore {
    /**
     * Constants used by the callers to properly construct message-related info
     * tables
     */
    public static class Constants {
        public final static String DataShape = "MessageStoreList";
    }

    /**
     * Store of properties id = property name, no duplicates, updated with most
     * current value
     */
    private ConcurrentHashMap<String, PropertyMessage> _propertyMessages = new ConcurrentHashMap<String, PropertyMessage>();
    /**
     * Queue used to deliver Service Invocations (Service Name + Params) in
     * the order they were added
     */
    private ConcurrentLinkedQueue<ServiceMessage> _serviceMessages = new ConcurrentLinkedQueue<>();
    /**
     * These are the ids of queued service messages marked as deleted. The messages stay in the
     * queue and are only filtered out when read or drained.
     */
    private List<Integer> _deletedServiceMessages = Collections.synchronizedList(new ArrayList<>());

    /**
     * The maximum allowed number of messages in the store at any one time
     */
    private int _maxMessageCount = 0;
    /**
     * The current number of messages in the store at any one time
     */
    private AtomicInteger _currentMessageCount = new AtomicInteger(0);

    /**
     * Standard constructor used by the service in subsystem to make a message
     * store
     * @param maxMessageCount The maximum number of messages that will take up
     * resources until the store stops accepting messages
     */
    public MessageStore(int maxMessageCount) {
        this.setMaxMessageCount(maxMessageCount);
    }

    /**
     * Returns the value of the max allowed number of messages
     */
    public int getMaxMessageCount() {
        return _maxMessageCount;
    }

    /**
     * Sets the value of the max number of messages that can be held in the
     * store at any one time
     */
    public void setMaxMessageCount(int value) {
        _maxMessageCount = value;
    }

    /**
     * Returns the current number of messages stored in the MessageStore At any
     * one time
     */
    public int getCurrentMessageCount() {
        return _currentMessageCount.get();
    }

    /**
     * Standard method to add a Property message to the store with minimal
     * information Constructs a PropertyMessage and calls the other version of
     * the method
     * 
     * @param name name of the property
     * @param value value to write to the property
     * @throws MessageStoreFullException if the store has reached its max
     *                  allowed number of messages
     */
    public void addPropertyWrite(String name, VTQ value) throws MessageStoreFullException {
        this.addPropertyWrite(new PropertyMessage(name, value));
    }

    /**
     * This adds a PropertyMessage to the message store so that it can be sent to
     * avatar. A pending write for the same property is replaced.
     * 
     * @param message new property to add to the message store
     * @throws MessageStoreFullException if the store has reached its max
     *                  allowed number of messages, we will throw this
     */
    public void addPropertyWrite(PropertyMessage message) throws MessageStoreFullException {
        // checkAddToQueue has already reserved a slot by raising the count. If the put throws, the
        // slot is given back so the count does not grow without a message.
        if (this.checkAddToQueue()) {
            try {
                if (_propertyMessages.put(message.getName(), message) != null) {
                    _currentMessageCount.decrementAndGet();
                }
            } catch (Exception x) {
                _currentMessageCount.decrementAndGet();
            }
        } else {
            throw new MessageStoreFullException();
        }
    }

    /**
     * Removes a property message from the map
     * @param propertyName The name of the property to be removed
     * @return The property message that was removed
     */
    public PropertyMessage removePropertyWrite(String propertyName) {
        // Returns null when no write is pending under that name.
        PropertyMessage propToRemove = _propertyMessages.remove(propertyName);
        _currentMessageCount.decrementAndGet();
        return propToRemove;
    }

    /**
     * This method is only used when the message store is being sent to avatar.
     * It returns a copy of the current map of properties waiting to be sent. It
     * also removes count from the current message count. However this results in
     * possibility that the count and the actual count become unbalanced, so
     * cleaning up the activity sent to avatar must be carefully done in
     * another, secure operation.
     * @return a copy of the property writes that were cleared
     */
    public synchronized HashMap<String, PropertyMessage> clearPropertyWrites() {
        // Each pending write is removed and cloned in one step, so a write added meanwhile stays
        // in the map for the next drain.
        HashMap<String, PropertyMessage> clonedMap = new HashMap<>();
        for (Map.Entry<String, PropertyMessage> entry : _propertyMessages.entrySet()) {
            if (_propertyMessages.remove(entry.getKey(), entry.getValue())) {
                clonedMap.put(entry.getKey(), entry.getValue().clone());
            }
        }
        // The new count subtracts only the writes removed here. If the count is 3 and 5 were
        // removed, the result -2 is raised to 0.
        int newSize = _currentMessageCount.get() - clonedMap.size();

        if (newSize < 0) {
            newSize = 0;
        }
        _currentMessageCount.set(newSize);

        return clonedMap;
    }

    /**
     * Each entry is cloned, so callers can change the returned messages without affecting the
     * stored ones.
     */
    public synchronized HashMap<String, PropertyMessage> getPropertyWritesMap() {
        HashMap<String, PropertyMessage> clonedMap = new HashMap<>();
        for (Map.Entry<String, PropertyMessage> entry : _propertyMessages.entrySet()) {
            clonedMap.put(entry.getKey(), entry.getValue().clone());
        }

        return clonedMap;
    }

    /**
     * Takes a Service Message and adds it to the queue to be sent to the
     * connected server
     * 
     * @param message The service message to add to the store and be sent to the
     * server
     * @throws MessageStoreFullException if the store is already full, we do not
     * add anything, we throw this exception instead
     */
    public void addServiceInvoke(ServiceMessage message) throws MessageStoreFullException {
        // A slot is reserved first, and it is released again if the add throws.
        if (this.checkAddToQueue()) {
            /*
             * Attempt to add the message to the queue, if an exception
             * occurs during this, remove the current message count by one
             */
            try {
                _serviceMessages.add(message);
            } catch (Exception x) {
                _currentMessageCount.decrementAndGet();
            }
        } else {
            /*
             * If the message store has reached the max, we do not add
             * anything to the queue, and have no need to deal with the
             * message count, so simply throw an exception
             */
            throw new MessageStoreFullException();
        }
    }


    /**
     * Adds the specified id to list of service to delete Does not actually
     * remove the message
     * @param id The ID of the service invocation (Service Message) to be removed
     */
    public void deleteServiceInvoke(Integer id) {
        // Only the id is recorded and the message stays queued. The count is lowered right away,
        // so the freed slot can be reused before the next drain.
        _deletedServiceMessages.add(id);
        _currentMessageCount.decrementAndGet();
    }

    /**
     * This method is only used when the message store is being sent to avatar.
     * It returns a copy of the current queue of Service Messages waiting to be
     * sent. Additionally, it resets the current message count to the number of
     * pending property writes.
     * 
     */
    public synchronized Queue<ServiceMessage> clearServiceInvocations() {
        Queue<ServiceMessage> messages = new LinkedList<>();
        ServiceMessage message = null;
        // poll() empties the queue one message at a time. Messages whose id was marked deleted are
        // dropped here.
        while ((message = _serviceMessages.poll()) != null) {
            if (!_deletedServiceMessages.contains(message.getID())) {
                /* Services marked as deleted are dropped from memory and
                 * not returned by the method
                 */ 
                messages.add(message);
            }
        }
        // Every marked id belonged to a message that was just drained, so the list starts over
        // empty.
        _deletedServiceMessages.clear();
        // The service queue is now empty, so only pending property writes still count.
        _currentMessageCount.set(_propertyMessages.size());
        return messages;
    }

    public List<ServiceMessage> getServiceInvocations() {
        // This is a snapshot of the queue. Messages added later are not included, and the returned
        // messages are the stored objects, not copies.
        ServiceMessage[] allServiceMessages = _serviceMessages.toArray(new ServiceMessage[0]);

        ArrayList<ServiceMessage> messages = new ArrayList<>();
        for (int i = 0; i < allServiceMessages.length; i++) {
            if (!_deletedServiceMessages.contains(allServiceMessages[i].getID())) {
                messages.add(allServiceMessages[i]);
            }
        }
        return messages;
    }

    private synchronized boolean checkAddToQueue() {
        /*
         * Locks the MessageStore so that only one thread at a time can check
         * if the store has room for another message. This is to prevent adding
         * an extra message and corrupting the count. This method is only
         * called when a message is added.
         */
        boolean okToAdd = false;
        // The comparison is strict, so a maximum of 3 lets adds through at counts 0, 1 and 2. A
        // maximum of 0 or less accepts nothing.
        if (this.getCurrentMessageCount() < this.getMaxMessageCount()) {
            /*
             * If the store currently can fit more messages, increase the
             * count and allow the add to complete
             */
            _currentMessageCount.incrementAndGet();
            okToAdd = true;
        }
        return okToAdd;
    }
}
