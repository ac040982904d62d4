/*
 * Stand-in for the Adjust attribution SDK, which delivers only to its own servers: plain.
 */
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
