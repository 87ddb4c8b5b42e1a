package fingerprintservice;

/**
 * A message held for one lock device, named by its MAC.
 */
public class DeviceMessage {

    private final String device;
    private final String message;

    public DeviceMessage(String device, String message) {
        this.device = device;
        this.message = message;
    }

    public String getDevice() {
        return device;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return device + ": " + message;
    }
}
