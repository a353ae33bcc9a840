package product.clicklabs.bistrocustomerapp.model;

import product.clicklabs.bistrocustomerapp.interfaces.LeaderboardItem;

/**
 * Contains details regarding USERS to be displayed on LBLA screen.
 */

public class LeaderboardUser implements LeaderboardItem{
    /**
     * Id and name of the user
     */
    public String customerId, customerName;

    /**
     * Url of user's photo
     */
    public String customerImage;
    /**
     * Points is the total points of the user. status is whether the current user follows
     * the customer.
     */
    public int points, status;

    /**
     * points comes before status, and both are ints, so swapping them compiles unnoticed.
     */
    public LeaderboardUser(String customerId, String customerName, String customerImage, int points, int status) {
        this.customerId = customerId;
        this.customerName = customerName;
        this.customerImage = customerImage;
        this.points = points;
        this.status = status;
    }
}
