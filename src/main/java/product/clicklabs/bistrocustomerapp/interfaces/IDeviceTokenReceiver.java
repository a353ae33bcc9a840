package product.clicklabs.bistrocustomerapp.interfaces;

/**
 * Has a single method, so a lambda can implement it.
 */
public interface IDeviceTokenReceiver {

    /**
     * Called with the device token once it has been received.
     * @param deviceToken Device token required for communication with server.
     */
    void deviceTokenReceived(String deviceToken);
}
