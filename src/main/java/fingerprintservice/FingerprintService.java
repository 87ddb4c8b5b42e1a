/*
 * Relays commands to lock devices over one unencrypted MQTT broker: a command published on
 * olock/<mac> is held until that device reports on alive, event or confirm, then handed to a
 * sender timer that publishes one held message every half second. main loads config.ini through
 * ConfigLoader, builds DBUtils from it, connects and subscribes, and only then starts the timers,
 * because the broker and the device list depend on those earlier steps. An MqttException from the
 * first connect leaves main before any timer starts. Static fields are shared between the MQTT
 * callback thread and three timer threads.
 */
package fingerprintservice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.paho.client.mqttv3.MqttException;

public class FingerprintService implements MessageReceiver {

    static Broker unsecure_broker; //Local broker unsecure

    public static String clientName = "fingerPrintService";
    static int counter = 0;

    /**
     * The single instance used as the broker callback; connectUnsecure runs on it both from main
     * and from the reconnect timer.
     */
    static FingerprintService fingerprintService = new FingerprintService();
    /**
     * Known device MACs, replaced wholesale by the updateDB timer; checkDeviceQueue uses contains,
     * so its elements must equal the MAC strings taken from payloads.
     */
    static ArrayList devices = new ArrayList();
    /**
     * Messages waiting for their device to report, kept in arrival order so the oldest one per
     * device is released first.
     */
    static ArrayList<DeviceMessage> allmessages = new ArrayList<>();
    /**
     * Used as a queue: add works at the tail and pop at the head, so messages go out in the order
     * they were released. Filled on the MQTT callback thread and emptied by the LateSender timer.
     */
    static ConcurrentLinkedDeque<DeviceMessage> forSend = new ConcurrentLinkedDeque<>();
    static DBUtils db_utils;

    //Client for unsecure locking system
    private void connectUnsecure() throws MqttException {
        // Each call builds a new Broker and subscribes again, so the reconnect timer gets a fresh
        // client rather than reviving the old one.
        unsecure_broker = new Broker("tcp://" + Globals.MQTT_BROKER + ":" + Globals.MQTT_PORT,
                "./ca.crt", "./client.crt", "./client.key", "cardEnroller",
                Globals.MQTT_USER, Globals.MQTT_PASS, false, "Local broker");
        unsecure_broker.setCallBack(fingerprintService);
        unsecure_broker.connectBroker("local " + clientName);

        unsecure_broker.client.subscribe("alive", 0);
        unsecure_broker.client.subscribe("event", 0);
        unsecure_broker.client.subscribe("olock/#", 0);
        unsecure_broker.client.subscribe("confirm", 0);

        System.out.println("Client id: " + unsecure_broker.client.getClientId());
    }

    public static void main(String[] args) throws MqttException, ClassNotFoundException, SQLException {

        // An optional first argument is appended to the client name; "2" gives
        // "fingerPrintService2", passed on as "local fingerPrintService2".
        if (args.length > 0) {
            clientName += args[0];
        }
        
        ConfigLoader loader = new ConfigLoader();

        db_utils = new DBUtils(loader);
        
        fingerprintService.connectUnsecure();

        startTimer();

    }

    //Timer for reconnect Brokers in case of failed connection or disconnection
    private static void startTimer() {

        TimerTask checkBrokersTask = new TimerTask() {
            @Override
            public void run() {
                if (!unsecure_broker.connected) {
                    try {
                        fingerprintService.connectUnsecure();
                    } catch (MqttException ex) {
                        System.out.println("UnSecBr " + FingerprintService.class.getName() + ex);
                    }
                }
            }
        };

        TimerTask updateDevices = new TimerTask() {
            @Override
            public void run() {
                devices = db_utils.readOlockDevices();
                System.out.println("Update info");
            }
        };
        
        TimerTask sendLate = new TimerTask() {
            @Override
            public void run() {
                // The isEmpty check comes first because pop on an empty deque throws; only this
                // timer thread removes elements, so the deque cannot empty between the check and
                // the pop.
                if(!forSend.isEmpty()){
                    DeviceMessage dm = forSend.pop();
                    System.out.println("Connected? "+unsecure_broker.connected);
                    try {
                        // At most one message goes out per tick, so a backlog of ten messages
                        // takes about five seconds to drain.
                        unsecure_broker.sendMessage(dm.getDevice(), dm.getMessage(), 0);
                    } catch (MqttException ex) {
                        Logger.getLogger(FingerprintService.class.getName()).log(Level.SEVERE, null, ex);
                        // Back at the head, so it goes out first once the broker is reached again.
                        forSend.push(dm);
                    }
                }
            }

        };

        Timer timer_update = new Timer("BrokersUpdate");
        long delay = 500L;
        long period = 60000L;
        // First check after half a second, then every minute, so a dropped connection can stay
        // down for up to a minute.
        timer_update.scheduleAtFixedRate(checkBrokersTask, delay, period);

        Timer updateDB = new Timer("updateDB");
        // The list is read at once and then every 300000 ms (five minutes); a device added to the
        // database in between is reported as Unknown until the next read.
        updateDB.scheduleAtFixedRate(updateDevices, 0L, 300000L);
        
        Timer lateSender = new Timer("LateSender");
        lateSender.scheduleAtFixedRate(sendLate, 0L, 500L);

    }

    //TODO implement
    void stopApp() {
    }

    //Routing messages 
    @Override
    public void receiveMessage(String topic, String message) {
        if (topic.equals("event") || topic.equals("alive") || topic.equals("confirm")) {
            // The MAC is the text before the first "/" of the payload, e.g. "AA11/ok" gives
            // "AA11"; a payload without "/" is used whole.
            checkDeviceQueue(message.split("/")[0]);
        }
        if (topic.contains("olock/")) {

            // Topic "olock/AA11" with payload "open" stores device "AA11" and message "open"; only
            // the second topic level is kept, so any deeper levels are dropped.
            allmessages.add(new DeviceMessage(topic.split("/")[1], message));
        }

    }

    private void checkDeviceQueue(String mac) {
        if (devices.contains(mac)) {
            // Releases at most one message per report: the oldest one held for this MAC moves from
            // allmessages to forSend, and the rest wait for later reports.
            Optional<DeviceMessage> dm = allmessages.stream().filter(d -> d.getDevice().equals(mac)).findFirst();
            
                if(dm.isPresent()){
                System.out.println("To send: "+dm.toString());
                forSend.add(dm.get());
                allmessages.remove(dm.get());
            }
        }else{
            System.out.println("Unknown "+mac);
        }
    }

}
