/*
 * Runs a background timer that fires a "Timer" event on this thing at a fixed rate, each event
 * carrying one row with a timestamp. initializeThing copies Settings configuration values into
 * properties of the same capitalized name, which is how the "enabled" setting seeds the Enabled
 * property. startThing reads updateRate and loads the event data shape, and
 * processStartNotification starts the timer if Enabled is true. Later writes to Enabled while the
 * thing is ON start or stop the timer, and the EnableTimer and DisableTimer services write that
 * property. The shared fields _timer, updateInterval and _timerEventDatashape must be set by
 * startThing before the first tick reads them.
 */
package com.brilabex.things.timer;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinition;
import com.brilabex.metadata.annotations.BrilabexConfigurationTableDefinitions;
import com.brilabex.metadata.annotations.BrilabexDataShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinition;
import com.brilabex.metadata.annotations.BrilabexEventDefinitions;
import com.brilabex.metadata.annotations.BrilabexFieldDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinition;
import com.brilabex.metadata.annotations.BrilabexPropertyDefinitions;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;
import com.brilabex.things.ThingState;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.webservices.context.ThreadLocalContext;

import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

// @BrilabexPropertyDefinitions will generate properties metadata
@SuppressWarnings("unused")
@BrilabexPropertyDefinitions(
        properties = {
                @BrilabexPropertyDefinition(name = "Enabled", description = "Current enabled status", baseType = "BOOLEAN", aspects = {"isPersistent:false", "isReadOnly:false"})

        })

// @BrilabexEventDefinitions will generate event metadata
@BrilabexEventDefinitions(
        events = {
                @BrilabexEventDefinition(name = "Timer", description = "Timer event", dataShape = "TimerEvent")
        })

// Defines any configuration tables for this extension
@BrilabexConfigurationTableDefinitions(
        tables = {
                @BrilabexConfigurationTableDefinition(name = "Settings", description = "General Settings", isMultiRow = false,
                        dataShape = @BrilabexDataShapeDefinition(
                                fields = {
                                        @BrilabexFieldDefinition(name = "updateRate", description = "Update rate", baseType = "NUMBER", aspects = {"defaultValue:60000"}),
                                        @BrilabexFieldDefinition(name = "enabled", description = "Automatically enable timer on startup", baseType = "BOOLEAN", aspects = {"defaultValue:true"}),
                                        @BrilabexFieldDefinition(name = "runAsUser", description = "User context in which to run event handlers", baseType = "USERNAME")
                                })
                )
        })

public class TimerThing extends Thing {
    // Static Properties
    public static final String TIMER_EVENT = "Timer";
    // Name of the data shape loaded in startThing; each event's InfoTable uses it and fills its
    // "timestamp" column.
    public static final String TIMER_EVENT_DATASHAPE = "TimerEvent";
    public static final String PROPERTY_ENABLED = "Enabled";

    // Fallback period in milliseconds when updateRate has no stored value; it equals the
    // updateRate field's declared default of 60000.
    public static final long DEFAULT_TIMER_RATE = 60000L;
    // Null whenever no timer is scheduled; startTimer replaces it and stopTimer cancels it and
    // sets it back to null.
    public Timer _timer;
    // Timer period in milliseconds, set by startThing and read by startTimer, so a changed
    // updateRate applies only after the thing restarts.
    public long updateInterval;
    // Stays null until startThing runs; the timer task attaches it to every event's InfoTable.
    public DataShapeDefinition _timerEventDatashape;

    @Override
    protected void initializeThing() throws Exception {
        super.initializeThing();
        try {

            // Only fields whose capitalized name matches an existing property are copied, so
            // "enabled" becomes "Enabled" and fields without a matching property are skipped.
            for (FieldDefinition field : getConfigurationData().getConfigurationTable("Settings").getDataShape().getFields().values()) {

                String fieldName = field.getName();
                String propertyName = StringUtilities.capitalize(fieldName);
                ThingProperty property = internalGetProperty(propertyName);
                if (property != null) {
                    IPrimitiveType value = getConfigurationData().getPrimitive("Settings", field.getName());
                    // Values fall back in order: the stored Settings value, then the field's
                    // declared default, then the default for its base type.
                    if (value == null) {
                        value = field.getDefaultValue();
                    }
                    if (value == null) {
                        value = BaseTypes.GetDefault(field.getBaseType());
                    }
                    // Each field has its own catch, so one bad value is logged and the remaining
                    // fields are still copied.
                    try {

                        property.setVTQ(new VTQ(value));
                    } catch (Exception ex) {
                        _logger.error("Problem initializing user property " + field.getName());
                    }
                }
            }

        } catch (Exception ex) {
        }
    }


