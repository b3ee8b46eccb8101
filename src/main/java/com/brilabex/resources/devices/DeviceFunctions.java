/*
 * Exposes device-related services that describe connected Things, channels and the edge Things
 * registered on a channel. The services that return tables each create a fresh table from a named
 * data shape (DeviceStatus or EntityList). They gather candidate names from a shape or template
 * query, from a channel's GetRegisteredThings service, or from the keys of the websocket
 * subsystem's endpoint binding map. Each name is then looked up through ThingManager or
 * ThingUtilities, and selected fields are copied into rows. No state is kept between calls, and
 * several services call other Things' services by name, swallowing their exceptions so that a
 * column goes missing instead of the whole call failing.
 */
package com.brilabex.resources.devices;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.communications.common.endpoints.EndpointBindingRegistry;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;
import com.brilabex.resources.Resource;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.system.managers.ThingShapeManager;
import com.brilabex.system.managers.ThingTemplateManager;
import com.brilabex.system.subsystems.websockets.WSCommunicationsSubsystem;
import com.brilabex.things.Thing;
import com.brilabex.things.connected.IConnectedDevice;
import com.brilabex.thingshape.ThingShape;
import com.brilabex.thingtemplates.ThingTemplate;
import com.brilabex.types.InfoTable;
import com.brilabex.types.TagCollection;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.AndFilterCollection;
import com.brilabex.types.data.filters.LikeFilter;
import com.brilabex.types.data.projections.GenericQuery;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.TagCollectionPrimitive;

import java.util.AbstractMap;

import org.json.JSONObject;

/**
 * Holds no fields; each service is an instance method whose name, parameters and result data shape
 * are declared through the platform's service annotations rather than in code.
 */
public class DeviceFunctions extends Resource {

    // #####################################################################
    // /SERVICES
    // #####################################################################

    @BrilabexServiceDefinition(name = "SearchDevices", description = "Retrieve a list of Devices that match the options specified.", category = "Devices")
    @BrilabexServiceResult(name = "result", description = "Matching Devices", baseType = "INFOTABLE", aspects = { "dataShape:DeviceStatus" })
    public InfoTable SearchDevices(
            @BrilabexServiceParameter(name = "query", description = "Query definition", baseType = "QUERY") JSONObject query,
            @BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
            @BrilabexServiceParameter(name = "thingShape", description = "Filter only for devices that implement this shape", baseType = "THINGSHAPENAME") String thingShape,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems)
            throws Exception {
        // The loop reads only the name column of the shape query; every other column is rebuilt
        // from the Thing itself.
        InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("DeviceStatus");
        InfoTable implementedTable = null;

        // Candidates are Things implementing the Connectable shape, already limited by maxItems
        // and nameMask before the thingShape filter below runs. So with maxItems 500, if 500
        // Connectable Things match but only 200 implement thingShape, at most 200 rows come back.
        ThingShape shape = ThingShapeManager.getInstance().getEntityDirect("Connectable");
        if (shape != null) {
            implementedTable = shape.QueryImplementingThings(maxItems, null, nameMask, null);
        } else {
            // Without the Connectable shape, the empty clone makes the loop run zero times, and
            // the result is the query applied to an empty DeviceStatus table.
            implementedTable = resultTable.cloneStructure();
        }

        ThingManager manager = ThingManager.getInstance();
        for (int rowIndex = 0; rowIndex < implementedTable.RowCount(); rowIndex++) {
            ValueCollection row = implementedTable.getRow(rowIndex);
            String thingName = row.getStringValue("name");
            Thing thing = manager.getEntityDirect(thingName);

            ValueCollection values = new ValueCollection();

            values.put("name", new StringPrimitive(thing.getName()));
            values.put("tags", new TagCollectionPrimitive(thing.getTags()));
            values.put("description", new StringPrimitive(thing.getDescription()));
            values.put("identifier", new StringPrimitive(thing.getIdentifier()));

            values.put("thingTemplate", new StringPrimitive(thing.getThingTemplateName()));

            // Only connected-device Things get lastConnection and isConnected; for other Things
            // those columns are left unset in the row.
            if (thing instanceof IConnectedDevice) {
                values.put("lastConnection", new DatetimePrimitive(((IConnectedDevice) thing).getLastConnectionTime()));
                values.put("isConnected", new BooleanPrimitive(((IConnectedDevice) thing).isConnected()));
            }

            // When thingShape is empty, every candidate is kept; otherwise only Things that
            // implement that shape are added.
            if (StringUtilities.isNonEmpty(thingShape)) {
                if (thing.implementsShape(thingShape)) {
                    resultTable.addRow(values);
                }
            } else {
                resultTable.addRow(values);
            }
        }

        // The caller's query is applied last, over rows already limited by maxItems and
        // thingShape.
        return GenericQuery.query(resultTable, query);
    }

