/*
 * Empty marker interface shared by LeaderboardBrand and LeaderboardUser entries.
 */
package product.clicklabs.bistrocustomerapp.interfaces;

public interface LeaderboardItem {
}
