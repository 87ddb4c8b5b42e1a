/*
 * Callback contract through which MQTT messages reach the service by topic.
 */
package fingerprintservice;

public interface MessageReceiver {
    
    public void receiveMessage(String topic, String message);
}