    public DataShapeDefinition getEventDataShape() {
        return this._timerEventDatashape;
    }

    @Override
    public void preprocessSetPropertyVTQ(ThingProperty property, VTQ newValue, boolean withUpdate) throws Exception {
        String propertyName = property.getPropertyDefinition().getName();

        // The name is compared case-insensitively against "Enabled"; writes to other properties
        // pass through with no timer action.
        if (propertyName.equalsIgnoreCase(TimerThing.PROPERTY_ENABLED)) {
            // Before the thing is ON only the property value changes; processStartNotification
            // then starts the timer from that value.
            if (getState() == ThingState.ON) {
                // enable / disable timer
                Boolean value = ((BooleanPrimitive) newValue.getValue()).getValue();
                if (value) {
                    startTimer();
                } else {
                    stopTimer();
                }
            }
        }
    }


    @Override
    protected void startThing() throws Exception {
        if (_logger.isDebugEnabled())
            _logger.debug("Starting timer thing " + getName());
        // The configured rate is stored as a Double and truncated to whole milliseconds, so 1500.7
        // gives a period of 1500.
        Double updateRate = (Double) getConfigurationData().getValue("Settings", "updateRate");
        updateInterval = DEFAULT_TIMER_RATE;
        if (updateRate != null)
            updateInterval = updateRate.longValue();

        // Initialize the datashape
        // This is the format of the additional data we will post in the event
        _timerEventDatashape = DataShapeManager.getInstance().getEntityDirect(TIMER_EVENT_DATASHAPE).getDataShape();

        Boolean enabled = ((BooleanPrimitive) this.internalGetProperty(PROPERTY_ENABLED).getValue()).getValue();
        if (enabled == null)
            enabled = false;
    }

    // A null Enabled value counts as false, so the timer starts only when the property holds true.
    @Override
    protected void processStartNotification() {
        // If the Timer is enabled on startup, then set the timer going
        try {
            ThingProperty thingProperty = this.internalGetProperty(PROPERTY_ENABLED);
            Boolean enabled = ((BooleanPrimitive) thingProperty.getValue()).getValue();
            if (enabled == null)
                enabled = false;
            if (enabled) {
                startTimer();
            }
        } catch (Exception eStart) {
            _logger.error("Error Processing Start Notification in [" + this.getName() + "] : " + eStart.getMessage());
        }
    }

