/*
 * Defines eleven plain constants, declared without fields or methods.
 */
package product.clicklabs.bistrocustomerapp.enums;

public enum ScreenOpen {
    all_brands_offers,leaderboard, feed, reward, scan_now, checkin, history, congratulations, location, location_meme, profile
}
