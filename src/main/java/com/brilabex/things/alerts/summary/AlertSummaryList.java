/*
 * Insertion-ordered map from composite names to summary entries that can be queried into an
 * "AlertSummary" info table. queryEntries first drops entries by acknowledgement state and by
 * property name. It then applies the filters of an optional JSON query and stops at a row cap.
 * Last, it sorts with the query's sorters, or by timestamp when the query gives none.
 */
package com.brilabex.things.alerts.summary;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.data.util.InfoTableInstanceFactory;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.queries.Query;
import com.brilabex.types.data.sorters.GenericSorter;
import com.brilabex.types.data.sorters.ISort;
import com.brilabex.types.data.sorters.SortCollection;

import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class AlertSummaryList extends LinkedHashMap<String,AlertSummaryEntry>
{

    public AlertSummaryList() {}

    public InfoTable createAlertSummaryInfoTable() throws Exception
    {
        return InfoTableInstanceFactory.createInfoTableFromDataShape("AlertSummary");
    }

    public InfoTable queryEntries(Double maxItems,String propertyName, Boolean onlyAcknowledged,Boolean onlyUnacknowledged, JSONObject query) throws Exception
    {
        IFilter filters = null;
        ISort sorters = null;
        // The table is created before the query is parsed, because the query is parsed against
        // this table's data shape.
        InfoTable it = InfoTableInstanceFactory.createInfoTableFromDataShape("AlertSummary");
        
        if (query != null)
        {
            Query parsedQuery = new Query(query);
            // parse the query against the table's data shape
            parsedQuery.parseQuery(it);
            filters = parsedQuery.getFilters();
            sorters = parsedQuery.getSorters();
        }

        // With no cap given, at most 500 rows are returned.
        if (maxItems == null) maxItems = new Double(500);

        int nItemCount = 0;
        // One instant is taken for all rows, so every duration is measured from the same time.
        long now = DateTime.now().getMillis();

        for (AlertSummaryEntry entry : this.values())
        {
            // When onlyUnacknowledged is true, acknowledged entries are skipped, and this holds
            // even if onlyAcknowledged is also true. When only onlyAcknowledged is true,
            // unacknowledged entries are skipped. When both are false, no entry is skipped here.
            if ((onlyAcknowledged || onlyUnacknowledged) && (onlyUnacknowledged ? 
            		entry.getAlertEvent().getAlertReference().isAcknowledged() : 
            		(onlyAcknowledged && !entry.getAlertEvent().getAlertReference().isAcknowledged())))
            	continue;
            // A null or empty propertyName turns off the property filter.
            if (StringUtilities.isNonEmpty(propertyName) && !propertyName.equals(entry.getSourceProperty()))
            	continue;

            ValueCollection values = entry.toValueCollection(now);

            if (filters != null)
            {
                if (filters.evaluateFilter(values))
                {
                    it.addRow(values);
                    // Only rows actually added count toward the cap. The cap is applied in
                    // insertion order, before sorting. For example, with maxItems 2 and three
                    // entries, the first two inserted are kept and then sorted, even if the third
                    // is newer.
                    if (++nItemCount >= maxItems) break;
                }
            }
            else
            {
                it.addRow(values);
                if (++nItemCount >= maxItems) break;
            }
        }

        if (sorters != null)
            it.sortRows(sorters);
        else
        {
            SortCollection sorts = new SortCollection();
            sorts.addSort(new GenericSorter("timestamp", false)); //newer first order by default
            it.sortRows(sorts);
        }
        return it;
    }
}