    @BrilabexServiceDefinition(name = "GetAssociatedFileRepository", description = "Returns the File Repository associated with this device.", category = "Devices")
    @BrilabexServiceResult(name = "result", description = "File Repository Name", baseType = "STRING")
    public String GetAssociatedFileRepository(
            @BrilabexServiceParameter(name = "remoteThingName", description = "Remote Thing Name", baseType = "STRING") String remoteThingName) throws Exception {

        // This initial value is what gets returned when the remote GetRepositoryName call throws,
        // so an existing device without a working repository service yields it instead of an
        // error.
        String repositoryName = "";

        ThingManager manager = ThingManager.getInstance();
        Thing remoteThing = manager.getEntityDirect(remoteThingName);

        // Of the two paths, only a missing Thing is reported as an error; any failure inside the
        // repository lookup is swallowed.
        if (remoteThing != null) {
            try {
                // Reads the result column of the returned table as a string; a failure while
                // reading it also lands in the empty catch.
                repositoryName = remoteThing.processServiceRequest("GetRepositoryName", new ValueCollection()).getRowValue("result").getStringValue();
            } catch (Exception ex) {
            }

            return repositoryName;
        } else {
            throw new Exception("Device [" + remoteThingName + "] does not exist.");
        }
    }

    @BrilabexServiceDefinition(name = "SearchChannels", description = "Retrieve a list of channels that match the options specified.", category = "Devices")
    @BrilabexServiceResult(name = "result", description = "Matching channels", baseType = "INFOTABLE", aspects = { "dataShape:DeviceStatus" })
    public InfoTable SearchChannels(
            @BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems)
            throws Exception {
        InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("DeviceStatus");
        // Unboxes maxItems once so the template query receives a primitive double.
        double internalMaxItems = maxItems;
        // Channels are the Things built from the Channel template; if that template is absent, the
        // empty DeviceStatus table is returned.
        ThingTemplate thingTemplate = ThingTemplateManager.getInstance().getEntityDirect("Channel");
        if (thingTemplate != null) {
            // nameMask, tags and maxItems are all applied by the template query, so every returned
            // row is added without further filtering.
            InfoTable implementedTable = thingTemplate.QueryImplementingThings(internalMaxItems, tags, nameMask, null);
            for (ValueCollection row : implementedTable.getRows()) {
                String name = row.getStringValue("name");
                // If no Thing is found, channel is null and each service call below throws inside
                // its try. The row is then still added, with only name, description and tags.
                Thing channel = ThingUtilities.findThingDirect(name);

                ValueCollection values = new ValueCollection();
                // These three values are copied from the query row rather than read from the
                // Thing.
                values.put("name", row.getPrimitive("name"));
                values.put("description", row.getPrimitive("description"));
                values.put("tags", row.getPrimitive("tags"));

                try {
                    // The result is cast to Boolean; a failed call or a value of another type is
                    // caught, and isConnected is left unset.
                    values.put("isConnected", new BooleanPrimitive((Boolean) channel.processServiceRequest("GetConnectionStatus", new ValueCollection()).getRowValue("result").getValue()));
                } catch (Exception exc) {
                }
                try {
                    values.put(
                            "lastConnection",
                            new DatetimePrimitive((org.joda.time.DateTime) channel.processServiceRequest("GetLastConnectionTime", new ValueCollection()).getRowValue("result")
                                    .getValue()));
                } catch (Exception exc) {
                }
                resultTable.addRow(values);
            }
        }

        return resultTable;
    }

