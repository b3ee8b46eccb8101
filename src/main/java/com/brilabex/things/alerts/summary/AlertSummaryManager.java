/*
 * Keeps the current alert summary entries in two indexes, through one shared instance. One is a
 * flat list keyed by composite name, and the other is a map from source thing name to that thing's
 * own list. addEntry and removeEntry update both indexes together, while getEntry and
 * getEntryByName read only the flat list. acknowledgeAlert passes the acknowledgement to the
 * source thing found by name.
 */
package com.brilabex.things.alerts.summary;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.entities.utils.ThingUtilities;
import com.brilabex.things.Thing;

public class AlertSummaryManager
{

    /**
     * Declared volatile so that the double-checked locking in getInstance hands other threads a
     * fully constructed instance.
     */
    private static volatile AlertSummaryManager singleton = null;
    private AlertSummaryCollection _alertCollection = new AlertSummaryCollection();
    private AlertSummaryList _alertList = new AlertSummaryList();


    private AlertSummaryManager() {}

    public static AlertSummaryManager getInstance()
    {
        if (singleton == null)
        {
            synchronized (AlertSummaryManager.class)
            {
                if (singleton == null) singleton = new AlertSummaryManager();
            }
        }
        return singleton;
    }
    
    /**
     * For an unknown name, a new empty list is returned but not stored, so changes to it do not
     * reach the manager.
     */
    public AlertSummaryList getThingAlertList(String name)
    {
        AlertSummaryList  list = _alertCollection.get(name);
        if (list == null)
            list = new AlertSummaryList();
        return list;
    }

    public AlertSummaryList getAlertList()
    {
        return _alertList;
    }

    public AlertSummaryCollection getAlertCollection()
    {
        return _alertCollection;
    }

    /**
     * Nothing happens when the source is empty or no thing with that name is found. An empty
     * property acknowledges every alert on the thing.
     */
    public void acknowledgeAlert(String source, String property, String message) throws Exception
	{
		if (StringUtilities.isNonEmpty(source))
		{
			Thing sourceThing = ThingUtilities.findThing(source);
			
			if ( sourceThing != null)
			{
				if (StringUtilities.isNonEmpty(property))
				{
					sourceThing.acknowledgeAlert(property, message);
				}
				else
				{
					sourceThing.acknowledgeAllAlerts(message);
				}
			}
		}
	}
    
    public void addEntry(AlertSummaryEntry entry)
    {
        // An entry with an existing composite name replaces the earlier one, and the key keeps its
        // original insertion position.
        _alertList.put(entry.getCompositeName(),entry);
        AlertSummaryList entityAlertList = _alertCollection.get(entry.getSourceThing());
        // A thing's list is created when its first entry arrives.
        if (entityAlertList == null)
        {
            entityAlertList = new AlertSummaryList();
            _alertCollection.put(entry.getSourceThing(),entityAlertList);
        }
        entityAlertList.put(entry.getCompositeName(),entry);
    }
    
    /**
     * Looks up by the probe's composite name, so it returns the stored entry, which may be a
     * different object from the probe.
     */
    public AlertSummaryEntry getEntry(AlertSummaryEntry entry)
    {
        return _alertList.get(entry.getCompositeName());
    }
    
    public AlertSummaryEntry getEntryByName(String name)
    {
        return _alertList.get(name);
    }
    
    public void removeEntry(AlertSummaryEntry entry)
    {
        _alertList.remove(entry.getCompositeName());
        // The per-thing list stays in the collection even after its last entry is removed.
        AlertSummaryList entityAlertList = _alertCollection.get(entry.getSourceThing());
        if (entityAlertList != null)
            entityAlertList.remove(entry.getCompositeName());
    }
    
}
