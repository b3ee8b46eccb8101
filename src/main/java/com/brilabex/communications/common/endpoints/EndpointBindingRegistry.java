package com.brilabex.communications.common.endpoints;

import com.brilabex.common.utils.CollectionUtilities;
import com.brilabex.common.utils.SimplifiedConcurrentHashMap;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A <b>EndpointBindingRegistry</b> is a container of bindings and the endpoints associated with them.
 * <p>
 * This maintains a collection (map) of all current bindings to endpoints (bindingToEndpoint) and endpoints to
 * bindings (endpointToBinding.) These bindings are String objects. This is kept in a <b>ConcurrentHashMap</b> to
 * ensure thread-safe retrieval and iteration.
 */
public class EndpointBindingRegistry {
    protected static Logger _logger = LoggerFactory.getLogger(EndpointBindingRegistry.class);

    /**
     * Name used to identify the default endpoint registry
     */
    public final static String DefaultRegistry = "DefaultRegistry";

    /**
     * @brief Retrieve the currently held <b>binding</b> to <b>endpoint</b> mapping
     * 
     * An <b>ConcurrentHashMap</b> of bindings to endpoints
     * 
     * @return A <b>binding</b> to <b>endpoint</b> mapping
     */
    public ConcurrentHashMap<String, CommunicationEndpoint> getBindingToEndpointMap() {
        // The map is returned live. Changes made through it bypass the reverse map that addBinding
        // and removeBinding keep in step.
        return this._bindingToEndpointMap;
    }

    /**
     * @brief Retrieve the currently held <b>endpoint ID</b> to <b>bindings</b> mapping
     * 
     * An <b>ConcurrentHashMap</b> of endpoint IDs to their bindings
     * 
     * @return An <b>endpoint ID</b> to <b>bindings</b> mapping
     */
    public ConcurrentHashMap<Integer, HashSet<String>> getEndpointToBindingMap() {
        return this._endpointToBindingMap;
    }

    /**
     * @brief The binding mapping
     * 
     * The binding to <b>endpoint</b> mapping
     * */
    private ConcurrentHashMap<String, CommunicationEndpoint> _bindingToEndpointMap = new SimplifiedConcurrentHashMap<String, CommunicationEndpoint>();

    /**
     * @brief The binding mapping
     * 
     * The <b>endpoint</b> to binding mapping
     * */
    private ConcurrentHashMap<Integer, HashSet<String>> _endpointToBindingMap = new SimplifiedConcurrentHashMap<Integer, HashSet<String>>();

    /**
     * @brief Adds an <b>endpoint</b> to the binding assigned to the list entry
     * 
     * Adds a <b>endpoint</b> to the binding assigned to the entry
     * 
     * @param binding The binding for the entry
     * @param endpoint The <b>endpoint</b> associated with the entry
     */
    public void addBinding(String binding, CommunicationEndpoint endpoint) {
        String bindName = binding;
        // binding must be non-empty. An empty string throws StringIndexOutOfBoundsException here.
        if (binding.charAt(0) == '*') {
            bindName = bindName.substring(1);
        }

        // put returns the endpoint previously bound to this name, if any, so that endpoint's
        // reverse entry can be corrected below.
        CommunicationEndpoint existingEndpoint = this.getBindingToEndpointMap().put(binding, endpoint);

        // make sure this didn't exist already
        if (existingEndpoint != null) {
            if (_logger.isInfoEnabled()) {
                _logger.info("Replacing an existing CommunicationEndpoint binding registry entry [binding: {}, existing ep: {}]", binding, existingEndpoint);
            }

            // This keeps the rule that a binding appears only in the reverse set of the endpoint
            // it currently maps to.
            HashSet<String> bindings = this.getEndpointToBindingMap().get(existingEndpoint.getId());
            if (bindings != null) {
                bindings.remove(binding);
            }
        }

        // add the endpoint to binding reverse lookup
        HashSet<String> bindings = this.getEndpointToBindingMap().get(endpoint.getId());
        // The set is created on the first binding for an endpoint ID. Endpoints that share an ID,
        // such as the default -1, share one set.
        if (bindings == null) {
            bindings = new HashSet<String>();
            this.getEndpointToBindingMap().put(endpoint.getId(), bindings);
        }

        bindings.add(binding);
    }

    /**
     * @brief Adds a binding list with the given endpoint
     * 
     * @param bindings - the binding list to add
     * @param endpoint - the {@link CommunicationEndpoint}
     */
    public void addBindings(List<String> bindings, CommunicationEndpoint endpoint) {
        for (String binding : bindings) {
            this.addBinding(binding, endpoint);
        }
    }