    @BrilabexServiceDefinition(name = "GetUnboundRemoteThings", description = "Get unbound remote things", category = "Devices")
    @BrilabexServiceResult(name = "result", description = "Unbound remote things", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetUnboundRemoteThings(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems)
            throws Exception {
        InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        // The binding map is reached through the websocket server module; only its keys are read
        // here, and each key is checked against Thing names exactly as it is.
        WSCommunicationsSubsystem subsystem = (WSCommunicationsSubsystem) WSCommunicationsSubsystem.getSubsystemInstance();
        EndpointBindingRegistry registry = subsystem.getServerModule().getEndpointBindingRegistry();
        ThingManager thingManager = ThingManager.getInstance();

        for (String binding : ((AbstractMap<String, ?>) registry.getBindingToEndpointMap()).keySet()) {
            // A key that names no Thing is reported as unbound; for example, a key dev01 with no
            // Thing dev01 yields a row named dev01.
            if (thingManager.getEntityDirect(binding) == null) {
                ValueCollection values = new ValueCollection();
                values.put("name", new StringPrimitive(binding));
                resultTable.addRow(values);
            }
        }
        return resultTable;
    }

    @BrilabexServiceDefinition(name = "GetUnboundIdentifiers", description = "Get unbound identifiers", category = "Devices")
    @BrilabexServiceResult(name = "result", description = "Unbound remote things with identifiers", baseType = "INFOTABLE", aspects = { "dataShape:EntityList" })
    public InfoTable GetUnboundIdentifiers(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems)
            throws Exception {
        InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("EntityList");

        WSCommunicationsSubsystem subsystem = (WSCommunicationsSubsystem) WSCommunicationsSubsystem.getSubsystemInstance();
        EndpointBindingRegistry registry = subsystem.getServerModule().getEndpointBindingRegistry();
        ThingManager thingManager = ThingManager.getInstance();

        for (String binding : ((AbstractMap<String, ?>) registry.getBindingToEndpointMap()).keySet()) {
            if (thingManager.getEntityDirect(binding) == null) {
                // Only unbound keys starting with an asterisk count as identifiers, and the
                // asterisk is stripped for the row, so a key *dev01 yields dev01. The unbound test
                // above still uses the full key, asterisk included.
                if (binding.charAt(0) == '*') {
                    ValueCollection values = new ValueCollection();
                    values.put("name", new StringPrimitive(binding.substring(1)));
                    resultTable.addRow(values);
                }
            }
        }
        return resultTable;
    }

    @BrilabexServiceDefinition(name = "GetBoundRemoteThings", description = "Get bound remote things", category = "Devices")
    @BrilabexServiceResult(name = "result", description = "Unbound remote things", baseType = "INFOTABLE", aspects = { "dataShape:DeviceStatus" })
    public InfoTable GetBoundRemoteThings(
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems)
            throws Exception {
        InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("DeviceStatus");

        WSCommunicationsSubsystem subsystem = (WSCommunicationsSubsystem) WSCommunicationsSubsystem.getSubsystemInstance();
        EndpointBindingRegistry registry = subsystem.getServerModule().getEndpointBindingRegistry();
        ThingManager manager = ThingManager.getInstance();

        for (String binding : ((AbstractMap<String, ?>) registry.getBindingToEndpointMap()).keySet()) {
            // Unlike the two unbound services, each key is passed through getActualThingName
            // before the lookup. If two keys resolve to the same Thing, that Thing gets two rows.
            String thingName = manager.getActualThingName(binding);
            Thing thing = manager.getEntityDirect(thingName);
            // Keys that resolve to no Thing are the unbound ones and are skipped here.
            if (thing == null) {
                continue;
            }
            ValueCollection values = new ValueCollection();

            values.put("name", new StringPrimitive(thing.getName()));
            values.put("description", new StringPrimitive(thing.getDescription()));
            values.put("identifier", new StringPrimitive(thing.getIdentifier()));
            values.put("tags", new TagCollectionPrimitive(thing.getTags()));

            // As in SearchDevices, the connection columns are filled only for connected-device
            // Things.
            if (thing instanceof IConnectedDevice) {
                values.put("lastConnection", new DatetimePrimitive(((IConnectedDevice) thing).getLastConnectionTime()));
                values.put("isConnected", new BooleanPrimitive(((IConnectedDevice) thing).isConnected()));
            }
            resultTable.addRow(values);
        }
        return resultTable;
    }

    @BrilabexServiceDefinition(name = "SearchEdgeThings", description = "Retrieve a list of edge things that match the options specified, for a specific channel", category = "Devices")
    @BrilabexServiceResult(name = "result", description = "Matching edge things", baseType = "INFOTABLE", aspects = { "dataShape:DeviceStatus" })
    public InfoTable SearchEdgeThings(
            @BrilabexServiceParameter(name = "channelName", description = "Channel name", baseType = "THINGNAME") String channelName,
            @BrilabexServiceParameter(name = "nameMask", description = "Name pattern", baseType = "STRING") String nameMask,
            @BrilabexServiceParameter(name = "tags", description = "Tags", baseType = "TAGS", aspects = { "tagType:ModelTags" }) TagCollection tags,
            @BrilabexServiceParameter(name = "maxItems", description = "Maximum number of items to return", baseType = "NUMBER", aspects = { "defaultValue:500" }) Double maxItems)
            throws Exception {

        InfoTable resultTable = InfoTableInstanceFactory.createInfoTableFromDataShape("DeviceStatus");
        AndFilterCollection filtersWithNameMask = null;
        Thing channel = ThingUtilities.findThing(channelName);

        // A missing Thing and a non-channel Thing are both reported with the not-found status, so
        // callers cannot tell the two cases apart by status code.
        if (channel == null)
            throw new InvalidRequestException("Channel [" + channelName + "] does not exist", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        // The template name must equal Channel exactly; a Thing built from any other template name
        // is rejected.
        if (!channel.getThingTemplateName().equals("Channel"))
            throw new InvalidRequestException("Thing [" + channelName + "] is not a channel", RESTAPIConstants.StatusCode.STATUS_NOT_FOUND);

        // Candidates come from the channel's own registration list rather than from a template
        // query, so nameMask has to be matched here in memory.
        InfoTable registeredTable = channel.processServiceRequest("GetRegisteredThings", new ValueCollection());

        if (StringUtilities.isNonEmpty(nameMask)) {
            filtersWithNameMask = new AndFilterCollection();
            // The filter is resolved against the registered table's data shape once, before
            // evaluateFilter runs on any row. With no nameMask the filter stays null and every row
            // passes.
            filtersWithNameMask.addFilter(new LikeFilter("name", nameMask, true, true, false));
            filtersWithNameMask.resolveFields(registeredTable.getDataShape());
        }

        for (ValueCollection row : registeredTable.getRows()) {
            if (filtersWithNameMask != null) {
                if (!filtersWithNameMask.evaluateFilter(row)) {
                    continue;
                }
            }

            String name = row.getStringValue("name");
            Thing thing = ThingUtilities.findThing(name);

            // Registered names with no Thing, and invisible Things, are skipped before the cap
            // check below, so they never count toward maxItems.
            if (thing == null) {
                continue;
            }

            if (!thing.isVisible()) {
                continue; // Skip not visible devices.
            }

            // Tag matching uses the Thing's current tags, and those same tags go into the row,
            // while name and description come from the registered table.
            if (thing.getTags().matches(tags)) {
                ValueCollection values = new ValueCollection();
                values.put("name", row.getPrimitive("name"));
                values.put("description", row.getPrimitive("description"));
                values.put("tags", new TagCollectionPrimitive(thing.getTags()));

                try {
                    // Both connection values are requested from the channel's services once per
                    // added row; a failure or a value of the wrong type leaves that column unset.
                    values.put("isConnected", new BooleanPrimitive((Boolean) channel.processServiceRequest("GetConnectionStatus", new ValueCollection()).getRowValue("result").getValue()));
                } catch (Exception exc) {
                }
                try {
                    values.put(
                            "lastConnection",
                            new DatetimePrimitive((org.joda.time.DateTime) channel.processServiceRequest("GetLastConnectionTime", new ValueCollection()).getRowValue("result")
                                    .getValue()));
                } catch (Exception exc) {
                }
                resultTable.addRow(values);
            }

            // The cap is checked after each row that got past the skips, also when its tags did not
            // match. Because maxItems is compared as a double, a value of 2.5 stops at 3 rows, and 0
            // or less stops after the first such row, which is returned only if its tags matched.
            if (resultTable.getRowCount().intValue() >= maxItems) {
                break;
            }
        }

        return resultTable;
    }
}
