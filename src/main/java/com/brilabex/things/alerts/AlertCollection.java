package com.brilabex.things.alerts;

import java.util.HashMap;

/**
 * For a given property, the alerts associated with it
 */
public class AlertCollection extends HashMap<String, AlertList> {
}
