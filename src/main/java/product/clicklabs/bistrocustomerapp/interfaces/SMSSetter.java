/*
 * Callback that receives a message text together with its sender.
 */
package product.clicklabs.bistrocustomerapp.interfaces;

public interface SMSSetter {
    void setMessage(String sender, String message);

}
