/*
 * Carries one received DataMessage from the communicator's reader thread to DataMessageListeners,
 * with the communicator as source.
 */
package de.draritor.chat.client;

import de.draritor.chat.common.DataMessage;

import java.util.EventObject;

public class DataMessageEvent extends EventObject {

    private DataMessage dataMessage;
    
    DataMessageEvent(Object source, DataMessage dataMessage) {
        super(source);
        this.dataMessage = dataMessage;
    }
    
    public DataMessage getDataMessage () {
        return dataMessage;
    }
    
}
