/*
 * Describes one social feed entry, whose kind is fixed in feedType by the constructor used. The
 * five constructors differ in argument count, from 6 to 10, and each sets a different
 * SocialFeedType and a different subset of the string fields, leaving the rest null. Code that
 * reads an entry should branch on feedType to know which fields hold data.
 */
package product.clicklabs.bistrocustomerapp.model;

import product.clicklabs.bistrocustomerapp.enums.SocialFeedType;

public class SocialFeed {
	public SocialFeedType feedType;
	public String customerId, brandId, redeemedDate, brandName, userName, userImage, locationId, offerId, offerTitle, amount, feedId;

	/**
	 * Nine arguments give OFFER_REDEMPTION, which carries offer id and title but leaves amount and
	 * feedId null.
	 */
	public SocialFeed(String customerId, String brandId, String redeemedDate, String brandName, String userName, String userImage, String locationId, String offerId,String offerTitle) {
		this.feedType = SocialFeedType.OFFER_REDEMPTION;
		this.customerId = customerId;
		this.brandId = brandId;
		this.redeemedDate = redeemedDate;
		this.brandName = brandName;
		this.userName = userName;
		this.userImage = userImage;
		this.locationId = locationId;
		this.offerId = offerId;
		this.offerTitle = offerTitle;
	}

	/**
	 * Seven arguments give CHECKIN, which leaves every offer field null.
	 */
	public SocialFeed(String customerId, String brandId, String redeemedDate, String brandName, String userName, String userImage, String locationId) {
		this.feedType = SocialFeedType.CHECKIN;
		this.customerId = customerId;
		this.brandId = brandId;
		this.redeemedDate = redeemedDate;
		this.brandName = brandName;
		this.userName = userName;
		this.userImage = userImage;
		this.locationId = locationId;
	}

	/**
	 * Six arguments give REWARD; offerTitle comes before userName here, unlike the customer-first
	 * forms, and customerId and locationId stay null.
	 */
	public SocialFeed(String brandId, String redeemedDate, String brandName, String offerTitle, String userName, String userImage) {
		this.feedType = SocialFeedType.REWARD;
		this.brandId = brandId;
		this.redeemedDate = redeemedDate;
		this.brandName = brandName;
		this.userName = userName;
		this.userImage = userImage;
		this.offerTitle=offerTitle;
	}

	/**
	 * Eight arguments give RECHARGE, the only form that sets amount; customerId stays null.
	 */
	public SocialFeed(String brandId, String redeemedDate, String brandName, String offerTitle, String userName, String userImage, String amount, String locationId) {
		this.feedType = SocialFeedType.RECHARGE;
		this.brandId = brandId;
		this.redeemedDate = redeemedDate;
		this.brandName = brandName;
		this.offerTitle = offerTitle;
		this.userName = userName;
		this.userImage = userImage;
		this.amount = amount;
		this.locationId = locationId;
	}

	/**
	 * Ten arguments give FEED, with feedId as the eighth argument, between locationId and offerId.
	 */
	public SocialFeed(String customerId, String brandId, String redeemedDate, String brandName, String userName, String userImage, String locationId, String feedId,String offerId,String offerTitle) {
		this.feedType = SocialFeedType.FEED;
		this.feedId = feedId;
		this.customerId = customerId;
		this.brandId = brandId;
		this.redeemedDate = redeemedDate;
		this.brandName = brandName;
		this.userName = userName;
		this.userImage = userImage;
		this.locationId = locationId;
		this.offerId = offerId;
		this.offerTitle = offerTitle;

	}
}
