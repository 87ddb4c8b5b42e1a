/*
 * A single static linked list of DeviceMessage objects, shared process-wide.
 */
package fingerprintservice;

import java.util.LinkedList;

public class MessagesQueue {
    
    public static LinkedList<DeviceMessage> messages = new LinkedList<>();
}
