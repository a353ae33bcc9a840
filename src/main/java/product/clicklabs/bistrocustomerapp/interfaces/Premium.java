/*
 * Callback contract for displaying a brand's details, all passed as strings.
 */
package product.clicklabs.bistrocustomerapp.interfaces;

public interface Premium {
   void DisplayInformation(String BrandImageStr, String BrandNameStr, String id, String PlaceName,
                            String Login, String JoinDate,String BrandDistance);

}
