/*
 * Declares an empty class with no fields or methods.
 */
package com.brilabex.things.alerts;

public class AlertProcessor
{
}
