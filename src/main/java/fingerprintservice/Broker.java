package fingerprintservice;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Wraps one Paho MqttClient: connects with a user name and password, hands arriving messages to a
 * MessageReceiver and publishes text. The certificate files and the TLS flag are taken but not
 * used: the program only connects over plain tcp.
 */
public class Broker implements MqttCallback {

    public MqttClient client;
    /**
     * Turns false when the link is lost, so the reconnect timer builds a new Broker.
     */
    volatile boolean connected = false;

    String url;
    String user;
    String password;
    String name;
    MessageReceiver receiver;

    public Broker(String url, String caFile, String clientCrtFile, String clientKeyFile,
            String clientName, String user, String password, boolean tls, String name) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.name = name;
    }

    public void connectBroker(String clientId) throws MqttException {
        client = new MqttClient(url, clientId, new MemoryPersistence());
        client.setCallback(this);

        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(user);
        options.setPassword(password.toCharArray());
        client.connect(options);
        connected = true;
        System.out.println(name + " connected to " + url);
    }

    public void setCallBack(MessageReceiver receiver) {
        this.receiver = receiver;
    }

    public void sendMessage(String topic, String message, int qos) throws MqttException {
        client.publish(topic, message.getBytes(StandardCharsets.UTF_8), qos, false);
    }

    @Override
    public void connectionLost(Throwable cause) {
        connected = false;
        System.out.println(name + " connection lost: " + cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        receiver.receiveMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