    /**
     * @brief Removes the entry for the given binding
     * 
     * Removes the entry for the given binding
     * 
     * @param binding The binding to remove
     */
    public void removeBinding(String binding) {
        // remove the binding
        CommunicationEndpoint endpointBinding = this.getBindingToEndpointMap().remove(binding);

        // Sets emptied here stay in the reverse map. Only removeAllEndpointBindings drops the key.
        if (endpointBinding != null) {
            // remove the reverse lookup
            HashSet<String> bindings = this.getEndpointToBindingMap().get(endpointBinding.getId());
            if (bindings != null) {
                bindings.remove(binding);
            }
        }
        else {
            _logger.warn("Unable to remove CommunicationEndpoint binding entry [target: {}], no entry found", binding);
        }
    }

    /**
     * @brief Removes the set of bindings
     * 
     * Removes the set of bindings
     * 
     * @param bindings - the bindings to remove
     */
    public void removeBindings(List<String> bindings) {
        for (String binding : bindings) {
            this.removeBinding(binding);
        }
    }

    /**
     * This looks up the bindings for an endpoint to return all the bindings associated
     * 
     * @param endpoint The endpoint to look up
     * @return The bindings of the endpoint, or null if none are registered
     */
    public HashSet<String> getEndpointBindings(CommunicationEndpoint endpoint) {
        // This returns the live set, not a copy. It is null when the endpoint ID has never been
        // bound.
        return this.getEndpointToBindingMap().get(endpoint.getId());
    }

    /**
     * @brief Finds the endpoint associated with the given binding
     * 
     * Finds the endpoint associated with the given binding
     * 
     * @param binding The binding applicable to the endpoint
     * @return The endpoint corresponding to the binding, returns null if not found
     */
    public CommunicationEndpoint findEndpointForBinding(String binding) {
        return this.getBindingToEndpointMap().get(binding);
    }

    /**
     * @brief Clears the contents of this endpoint binding registry
     * 
     * Clears the contents of this endpoint binding registry
     */
    public void clear() {
        // The two clears are separate steps. A concurrent reader may briefly see one map cleared
        // and the other not.
        this.getBindingToEndpointMap().clear();
        this.getEndpointToBindingMap().clear();
    } //clear()

    /**
     * Checks for the given binding
     * 
     * @param binding The binding to search for
     * @return <b>true</b> if an endpoint with the binding is found and <b>false</b> otherwise
     */
    public boolean hasBinding(String binding) {
        return this.getBindingToEndpointMap().containsKey(binding);
    }

    /**
     * Checks for bindings associated with the given endpoint
     * 
     * @param endpoint The endpoint to find bindings for
     * @return <b>true</b> if a binding is found and <b>false</b> otherwise
     */
    public boolean hasBindingsForEndpoint(CommunicationEndpoint endpoint) {
        // This checks the set's contents rather than whether the key is present, because
        // removeBinding leaves empty sets behind.
        return CollectionUtilities.isNonEmpty(this.getEndpointToBindingMap().get(endpoint.getId()));
    }

    /**
     * @brief Removes all <b>endpoint</b> related binding entries
     * 
     * Removes all <b>endpoint</b> related binding entries
     * 
     * @param sourceEndpoint The endpoint to have binding removed
     * @return The endpoint's binding set, or null if it had none
     */
    public HashSet<String> removeAllEndpointBindings(CommunicationEndpoint sourceEndpoint) {
        HashSet<String> bindings = this.getEndpointToBindingMap().get(sourceEndpoint.getId());

        //Remove these bindings; iterate a copy since removeBinding also removes from this set
        if (bindings != null) {
            for (String binding : new HashSet<String>(bindings)) {
                this.removeBinding(binding);
            } // foreach binding
        } // if binding is not null

        // Dropping the key also discards the empty set that removeBinding left behind.
        this.getEndpointToBindingMap().remove(sourceEndpoint.getId());

        // This is the same set instance the loop drained through removeBinding, not a record of
        // what was removed. Its contents must be read before this call if they are needed.
        return bindings;
    } //removeAllEndpointBindings

    public CommunicationEndpoint getFirstEndpoint() {
        // Map iteration order is unspecified, so the endpoint returned is arbitrary. The result is
        // null when no bindings exist.
        for (Iterator iterator = this.getBindingToEndpointMap().values().iterator(); iterator.hasNext();) {
            return (CommunicationEndpoint) iterator.next();
        }
        return null;
    }


}
