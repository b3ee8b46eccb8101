package com.brilabex.things.scheduler;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.entities.utils.UserUtilities;
import com.brilabex.logging.LogUtilities;
import com.brilabex.security.context.SecurityContext;
import com.brilabex.security.users.User;
import com.brilabex.things.events.BrilabexEvent;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.webservices.context.ThreadLocalContext;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;

/**
 * The trigger executor works with the Quartz job scheduling infrastructure to dispatch scheduled
 * events on behalf of a SchedulerThing.
 */
public class ScheduleExecutor implements Job {

    /**
     * Logger instance for ScheduleExecutor
     */
    private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(
            ScheduleExecutor.class);

    public ScheduleExecutor() {
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            // The trigger name is the SchedulerThing's own name, because SchedulerThing.startJob
            // builds the trigger identity from getName().
            String name = context.getTrigger().getKey().getName();

            if (_logger.isDebugEnabled())
                _logger.debug("Executing Scheduled Event on Behalf of " + name);

            /* retrieve the target entity by name */
            JobDataMap dataMap = context.getMergedJobDataMap();
            // If a Thing with that name is not a SchedulerThing, the cast throws, and the outer
            // catch turns that into a JobExecutionException.
            SchedulerThing trigger = (SchedulerThing) ThingUtilities.findThingDirect(name);
            if (trigger == null) {
                throw new Exception("Unable to execute Scheduled Event - Thing [" + name
                        + "] does not exist");
            }

            /* check to see if the trigger is still enabled and running */
            if (!trigger.isEnabled() || !trigger.isRunning()) {
                // A disabled or stopped scheduler is only logged. The job returns normally, with
                // no event and no exception.
                _logger.warn("Unable to execute Scheduled Event - Thing [{}] was disabled", name);
            } else {

                /*
                 * retrieve the security context by constructing a default super user context or
                 * impersonating another user that was optionally configured on the trigger
                 */
                SecurityContext sCtx = null;
                String user = dataMap.getString("runAsUser");
                // A missing or empty runAsUser runs the event as super user.
                if (!StringUtilities.isNonEmpty(user)) {
                    sCtx = SecurityContext.createSuperUserContext();

                } else {

                    User u = UserUtilities.findUserDirect(user);
                    if (u != null) {
                        sCtx = SecurityContext.createUserContext(u);

                    } else {
                        String message = "Unable to execute job : an invalid user name was assigned ("
                                + user + ")";
                        _logger.error(message);
                        // The outer catch logs this exception and wraps it in another
                        // JobExecutionException.
                        throw new JobExecutionException(message);
                    }
                }

                /* force execution of event to the context of the user */
                try {
                    BrilabexEvent event = new BrilabexEvent();
                    // The event inherits the trace flag of the Quartz worker thread.
                    event.setTraceActive(ThreadLocalContext.isTraceActive());
                    event.setSecurityContext(sCtx);
                    event.setSource(trigger.getName());
                    event.setEventName(SchedulerThing.SCHEDULED_EVENT);

                    /* construct an event data object from the configuration entry */
                    InfoTable et = new InfoTable();
                    et.setDataShape(trigger.getEventDataShape());
                    ValueCollection tEvent = new ValueCollection();

                    /* add event data and dispatch */
                    tEvent.put("timestamp", new DatetimePrimitive(context.getFireTime().getTime()));
                    et.addRow(tEvent);
                    event.setEventData(et);

                    // dispatch event in the background
                    trigger.dispatchBackgroundEvent(event);

                } catch (Exception eExecute) {
                    throw new Exception("Scheduled Event Dispatch Failure: " + name, eExecute);
                }

                if (_logger.isDebugEnabled())
                    _logger.debug("Scheduled Event Executed: [name = {}]", name);
            }

        } catch (Exception e) {
            LogUtilities.logExceptionDetails(ScheduleExecutor.class, e);
            // Every failure reaches Quartz as a JobExecutionException after its details are
            // logged.
            throw new JobExecutionException(e);
        }
    }
}