    protected void startTimer() {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Starting ACTUAL TIMER in timer thing " + getName());
        }
        // Any existing timer is cancelled first, so calling EnableTimer twice still leaves only
        // one schedule running.
        stopTimer();
        DateTime dt = new DateTime();
        // A daemon Timer thread does not keep the JVM alive on shutdown.
        this._timer = new Timer(true);
        // The initial delay is the current second-of-minute taken as milliseconds, so at 12:00:37
        // the first tick runs after 37 ms and then repeats every updateInterval ms at a fixed
        // rate.
        _timer.scheduleAtFixedRate(new TimerEventHandler(), dt.getSecondOfMinute(), updateInterval);
    }

    protected void stopTimer() {
        if (_logger.isDebugEnabled()) {
            _logger.debug("Stopping ACTUAL TIMER in timer thing " + getName());
        }
        if (_timer != null) {
            // Cancelling discards all scheduled runs, but a run already executing is allowed to
            // finish.
            _timer.cancel();
            if (_logger.isDebugEnabled()) {
                _logger.debug("Stopped ACTUAL TIMER in timer thing " + getName());
            }
            // A cancelled java.util.Timer cannot take new tasks, so clearing the field makes
            // startTimer build a fresh one.
            _timer = null;
        }
    }

    @BrilabexServiceDefinition(name = "DisableTimer", description = "Disable this timer", category = "Timer")
    @SuppressWarnings("unused")
    public void DisableTimer() throws Exception {
        // Writes false to Enabled with an update instead of calling stopTimer, leaving the timer
        // change to the Enabled handling in preprocessSetPropertyVTQ.
        this.setPropertyVTQ(TimerThing.PROPERTY_ENABLED, new VTQ(new BooleanPrimitive(Boolean.FALSE)), true);

    }

    @BrilabexServiceDefinition(name = "EnableTimer", description = "Enable this timer", category = "Timer")
    @SuppressWarnings("unused")
    public void EnableTimer() throws Exception {
        // Writes true to Enabled, which starts the timer through preprocessSetPropertyVTQ only
        // while the thing is ON.
        this.setPropertyVTQ(TimerThing.PROPERTY_ENABLED, new VTQ(new BooleanPrimitive(Boolean.TRUE)), true);

    }


    @Override
    protected void stopThing() throws Exception {

        if (_logger.isDebugEnabled())
            _logger.debug("Stopping timer thing " + getName());
        // Does nothing if no timer is running, so stopping a thing whose timer was disabled is
        // harmless.
        stopTimer();
        if (_logger.isDebugEnabled())
            _logger.debug("Done Stopping timer thing " + getName());

    }

    // Inner class that runs on the Timer thread and reads the enclosing thing's configuration,
    // data shape and logger on every tick.
    class TimerEventHandler extends TimerTask {

        @Override
        public void run() {
            // Runs the event handlers as the configured user, or as super user when none is set

            User userThing = null;
            SecurityContext securityContext;
            try {
                // runAsUser is read again on each tick, so a change to that setting takes effect
                // at the next event without restarting the timer.
                String runAsUser = (String) getConfigurationData().getValue("Settings", "runAsUser");

                if (StringUtilities.isNonEmpty(runAsUser)) {
                    userThing = UserUtilities.findUserDirect(runAsUser);
                    if (userThing != null) {
                        securityContext = SecurityContext.createUserContext(userThing);
                    } else {
                        // An unknown user name skips this tick only: the exception is caught
                        // below, so later ticks still run.
                        String emsg = "Unable to process timer event for [" + getName() + "]  : an invalid user name was assigned (" + runAsUser + ")";
                        _logger.error(emsg);
                        throw new Exception(emsg);
                    }
                } else {
                    securityContext = SecurityContext.createSuperUserContext();
                }

                // The inner try wraps any build or dispatch failure with the thing's name before
                // the outer catch logs it.
                try {

                    BrilabexEvent event = new BrilabexEvent();
                    event.setTraceActive(ThreadLocalContext.isTraceActive());

                    event.setSecurityContext(securityContext);
                    event.setSource(getName());    //For events, must set the source
                    event.setEventName(TIMER_EVENT);

                    // Construct a data shape consistent with the event specification
                    InfoTable data = new InfoTable();
                    // The table gets exactly one row, whose timestamp equals the event's own event
                    // time.
                    data.setDataShape(_timerEventDatashape);
                    ValueCollection values = new ValueCollection();
                    values.put("timestamp", new DatetimePrimitive(event.getEventTime()));
                    data.addRow(values);

                    event.setEventData(data);

                    if (_logger.isDebugEnabled()) {
                        _logger.debug("************** DISPATCHING TIMER EVENT on behalf of " + this.toString() + " " + getName());
                    }
                    // This call executes the event subscriptions
                    dispatchBackgroundEvent(event);
                    if (_logger.isDebugEnabled()) {
                        _logger.debug("************** DONE DISPATCHING TIMER EVENT on behalf of " + this.toString() + " " + getName());
                    }
                } catch (Exception eExecute) {
                    throw new Exception("Timer Event Failure : " + getName(), eExecute);
                }
            } catch (Exception e) {
                _logger.error("************** TIMER EVENT ERROR on behalf of " + this.toString() + " " + getName() + " : " + e.getMessage());
                LogUtilities.logInstanceExceptionDetails(getName(), TimerThing.class, e);
            } finally {
                // Clears thread-local state after every tick so nothing carries over to the next
                // run on the same Timer thread.
                ThreadLocalContext.cleanupContext();
            }

        }


    }

    @Override
    public EntityReferenceTypeMap getDependencies() {
        EntityReferenceTypeMap dependencies = super.getDependencies();

        // The configured run-as user is added as a dependency only when a user by that name is
        // found.
        String runAsUser = (String) getConfigurationData().getValue("Settings", "runAsUser");
        User user = UserManager.getInstance().getEntityDirect(runAsUser);
        if (user != null) {
            dependencies.addMember(user);
        }
        return dependencies;
    }
}
