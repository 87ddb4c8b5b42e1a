/*
 * Checks that ConfigLoader's connection reaches PostgreSQL with the application name carried in
 * its database location, by reading the server's application_name setting back over that same
 * connection.
 */
package fingerprintservice;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class ConfigLoaderTest {

    /**
     * config.ini gives DB_LOCATION with "?ApplicationName=fingerprint" and an empty DB_PASS.
     */
    @Test
    public void valueHoldingEqualsReachesPostgresWhole() throws Exception {
        try (Statement st = new ConfigLoader().getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT current_setting('application_name')")) {
            rs.next();
            assertEquals("fingerprint", rs.getString(1));
        }
    }
}
