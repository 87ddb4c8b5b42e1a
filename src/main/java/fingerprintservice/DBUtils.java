package fingerprintservice;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the lock devices from PostgreSQL over the one connection that ConfigLoader opened.
 */
public class DBUtils {

    private final static Logger LOGGER = new Logging().getLogger();
    Connection con;

    public DBUtils(ConfigLoader loader) {
        con = loader.getConnection();
    }

    /**
     * Returns the MACs of the lock devices. On an SQLException it logs it and returns the MACs
     * read so far.
     */
    public ArrayList<String> readOlockDevices() {
        ArrayList<String> devices = new ArrayList<>();
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT mac FROM olock_devices")) {
            while (rs.next()) {
                devices.add(rs.getString("mac"));
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return devices;
    }
}
