/*
 * Leaderboard entry for one brand at one location, carrying its points and an int favourite flag.
 * Implementing LeaderboardItem gives it a type shared with LeaderboardUser, so both kinds of entry
 * can be handled through that interface.
 */
package product.clicklabs.bistrocustomerapp.model;

import product.clicklabs.bistrocustomerapp.interfaces.LeaderboardItem;

/**
 * The class contains details of brand in the LBLA.
 */

public class LeaderboardBrand implements LeaderboardItem{
    public String brandId, brandName, brandImage;
    public String locationId, locationName;
    public int points;
    /**
     * Kept as an int rather than a boolean; the constructor stores whatever value the caller
     * passes.
     */
    public int isFavourite;

    public LeaderboardBrand(String brandId, String brandName, String brandImage, String locationId, String locationName
            , int points, int isFavourite) {
        this.brandId = brandId;
        this.brandName = brandName;
        this.brandImage = brandImage;
        this.locationId = locationId;
        this.locationName = locationName;
        this.points = points;
        this.isFavourite = isFavourite;
    }
}
