/*
 * Declares no members and carries no state or behavior.
 */
package com.brilabex.webservices.serialization.html;

public class HTMLStyle {
}
