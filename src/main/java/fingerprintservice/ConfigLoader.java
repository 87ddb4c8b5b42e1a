/*
 * Reads key=value lines from config.ini in UTF-8 into the static fields of Globals, echoing most
 * lines to standard output, then loads the PostgreSQL JDBC driver and opens one connection with
 * the DB_LOCATION, DB_USER and DB_PASS it just read. Construction therefore has to finish before
 * anything reads those Globals, and getConnection hands that same connection to every caller.
 */
package fingerprintservice;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Random;

public class ConfigLoader {

    /**
     * The connection opened by the constructor; set only once and returned as is by getConnection.
     */
    Connection con;

    public ConfigLoader() throws ClassNotFoundException, SQLException {

        Path file = Paths.get("config.ini");
        Charset charset = Charset.forName("UTF-8");
        Random rand = new Random();
        // Picked once per load in the range 0 to 9999 and put in front of the MQTT_CLIENT value,
        // so two processes sharing one config are unlikely to get the same client id; for example
        // 42 and "node" give "42node".
        int randomNum = rand.nextInt(10000);

        try (BufferedReader reader = Files.newBufferedReader(file, charset)) {

            String line = null;
            String[] parser = null;

            while ((line = reader.readLine()) != null) {
                // The value is all that stands after the first "=". A known key with no "="
                // makes parser[1] throw.
                parser = line.split("=", 2);

                // Keys match exactly and case-sensitively. Unknown keys and blank lines fall to
                // default and are ignored, since a blank line splits to a single empty key. A
                // repeated key keeps its last value.
                switch (parser[0]) {
                    case "MQTT_BROKER":
                        {
                            Globals.MQTT_BROKER = parser[1];
                            System.out.println(line);
                        }
                        break;
                    case "MQTT_PORT":
                        {
                            Globals.MQTT_PORT = parser[1];
                            System.out.println(line);
                        }
                        break;
                    // The MQTT_PASS, AES_KEY and DB_PASS values are stored without echoing their
                    // line.
                    case "MQTT_PASS":
                        Globals.MQTT_PASS = parser[1];
                        break;
                    case "MQTT_USER":
                        Globals.MQTT_USER = parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_CLIENT":
                        Globals.MQTT_CLIENT = randomNum + parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_CA_FILE":
                        Globals.MQTT_CA_FILE = parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_CCRT_FILE":
                        Globals.MQTT_CCRT_FILE = parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_CKEY_FILE":
                        Globals.MQTT_CKEY_FILE = parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_SECURE_BROKER":
                        Globals.MQTT_SECURE_BROKER = parser[1];
                        System.out.println(line);
                        break;
                    case "MQTT_SECURE_PORT":
                        Globals.MQTT_SECURE_PORT = parser[1];
                        System.out.println(line);
                        break;
                    case "MAC":
                        Globals.MAC = parser[1];
                        System.out.println(line);
                        break;
                    case "TLS":
                        Globals.TLS = parser[1];
                        System.out.println(line);
                        break;
                    case "AES_KEY":
                        Globals.AES_KEY = parser[1];
                        break;
                    case "DB_LOCATION":
                        Globals.DB_LOCATION = parser[1];
                        System.out.println(line);
                        break;
                    case "DB_USER":
                        Globals.DB_USER = parser[1];
                        System.out.println(line);
                        break;
                    case "DB_PASS":
                        Globals.DB_PASS = parser[1];
                        break;
                    default:
                        break;

                }

            }

        } catch (IOException ex) {
            // A missing or unreadable file only prints this message; the constructor still goes on
            // to connect with whatever Globals holds, and DB_LOCATION, DB_USER and DB_PASS start
            // out null.
            System.err.format("IOException: %s%n", ex);
        }
        
        // Loads the driver class by name so DriverManager can find it; a missing driver jar
        // surfaces as ClassNotFoundException from the constructor.
        Class.forName("org.postgresql.Driver");
        
        // DB_LOCATION is appended straight after "jdbc:postgresql:", so it must hold the rest of
        // the URL, e.g. "//host:5432/dbname".
        con = DriverManager.getConnection(
                "jdbc:postgresql:" + Globals.DB_LOCATION, Globals.DB_USER,
                Globals.DB_PASS);
        
    }
    
    public Connection getConnection(){
        return con;
    }

}
