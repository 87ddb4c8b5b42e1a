/*
 * Process-wide static settings: ConfigLoader overwrites most of them from config.ini, and the
 * service, broker and database code read them afterwards. Fields with an empty-string default stay
 * non-null when the file omits them; MQTT_PORT, MQTT_CLIENT and the three DB fields stay null.
 */
package fingerprintservice;

public class Globals {
    
    static String VERSION = "1.1.0";
    
    static String FILE_LOCATION;

    static String MQTT_BROKER = "";
    static String MQTT_PORT;
    static String MQTT_PASS = "";
    static String MQTT_USER = "";
    static String MQTT_CLIENT;
    static String MQTT_CA_FILE = "";
    static String MQTT_CCRT_FILE = "";
    static String MQTT_CKEY_FILE = "";
    static String MQTT_SECURE_BROKER = "";
    static String MQTT_SECURE_PORT = "";
    static String MAC = "";
    
    static String DB_LOCATION;
    static String DB_USER;
    static String DB_PASS;

    static boolean DEBUG = false;
    static String[] qos_list = {"QoS 0", "QoS 1", "QoS 2"};
    
    static String TLS = "TLSv1.2";

    public static String AES_KEY = "YOUR_AES_KEY";
    static String COMMAND_WRITE = "write";
    static String COMMAND_READ = "read";
    static String SUBSCRIBER_TOPIC = "cardWriter";
    static String CARD_TOPIC = "card";
    
    ConfigLoader config;
}
