/*
 * Makes sure three test MACs are rows in olock_devices, starts the service once for the whole
 * class, then acts as the lock devices through one Paho client subscribed to each MAC's topic.
 * Whatever the service sends to a device lands in the shared received queue as "topic payload",
 * which the tests poll in arrival order. held() looks in the service's allmessages list for what
 * it still keeps. All tests share the one running service and queue, so a message left unpolled by
 * one test can be seen by the next.
 */
package fingerprintservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the service as main starts it, against the local PostgreSQL and Mosquitto, with a Paho
 * client standing in for the lock devices.
 */
public class FingerprintServiceTest {

    /**
     * Each test uses a different MAC, so reports sent in one test cannot release messages held for
     * another.
     */
    static final String[] DEVICES = {"TE:ST:00:00:00:01", "TE:ST:00:00:00:02", "TE:ST:00:00:00:03"};
    static final String UNKNOWN = "TE:ST:00:00:00:FF";

    static String url;
    static MqttClient device;
    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startService() throws Exception {
        // ON CONFLICT DO NOTHING lets the class rerun against the same database without failing on
        // MACs already stored.
        try (PreparedStatement st = new ConfigLoader().getConnection().prepareStatement(
                "INSERT INTO olock_devices (mac) VALUES (?) ON CONFLICT DO NOTHING")) {
            for (String mac : DEVICES) {
                st.setString(1, mac);
                st.executeUpdate();
            }
        }
        FingerprintService.main(new String[]{"Test"});

        url = "tcp://" + Globals.MQTT_BROKER + ":" + Globals.MQTT_PORT;
        device = new MqttClient(url, "test device", new MemoryPersistence());
        device.connect();
        for (String mac : DEVICES) {
            // The listener joins topic and payload with a space, which is the form the assertions
            // compare against.
            device.subscribe(mac, 0, (topic, message) -> received.add(topic + " " + message));
        }
        // Waits up to a minute for the service's device list to hold the first test MAC, so no
        // test publishes before the service knows the devices.
        waitFor(60, () -> FingerprintService.devices.contains(DEVICES[0]));
    }

    static void publish(String topic, String message) throws Exception {
        device.publish(topic, message.getBytes(StandardCharsets.UTF_8), 0, false);
    }

    static boolean held(String mac, String message) {
        return FingerprintService.allmessages.stream()
                .anyMatch(d -> d.getDevice().equals(mac) && d.getMessage().equals(message));
    }

    static void waitFor(int seconds, java.util.function.BooleanSupplier condition) throws Exception {
        // For example, 60 seconds gives a deadline of now plus 60000 ms; the long multiply keeps
        // large values from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is checked before each sleep, so a true one returns at once and a
            // false one fails about 100 ms after the deadline at most.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void relaysHeldMessageOnlyToAKnownDevice() throws Exception {
        publish("olock/" + UNKNOWN, "open");
        publish("alive", UNKNOWN + "/1");
        publish("olock/" + DEVICES[0], "open");
        publish("alive", DEVICES[0] + "/1");

        assertEquals(DEVICES[0] + " open", received.poll(5, TimeUnit.SECONDS));
        // The unknown MAC's message is still held after its alive report, so it was never
        // released.
        assertTrue(held(UNKNOWN, "open"));
    }

    @Test
    public void releasesOldestFirstOnePerReportAndSendsInReleaseOrder() throws Exception {
        for (String message : new String[]{"1", "2", "3"}) {
            publish("olock/" + DEVICES[1], message);
        }
        publish("event", DEVICES[1] + "/1");
        publish("confirm", DEVICES[1] + "/2");

        // Two reports release the two oldest messages in the order they were published, leaving
        // "3" held.
        assertEquals(DEVICES[1] + " 1", received.poll(5, TimeUnit.SECONDS));
        assertEquals(DEVICES[1] + " 2", received.poll(5, TimeUnit.SECONDS));
        assertTrue(held(DEVICES[1], "3"));
    }

    @Test
    public void reconnectsAndStillRelaysAfterTheLinkIsDropped() throws Exception {
        Broker before = FingerprintService.unsecure_broker;
        // The rebuilt Broker must log in with the configured user, not a fixed one.
        Globals.MQTT_USER = "reconnecting";
        // Mosquitto closes the service's link when another client connects with its client id.
        MqttClient intruder = new MqttClient(url, before.client.getClientId(), new MemoryPersistence());
        intruder.connect();
        intruder.disconnect();
        intruder.close();

        // Allows 70 seconds for a new Broker object, told apart from the old one by identity, to
        // replace it and connect.
        waitFor(70, () -> FingerprintService.unsecure_broker != before
                && FingerprintService.unsecure_broker.connected);
        assertEquals("reconnecting", FingerprintService.unsecure_broker.user);
        publish("olock/" + DEVICES[2], "open");
        publish("alive", DEVICES[2] + "/1");
        assertEquals(DEVICES[2] + " open", received.poll(5, TimeUnit.SECONDS));
    }
}
