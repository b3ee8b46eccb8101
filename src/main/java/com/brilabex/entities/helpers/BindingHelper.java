/*
 * Provides get, set and remove operations for four kinds of binding (local property, remote
 * property, remote service and remote event) held by an IBindingProvider, and writes each changed
 * collection back to storage. Each Set or Remove method edits the provider's in-memory map, which
 * is keyed by binding name, and then calls the matching persist method. That method serializes the
 * whole map to JSON and stores it under a fixed node property found by the provider's ID. Get
 * methods read one binding from the provider and return it as a one-row InfoTable built from a
 * named data shape. Persisting does nothing while the provider has no ID, so edits made before
 * then stay in memory only.
 */
package com.brilabex.entities.helpers;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.interfaces.IBindingProvider;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.persistence.neo4j.utils.NodeUtilities;
import com.brilabex.things.bindings.LocalPropertyBinding;
import com.brilabex.things.bindings.RemoteEventBinding;
import com.brilabex.things.bindings.RemotePropertyBinding;
import com.brilabex.things.bindings.RemoteServiceBinding;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.constants.DataChangeType;
import com.brilabex.types.primitives.StringPrimitive;

/**
 * Holds no state of its own beyond the provider; every method reads and writes the provider's own
 * binding maps, so two helpers over the same provider see and change the same bindings.
 */
public class BindingHelper
{
    /**
     * Supplies the binding maps, the display name used in error messages, and the ID used for
     * persistence; it is assigned in the constructor and not reassigned within this class.
     */
    IBindingProvider _provider = null;
        
    public BindingHelper(IBindingProvider provider)
    {
        _provider = provider;
    }

    /**
     * Writes the full current local map, not a delta, over the stored "propertyBindings" JSON, so
     * it has to run after each in-memory change for storage to match; when the provider has no ID
     * the call is a silent no-op.
     */
    public void persistLocalPropertyBindings() throws Exception
    {
        if(_provider.hasID())
        {
            NodeUtilities.setJSONPropertyFromID(_provider.getID(), "propertyBindings", _provider.getLocalPropertyBindings().toJSON());
        }
    }

    // persist the remote property bindings on the object
    public void persistRemotePropertyBindings() throws Exception
    {
        // Same guard as the local variant: with no ID there is no node to write to, so nothing is
        // stored and no error is raised.
        if(_provider.hasID())
        {
            NodeUtilities.setJSONPropertyFromID(_provider.getID(), "remotePropertyBindings", _provider.getRemotePropertyBindings().toJSON());
        }
    }

    public void persistRemoteServiceBindings() throws Exception
    {
        // Replaces the stored "remoteServiceBindings" JSON with the whole service map as it stands
        // now.
        if(_provider.hasID())
        {
            NodeUtilities.setJSONPropertyFromID(_provider.getID(), "remoteServiceBindings", _provider.getRemoteServiceBindings().toJSON());
        }
    }

    public void persistRemoteEventBindings() throws Exception
    {
        // Replaces the stored "remoteEventBindings" JSON with the whole event map as it stands
        // now.
        if(_provider.hasID())
        {
            NodeUtilities.setJSONPropertyFromID(_provider.getID(), "remoteEventBindings", _provider.getRemoteEventBindings().toJSON());
        }

    }

