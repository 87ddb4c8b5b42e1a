/*
 * Adds a file handler under ./log to the shared logger "EnrollLog", naming the file after its
 * creation time in the pattern M-d_HHmmss. Each new Logging adds its own handler to that same
 * logger, so two instances write every record to two files.
 */
package fingerprintservice;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Logging {

    private final static Logger LOGGER = Logger.getLogger("EnrollLog");
    FileHandler fh;

    public Logging() {
        initialize();
    }

    public Logger getLogger() {
        if (LOGGER == null) {
            initialize();
        }
        return LOGGER;
    }

    private void initialize() {

        SimpleDateFormat format = new SimpleDateFormat("M-d_HHmmss");

        try {
            fh = new FileHandler("./log/EnrollLog_" + format.format(Calendar.getInstance().getTime()) + ".log");

        } catch (IOException | SecurityException ex) {
            // without a log file the logger keeps its default handlers
        }

        if (fh != null) {
            fh.setFormatter(new SimpleFormatter());
            LOGGER.addHandler(fh);
        }
    }
}
