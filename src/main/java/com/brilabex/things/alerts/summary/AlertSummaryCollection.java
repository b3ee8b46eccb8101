/*
 * Concurrent map from string keys to alert summary lists, with no added behaviour.
 */
package com.brilabex.things.alerts.summary;

import java.util.concurrent.ConcurrentHashMap;

public class AlertSummaryCollection extends ConcurrentHashMap<String, AlertSummaryList>
{

    public AlertSummaryCollection() {}
}