    // Local Property Bindings

    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetLocalPropertyBinding",
            description = "Get the property binding for a property",
            category = "Bindings")
    @BrilabexServiceResult(
            name = "result",
            description = "Property binding",
            baseType = "INFOTABLE",
            aspects = { "dataShape:LocalPropertyBinding" })
    public InfoTable GetLocalPropertyBinding(
        @BrilabexServiceParameter( 
            name = "propertyName", 
            description = "Property name", 
            baseType = "STRING") String propertyName) throws Exception
    {
        // The result table uses the LocalPropertyBinding data shape, matching the dataShape aspect
        // declared on the result annotation.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("LocalPropertyBinding");
        ValueCollection values = new ValueCollection();
        LocalPropertyBinding propertyBinding = _provider.getLocalPropertyBinding(propertyName);
        // An unbound name is not an error here: the empty ValueCollection is still added, so the
        // caller gets one row with no values instead of an exception, unlike the remote Get
        // methods, which throw.
        if(propertyBinding != null)
        {
            values = propertyBinding.toValueCollection();
        }
        result.addRow(values);
        return result;
    }

    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "RemoveLocalPropertyBinding",
            description = "Remove the local property binding for a property",
            category = "Bindings")
    public void RemoveLocalPropertyBinding(
            @BrilabexServiceParameter( 
                    name = "propertyName", 
                    description = "Property name", 
                    baseType = "STRING") 
                    String propertyName) throws Exception
    {
        // The lookup comes first so that removing a name that was never bound fails with a message
        // naming both the property and the provider, instead of doing nothing and rewriting
        // storage.
        LocalPropertyBinding binding = _provider.getLocalPropertyBinding(propertyName);
        if(binding == null)
        {
            throw new Exception("Property ["+propertyName+"] was not bound on [" + _provider.getName() + "]");
        }
        
        // Removes by key; the map is keyed by binding name, the same key SetLocalPropertyBinding
        // stores under, so the two stay symmetric.
        _provider.getLocalPropertyBindings().remove(propertyName);

        // Storage is updated only after the in-memory removal succeeds, so the persisted JSON no
        // longer contains the removed entry.
        persistLocalPropertyBindings();
    }

    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetLocalPropertyBinding",
            description = "Set the property binding for a property",
            category = "Bindings")
    public void SetLocalPropertyBinding(
            @BrilabexServiceParameter( 
                name = "propertyName", 
                description = "Property name", 
                baseType = "STRING") String propertyName,
            @BrilabexServiceParameter( 
                name = "sourceThingName", 
                description = "Thing name to bind to", 
                baseType = "STRING") String sourceThingName,
            @BrilabexServiceParameter( 
                name = "sourcePropertyName", 
                description = "Source property name", 
                baseType = "STRING") String sourcePropertyName) throws Exception
    {
        // A fresh binding is always built, so an existing local binding for this name is replaced
        // as a whole rather than updated field by field; the arguments are not checked here before
        // being stored.
        LocalPropertyBinding binding = new LocalPropertyBinding();
        binding.setName(propertyName);
        binding.setSourceThingName(sourceThingName);
        binding.setSourceName(sourcePropertyName);

        // Stored under binding.getName(), which was just set to propertyName, so a later Get or
        // Remove with the same name finds this entry and any earlier one is overwritten.
        _provider.getLocalPropertyBindings().put(binding.getName(),binding);
        
        persistLocalPropertyBindings();
    }

    // Remote Property Bindings

    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetRemotePropertyBinding",
            description = "Get the remote property binding for a property",
            category = "Bindings")
    @BrilabexServiceResult(
            name = "result",
            description = "Property binding",
            baseType = "INFOTABLE",
            aspects = { "dataShape:RemotePropertyBinding" })
    public InfoTable GetRemotePropertyBinding(@BrilabexServiceParameter( 
            name = "propertyName", 
            description = "Property name", 
            baseType = "STRING") 
            String propertyName) throws Exception
    {
        // Built from the RemotePropertyBinding data shape, matching the dataShape aspect declared
        // on the result annotation.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("RemotePropertyBinding");
        ValueCollection values = new ValueCollection();
        RemotePropertyBinding propertyBinding = _provider.getRemotePropertyBinding(propertyName);
        // Unlike GetLocalPropertyBinding, an unbound name raises an exception here rather than
        // returning an empty row.
        if(propertyBinding == null)
        {
            throw new Exception("Property ["+propertyName+"] was not bound on [" + _provider.getName() + "]");
        }
        values.put("sourceName", new StringPrimitive(propertyBinding.getSourceName()));
        if(propertyBinding != null)
        {
            values = propertyBinding.toValueCollection();
        }
        result.addRow(values);
        return result;
    }

    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "RemoveRemotePropertyBinding",
            description = "Remove the remote property binding for a property",
            category = "Bindings")
    public void RemoveRemotePropertyBinding(
        @BrilabexServiceParameter( 
            name = "propertyName", 
            description = "Property name", 
            baseType = "STRING") String propertyName) throws Exception
    {
        // Checked first so that removing an unbound name reports an error rather than rewriting
        // unchanged storage.
        RemotePropertyBinding binding = _provider.getRemotePropertyBinding(propertyName);
        if(binding == null)
        {
            throw new Exception("Property ["+propertyName+"] was not bound on [" + _provider.getName() + "]");
        }
        _provider.getRemotePropertyBindings().remove(propertyName);
        // Persists the remote property map right after the removal so the stored JSON matches
        // memory.
        persistRemotePropertyBindings();
    }

    /**
     * Unlike the local setter, this reuses an existing binding when one is present, so fields that
     * the code below leaves unset keep their earlier values.
     */
    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetRemotePropertyBinding",
            description = "Set the remote property binding for a property")
    public void SetRemotePropertyBinding(
        @BrilabexServiceParameter( 
            name = "propertyName", 
            description = "Property name", 
            baseType = "STRING") String propertyName,
        @BrilabexServiceParameter( 
            name = "sourcePropertyName", 
            description = "Source property name", 
            baseType = "STRING") String sourcePropertyName,
        @BrilabexServiceParameter( 
            name = "timeout", 
            description = "Request timeout", 
            baseType = "INTEGER", 
            aspects = {"defaultValue:0"}) Integer timeout,
        @BrilabexServiceParameter(
                name = "pushType",
                description = "Push type",
                baseType = "STRING") String pushType,
        @BrilabexServiceParameter( 
                name = "pushThreshold", 
                description = "Push threshold", 
                baseType = "NUMBER") Double pushThreshold) throws Exception
    {
        DataChangeType actualPushType = null;
        // The push type is parsed before any lookup or change, so a bad value leaves both the
        // bindings and storage untouched; for example, a name that matches no DataChangeType
        // constant makes valueOf fail and becomes an InvalidRequestException with a not-acceptable
        // status.
        if(StringUtilities.isNonEmpty(pushType))
        {
            try
            {
                actualPushType = DataChangeType.valueOf(pushType);
            }
            catch(Exception eParse)
            {
                throw new InvalidRequestException("Invalid Push Type : [" + pushType + "]", RESTAPIConstants.StatusCode.STATUS_NOT_ACCEPTABLE);
            }
        }
        // A binding that already exists is edited in place; a new one is created only when the
        // name is not yet bound.
        RemotePropertyBinding binding = _provider.getRemotePropertyBinding(propertyName);
        if(binding == null)
        {
            binding = new RemotePropertyBinding();
        }
        binding.setName(propertyName);
        binding.setSourceName(sourcePropertyName);
        // The timeout is set unconditionally, unlike the push type and threshold, so whatever
        // value arrives replaces the old one on a reused binding.
        binding.setTimeout(timeout);
        // This checks for null rather than emptiness: an empty string skipped parsing above and
        // left actualPushType null, so it passes here and clears the stored push type, while only
        // a null pushType keeps the old one.
        if(pushType != null)
        {
            binding.setPushType(actualPushType);
        }
        // A null threshold leaves any existing threshold on a reused binding unchanged.
        if(pushThreshold != null)
        {
            binding.setPushThreshold(pushThreshold);
        }
        // The put inserts a newly created binding; for a reused one it stores the same object
        // under the same key, so the map still holds one entry per name.
        _provider.getRemotePropertyBindings().put(binding.getName(),binding);

        persistRemotePropertyBindings();

    }

    // Remote Service Bindings

    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetRemoteServiceBinding",
            description = "Get the remote service binding for a service",
            category = "Bindings")
    @BrilabexServiceResult(
            name = "result",
            description = "Service binding",
            baseType = "INFOTABLE",
            aspects = { "dataShape:RemoteServiceBinding" })
    public InfoTable GetRemoteServiceBinding(@BrilabexServiceParameter( 
            name = "serviceName", 
            description = "Service name", 
            baseType = "STRING") 
            String serviceName) throws Exception
    {
        // Built from the RemoteServiceBinding data shape named in the result annotation.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("RemoteServiceBinding");
        ValueCollection values = new ValueCollection();
        RemoteServiceBinding serviceBinding = _provider.getRemoteServiceBinding(serviceName);
        // An unbound service name raises an exception that names the service and the provider.
        if(serviceBinding == null)
        {
            throw new Exception("Service ["+serviceName+"] was not bound on [" + _provider.getName() + "]");
        }
        values.put("sourceName", new StringPrimitive(serviceBinding.getSourceName()));
        if(serviceBinding != null)
        {
            values = serviceBinding.toValueCollection();
        }
        result.addRow(values);
        return result;
    }

    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "RemoveRemoteServiceBinding",
            description = "Remove the remote service binding for a service",
            category = "Bindings")
    public void RemoveRemoteServiceBinding(
        @BrilabexServiceParameter( 
            name = "serviceName", 
            description = "Service name", 
            baseType = "STRING") String serviceName) throws Exception
    {
        // Checked first so that removing an unbound service reports an error instead of persisting
        // an unchanged map.
        RemoteServiceBinding binding = _provider.getRemoteServiceBinding(serviceName);
        if(binding == null)
        {
            throw new Exception("Service ["+serviceName+"] was not bound on [" + _provider.getName() + "]");
        }
        
        _provider.getRemoteServiceBindings().remove(serviceName);

        // Persists right after removal so the stored service bindings match memory.
        persistRemoteServiceBindings();
    }

    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetRemoteServiceBinding",
            description = "Set the remote service binding for a service",
            category = "Bindings")
    public void SetRemoteServiceBinding(
        @BrilabexServiceParameter( 
            name = "serviceName", 
            description = "Service name", 
            baseType = "STRING") String serviceName,
        @BrilabexServiceParameter( 
            name = "sourceServiceName", 
            description = "Source service name", 
            baseType = "STRING") String sourceServiceName,
        @BrilabexServiceParameter( 
            name = "timeout", 
            description = "Request timeout", 
            baseType = "INTEGER", 
            aspects = {"defaultValue:0"}) Integer timeout) throws Exception
    {
        // An existing binding is reused, so this method overwrites only name, source and timeout,
        // and any other fields it holds are kept.
        RemoteServiceBinding binding = _provider.getRemoteServiceBinding(serviceName);
        if(binding == null)
        {
            binding = new RemoteServiceBinding();
        }
        binding.setName(serviceName);
        binding.setSourceName(sourceServiceName);
        binding.setTimeout(timeout);
        // Keyed by serviceName, through binding.getName(), so Get and Remove with the same name
        // find this entry.
        _provider.getRemoteServiceBindings().put(binding.getName(),binding);

        persistRemoteServiceBindings();
    }

    // Remote Event Bindings

    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "GetRemoteEventBinding",
            description = "Get the remote event binding for a event",
            category = "Bindings")
    @BrilabexServiceResult(
            name = "result",
            description = "Event binding",
            baseType = "INFOTABLE",
            aspects = { "dataShape:RemoteEventBinding" })
    public InfoTable GetRemoteEventBinding(@BrilabexServiceParameter( 
            name = "eventName", 
            description = "Event name", 
            baseType = "STRING") 
            String eventName) throws Exception
    {
        // Built from the RemoteEventBinding data shape named in the result annotation.
        InfoTable result = InfoTableInstanceFactory.createInfoTableFromDataShape("RemoteEventBinding");
        ValueCollection values = new ValueCollection();
        RemoteEventBinding eventBinding = _provider.getRemoteEventBinding(eventName);
        // An unbound event name raises an exception that names the event and the provider.
        if(eventBinding == null)
        {
            throw new Exception("Event ["+eventName+"] was not bound on [" + _provider.getName() + "]");
        }
        values.put("sourceName", new StringPrimitive(eventBinding.getSourceName()));
        if(eventBinding != null)
        {
            values = eventBinding.toValueCollection();
        }
        result.addRow(values);
        return result;
    }

    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "RemoveRemoteEventBinding",
            description = "Remove the remote event binding for a event",
            category = "Bindings")
    public void RemoveRemoteEventBinding(
            @BrilabexServiceParameter( 
                name = "eventName", 
                description = "Event name", 
                baseType = "STRING") String eventName) throws Exception
    {
        // Checked first so that removing an unbound event reports an error instead of persisting
        // an unchanged map.
        RemoteEventBinding binding = _provider.getRemoteEventBinding(eventName);
        if(binding == null)
        {
            throw new Exception("Event ["+eventName+"] was not bound on [" + _provider.getName() + "]");
        }
        _provider.getRemoteEventBindings().remove(eventName);

        persistRemoteEventBindings();
    }

    @BrilabexServiceDefinition(
            isLocalOnly = true,
            name = "SetRemoteEventBinding",
            description = "Set the remote event binding for a event",
            category = "Bindings")
    public void SetRemoteEventBinding(
        @BrilabexServiceParameter( 
            name = "eventName", 
            description = "Event name", 
            baseType = "STRING") String eventName,
        @BrilabexServiceParameter( 
            name = "sourceEventName", 
            description = "Source event name", 
            baseType = "STRING") String sourceEventName) throws Exception
    {
        // An existing binding is reused; only its name and source are set here, so a call with the
        // same eventName just repoints the source.
        RemoteEventBinding binding = _provider.getRemoteEventBinding(eventName);
        if(binding == null)
        {
            binding = new RemoteEventBinding();
        }
        binding.setName(eventName);
        binding.setSourceName(sourceEventName);
        _provider.getRemoteEventBindings().put(binding.getName(),binding);

        // The whole event map is written after the change, including the entries left untouched.
        persistRemoteEventBindings();
    }
}
