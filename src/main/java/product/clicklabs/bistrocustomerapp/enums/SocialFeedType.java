/*
 * Defines five plain constants, from OFFER_REDEMPTION through FEED, with no members.
 */
package product.clicklabs.bistrocustomerapp.enums;

public enum SocialFeedType {
    OFFER_REDEMPTION, CHECKIN, REWARD, RECHARGE, FEED
}
