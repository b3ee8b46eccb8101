package com.brilabex.things.scheduler;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.collections.EntityReferenceTypeMap;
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
import com.brilabex.security.users.User;
import com.brilabex.system.managers.DataShapeManager;
import com.brilabex.system.managers.UserManager;
import com.brilabex.things.Thing;
import com.brilabex.things.ThingState;
import com.brilabex.things.properties.ThingProperty;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.structs.VTQ;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * A SchedulerThing is a Thing associated with a recurring schedule to generate scheduled events.
 */
@BrilabexPropertyDefinitions(properties = {@BrilabexPropertyDefinition(name = "Enabled",
        description = "Current enabled status", baseType = "BOOLEAN",
        aspects = {"isPersistent:false", "isReadOnly:false"})})
@BrilabexEventDefinitions(events = {@BrilabexEventDefinition(name = SchedulerThing.SCHEDULED_EVENT,
        description = "Scheduled event", dataShape = SchedulerThing.SCHEDULED_EVENT_DATASHAPE)})
@BrilabexConfigurationTableDefinitions(
        tables = {@BrilabexConfigurationTableDefinition(name = "Settings",
                description = "General Settings", isMultiRow = false,
                dataShape = @BrilabexDataShapeDefinition(
                        fields = {@BrilabexFieldDefinition(name = "schedule",
                                description = "Execution Schedule (Cron String)",
                                baseType = "SCHEDULE",
                                aspects = "defaultValue:0 0/1 * * * ?"),
                                @BrilabexFieldDefinition(name = "enabled",
                                        description = "Automatically enable scheduler on startup",
                                        baseType = "BOOLEAN",
                                        aspects = "defaultValue:true"),
                                @BrilabexFieldDefinition(name = "runAsUser",
                                        description = "User context in which to run event handlers",
                                        baseType = "USERNAME")}))})
public class SchedulerThing extends Thing {

    /** name of timer event */
    public static final String SCHEDULED_EVENT = "ScheduledEvent";

    /** datashape of timer event fired */
    public static final String SCHEDULED_EVENT_DATASHAPE = "ScheduledEvent";

    /** name of enabled proeprty */
    public static final String PROPERTY_ENABLED = "Enabled";

    /** cron string for the schedule */
    public String _schedule = "";

    /** handle to the scheduler job */
    protected JobDetail _jobDetail = null;

    /** handle to the trigger */
    protected Trigger _trigger = null;

    /** datashape of events fired by this Thing */
    public DataShapeDefinition _scheduledEventDatashape;

    public SchedulerThing() {
    }

    /**
     * Synchronize user properties with configuration information.
     */
    @Override
    protected void initializeThing() throws Exception {

        // preform parent logic first
        super.initializeThing();

        // sync user property values with config table contents
        try {

            // If the Settings table or its data shape cannot be read, the outer catch swallows the
            // error and no property is synced.
            for (FieldDefinition field : this.getConfigurationData()
                    .getConfigurationTable("Settings").getDataShape().getFields()
                    .values()) {

                String propName = field.getName();
                // Field "enabled" maps to property "Enabled". Only fields with a matching property
                // are synced, and of the declared properties only Enabled matches.
                propName = StringUtilities.capitalize(propName);
                ThingProperty userProperty = internalGetProperty(propName);
                if (userProperty != null) {

                    // fetch saved value from configuration table or default if not present
                    IPrimitiveType value = this.getConfigurationData().getPrimitive(
                            "Settings", field.getName());
                    // Fallback order is the saved configuration value, then the field default
                    // (true for enabled), then the default for the base type.
                    if (value == null) {
                        value = field.getDefaultValue();
                    }
                    if (value == null) {
                        value = BaseTypes.GetDefault(field.getBaseType());
                    }

                    try {
                        // A failure on one field is logged and the loop goes on with the next
                        // field.
                        userProperty.setVTQ(new VTQ(value));

                    } catch (Exception ex) {
                        _logger.error("Problem initializing user property " + field.getName());
                    }
                }
            }

        } catch (Exception ex) {
        }
    }

    // The property name is matched case-insensitively. Enabled changes start or stop the job only
    // while the Thing is ON; otherwise only the value changes.
    @Override
    public void preprocessSetPropertyVTQ(ThingProperty property, VTQ newVTQ, boolean suppressExtension)
            throws Exception {

        /* retrieves the property definition */
        String propertyName = property.getPropertyDefinition().getName();

        /* update internal state to match booleans */
        if (propertyName.equalsIgnoreCase(SchedulerThing.PROPERTY_ENABLED)) {

            /* update if state is active */
            if (this.getState() == ThingState.ON) {

                /* extract property value */
                Boolean enabled = ((BooleanPrimitive) newVTQ.getValue()).getValue();
                if (enabled) {
                    // startJob deletes any existing job first, so enabling an already running
                    // scheduler reschedules it.
                    startJob();
                } else {
                    stopJob();
                }
            }
        }
    }

