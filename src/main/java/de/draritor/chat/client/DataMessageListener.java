/*
 * Callback run on the communicator's reader thread for each received data message.
 */
package de.draritor.chat.client;

import java.util.EventListener;

public interface DataMessageListener extends EventListener {

    void dataMessageReceived (DataMessageEvent evt);
    
}
