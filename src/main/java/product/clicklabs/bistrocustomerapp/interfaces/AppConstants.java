/*
 * Shared string constants naming the access token and email keys.
 */
package product.clicklabs.bistrocustomerapp.interfaces;

public interface AppConstants {

    String ACCESS_TOKEN="app_access_token";

    String EMAIL="email";

}