    /**
     * Do processing that needs to be done each time the Thing is started.
     */
    @Override
    protected void startThing() throws Exception {

        // set cron schedule
        _schedule = (String) this.getConfigurationData().getValue("Settings", "schedule");

        // set scheduled event datashape
        _scheduledEventDatashape = DataShapeManager.getInstance().getEntityDirect(SCHEDULED_EVENT_DATASHAPE).getDataShape();

        // enabled the trigger based supplied configuration
        Boolean enabled = ((BooleanPrimitive) this.internalGetProperty(SchedulerThing.PROPERTY_ENABLED).getValue()).getValue();
        // A null Enabled value counts as disabled.
        if (enabled == null)
            enabled = false;

        if (enabled) {
            startJob();
        }
    }

    @BrilabexServiceDefinition(name = "DisableScheduler", description = "Disable this scheduler", category = "Scheduler")
    public void DisableScheduler() throws Exception {

        // Only sets the Enabled property; this method does not touch the job itself.
        this.setPropertyVTQ(PROPERTY_ENABLED, new VTQ(new BooleanPrimitive(false)), true);
    }

    @BrilabexServiceDefinition(name = "EnableScheduler", description = "Enable this scheduler", category = "Scheduler")
    public void EnableScheduler() throws Exception {

        this.setPropertyVTQ(PROPERTY_ENABLED, new VTQ(new BooleanPrimitive(true)), true);
    }

    @Override
    protected void processStartNotification() {
        try {

            // enabled the trigger based supplied configuration
            Boolean enabled = ((BooleanPrimitive) this.internalGetProperty(SchedulerThing.PROPERTY_ENABLED).getValue()).getValue();
            if (enabled == null)
                enabled = false;

            if (enabled) {
                // This may run after startThing already scheduled the job. startJob deletes first,
                // so the job key is not duplicated.
                startJob();
            }

        } catch (Exception eStart) {
            // Errors are only logged and never propagate out of the start notification.
            _logger.error("Error Processing Start Notification in [" + this.getName() + "] : "
                    + eStart.getMessage());
        }
    }

    /**
     * Retrieve the datashape model declaring the scheduled event.
     *
     * @return scheduled event data shape
     */
    public DataShapeDefinition getEventDataShape() {
        // Null until startThing has run.
        return _scheduledEventDatashape;
    }

    /**
     * Start the quartz job associated with the schedule.
     *
     * @throws Exception
     */
    protected void startJob() throws Exception {

        // stop any existing instances
        stopJob();

        // collect parameters to the job
        JobDataMap params = new JobDataMap();

        // capture and store runAsUser
        String runAsUser = (String) this.getConfigurationData().getValue("Settings",
                "runAsUser");
        // runAsUser is captured when the job is built. A later configuration change takes effect
        // only after the job is started again.
        params.put("runAsUser", runAsUser);

        // build the job instance
        _jobDetail = JobBuilder.newJob(ScheduleExecutor.class)
                .withIdentity(this.getName(), this.getName()).usingJobData(params).build();

        // build a trigger instance
        _trigger = TriggerBuilder.newTrigger().withIdentity(this.getName(), this.getName())
                .withSchedule(CronScheduleBuilder.cronSchedule(_schedule)).build();

        // schedule the job using the trigger schedule
        Scheduler.getInstance().getScheduler().scheduleJob(_jobDetail, _trigger);
    }

    /**
     * Stop the Quartz job associated with the schedule.
     */
    protected void stopJob() {
        try {
            // Deleting the job also removes its trigger. Errors, such as a missing scheduler, are
            // swallowed, so stopping is always quiet.
            Scheduler.getInstance().getScheduler().deleteJob(new JobKey(getName(), getName()));
        } catch (Exception ex) {
        }
    }

    /**
     * Do processing that needs to be done each time the Thing is stopped.
     */
    @Override
    protected void stopThing() throws Exception {
        stopJob();
    }

    /**
     * Retrieve a map containing dependency information.
     *
     * @return map containing dependency information
     */
    @Override
    public EntityReferenceTypeMap getDependencies() {

        // build the dependency list through inheritance first
        EntityReferenceTypeMap deps = super.getDependencies();

        // add dependency to the runAsUser
        String runAsUser = (String) this.getConfigurationData().getValue("Settings",
                "runAsUser");
        // The user is added as a dependency only when it is found.
        User u = UserManager.getInstance().getEntityDirect(runAsUser);
        if (u != null) {
            deps.addMember(u);
        }

        // return the map
        return deps;
    }
}
