package com.brilabex.system.subsystems.tunneling.engine;

import com.brilabex.common.RESTAPIConstants;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.things.Thing;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Handles composition of tunnel orchestration steps.
 *
 */
public class TunnelUtilities {

    private static Logger LOG = LogUtilities.getInstance().getApplicationLogger(TunnelUtilities.class);

    /**
     * Composes the perform of a Tunnel info call.
     *
     * @param tunnel
     * @param thing
     * @throws Exception
     */
    public static void info(TunnelSession tunnel, String thing) throws Exception {
        try {
            //Setup privilege context
            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());

            //Get thing
            Thing targetThing = ThingManager.getInstance().getEntity(thing);
            if (targetThing == null) {
                // An unknown thing name is reported as not found. The session itself is left
                // unchanged apart from the timeout reset in finally.
                throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND,
                                          "Could not find target thing: " + thing);
            }

            info(tunnel, targetThing);
        } finally {
            // The super-user context applies only to this call and is always cleared, even when
            // the thing lookup or the service call throws.
            ThreadLocalContext.cleanupContext();

            //Reset timeout timer
            tunnel.touch();
        }
    }

    /**
     * Composes the sending of a start tunnel request to the Edge.
     *
     * @param tunnel
     * @param thing
     * @throws Exception
     */
    public static void start(TunnelSession tunnel, String thing) throws Exception {
        LOG.trace("Starting tunnel. thing: {}", thing);

        try {
            //Setup privilege context
            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());

            //Get thing
            Thing targetThing = ThingManager.getInstance().getEntity(thing);
            if (targetThing == null) {
                throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND,
                                          "Could not find target thing: " + thing);
            }

            start(tunnel, targetThing);

            tunnel.setCode(RESTAPIConstants.StatusCode.STATUS_ACCEPTED);
            tunnel.setState(TunnelSession.TunnelState.ACTIVE);
            tunnel.setMessage("Tunnel is active");

            //Notify anyone of this tunnel session
            fireEvent(tunnel, targetThing);
        } finally {
            ThreadLocalContext.cleanupContext();

            //Reset timeout timer
            tunnel.touch();
        }
    }

    /**
     * Complete the requested tunnel.
     *
     * @param tunnel
     * @param thing
     * @param reason
     * @throws Exception
     */
    public static void complete(TunnelSession tunnel, String thing, String reason) throws Exception {
        LOG.trace("Completing tunnel. thing: {}", thing);

        try {
            //Setup privilege context
            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());

            //Get thing
            Thing targetThing = ThingManager.getInstance().getEntity(thing);
            if (targetThing == null) {
                throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND,
                                          "Could not find target thing: " + thing);
            }

            complete(tunnel, targetThing, reason);

            //Notify anyone of this tunnel session
            fireEvent(tunnel, targetThing);
        } finally {
            ThreadLocalContext.cleanupContext();

            //Reset timeout timer
            tunnel.touch();
        }
    }

    /**
     * Composes the issuing of a tunnel command to the Edge.
     *
     * @param tunnel
     * @param thing
     * @param command
     * @throws Exception
     */
    public static void command(TunnelSession tunnel, String thing, TunnelSession.Command command) throws Exception {
        LOG.trace("Sending command to edge. target: {}, command: {}", thing, command.toString());

        try {
            //Setup privilege context
            ThreadLocalContext.setSecurityContext(SecurityContext.createSuperUserContext());

            //Get thing
            Thing targetThing = ThingManager.getInstance().getEntity(thing);
            if (targetThing == null) {
                throw new TunnelException(RESTAPIConstants.StatusCode.STATUS_NOT_FOUND,
                                          "Could not find target thing: " + thing);
            }

            command(tunnel, targetThing, command);
        } finally {
            ThreadLocalContext.cleanupContext();

            //Reset timeout timer
            tunnel.touch();
        }
    }

    /**
     * Performs the info query against the named target.
     *
     * @param tunnel
     * @param thing
     * @throws Exception
     */
    private static void info(TunnelSession tunnel, Thing thing) throws Exception {
        ValueCollection params = new ValueCollection();
        params.put("name", new StringPrimitive(tunnel.getDestination()));

        InfoTable result     = thing.processServiceRequest("GetTunnel", params);
        // Only the first row of the GetTunnel result is used.
        ValueCollection row  = result.getFirstRow();
        String          host = row.getStringValue("host");
        Double          port = (Double) row.getValue("port");
        String          proto = row.getStringValue("proto");
        Double          num  = (Double) row.getValue("numConnects");

        //Load tunnel metadata
        tunnel.setHost(host);
        // port and numConnects come back as Double and are truncated to int, for example 8080.0
        // becomes 8080.
        tunnel.setPort(port.intValue());
        tunnel.setNumConnects(num.intValue());
        tunnel.setProto(proto);
    }

    /**
     * Requests a tunnel be started to the Edge.
     *
     * @param tunnel
     * @param thing
     * @throws Exception
     */
    public static void start(TunnelSession tunnel, Thing thing) throws Exception {
        // Host, port and connect count are sent as a nested JSON connection object. The other
        // settings go as top-level service parameters.
        JSONObject connection = JSONUtilities.createJSON();
        connection.put("host", tunnel.getHost());
        connection.put("port", tunnel.getPort());
        connection.put("num_connects", tunnel.getNumConnects());

        ValueCollection params = new ValueCollection();
        params.put("tid",          new StringPrimitive(tunnel.getTid()));
        // The protocol is sent by its toString form, so it must already be set, for example by
        // info, before start is called.
        params.put("type",         new StringPrimitive(tunnel.getProto().toString()));
        params.put("chunksize",    new IntegerPrimitive(tunnel.getBlockSize()));
        params.put("idle_timeout", new IntegerPrimitive(tunnel.getIdleTimeout()));
        params.put("read_timeout", new IntegerPrimitive(tunnel.getReadTimeout()));
        params.put("connection",   new JSONPrimitive(connection));

        thing.processServiceRequest("StartTunnel", params);
    }

    /**
     * Requests a tunnel be completed to the Edge.
     *
     * @param tunnel
     * @param thing
     * @param reason
     * @throws Exception
     */
    private static void complete(TunnelSession tunnel, Thing thing, String reason) throws Exception {
        JSONObject connection = JSONUtilities.createJSON();
        // The completion reason travels inside the connection JSON, not as its own parameter.
        connection.put("reason", reason);

        ValueCollection params = new ValueCollection();
        params.put("tid",        new StringPrimitive(tunnel.getTid()));
        params.put("start_time", new DatetimePrimitive(tunnel.getStartTime()));
        params.put("stop_time",  new DatetimePrimitive(tunnel.getEndTime()));
        params.put("peer_name",  new StringPrimitive(tunnel.getUser()));
        params.put("connection", new JSONPrimitive(connection));

        thing.processServiceRequest("CompleteTunnel", params);
    }

    /**
     * Sends a tunnel command to the Edge.
     *
     * @param tunnel
     * @param thing
     * @param command
     * @throws Exception
     */
    private static void command(TunnelSession tunnel, Thing thing, TunnelSession.Command command) throws Exception {
        ValueCollection params = new ValueCollection();
        params.put("tid",    new StringPrimitive(tunnel.getTid()));
        params.put("command",   new StringPrimitive(command.toString()));

        thing.processServiceRequest("TunnelCommandToEdge", params);
    }

    /**
     * Generates a tunnel session event
     *
     * @param tunnel
     * @param thing
     */
    private static void fireEvent(TunnelSession tunnel, Thing thing) {
        // Firing an event counts as activity and resets the idle timer.
        tunnel.touch();
        SecurityContext context = SecurityContext.createSuperUserContext();

        try {
            // The event runs under a fresh super-user context. The trace flag is taken from the
            // calling thread's current context, which is still set because callers fire this
            // before cleanup.
            BrilabexEvent event = new BrilabexEvent();
            event.setEventName("TunnelSession");
            event.setTraceActive(ThreadLocalContext.isTraceActive());
            event.setSecurityContext(context);
            event.setSource(thing.getName());
            event.setEventData(tunnel.toInfoTable());
            thing.dispatchBackgroundEvent(event);
        } catch (Exception e) {
            // Dispatch failures are logged and swallowed, so the caller's tunnel operation does
            // not fail because of the event.
            LOG.error("Unable to dispatch TunnelSession event from thing {} for {}", thing.getName(), tunnel);
        }
    }

}
