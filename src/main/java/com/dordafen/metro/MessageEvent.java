/*
 * Immutable event carrying a single name, posted and matched through EventBus.
 */
package com.dordafen.metro;

public class MessageEvent {

    public final String eventName;

    public MessageEvent(String eventName) {
        this.eventName = eventName;
    }
}
