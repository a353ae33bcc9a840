/*
 * One class serves several record shapes. Each constructor fills only its own group of fields and
 * leaves the rest null, so a reader must know which constructor built an instance. The shapes are
 * reward or transaction history, redeemable offer details, recharge records and city id-name
 * pairs.
 */
package product.clicklabs.bistrocustomerapp.model;

/**
 * To store all type of information related to points and transactions.
 */
public class PlacePoint {
	public String rewardId, brandId, locationId;
	public String rewardPoint, deductedPoint;
	public String rewardType;
	public String dateTime;
	public String brandImage, brandName, transactionId;
	public String offerTitle;

	// Variables used for redeemable offers
	public String termsOfUse,how_to_use, OfferId, offerPoints, rewardName;

	// 8 variables used to store information regarding transactions and recharges
	public String Mobile, TransactionId, RechargeAmount, Status, Operator,
			OperatorType, Type, Date;
	public String CityId, CityName;

	/**
	 * History form: sets the reward, brand, location, points, date and offer title fields; the
	 * redeemable, recharge and city fields stay null.
	 */
	public PlacePoint(String rewardId, String brandId, String locationId, String rewardPoint, String deductedPoint,
					  String rewardType, String dateTime, String brandImage, String brandName,
					  String transactionId, String offerTitle) {
		this.rewardId = rewardId;
		this.brandId = brandId;
		this.locationId = locationId;
		this.rewardPoint = rewardPoint;
		this.rewardType = rewardType;
		this.dateTime = dateTime;
		this.brandImage = brandImage;
		this.brandName = brandName;
		this.transactionId = transactionId;
		this.offerTitle = offerTitle;
		this.deductedPoint = deductedPoint;
	}

	/**
	 * Redeemable-offer form: sets only the terms, usage, offer id, points and reward name fields.
	 */
	public PlacePoint(String terms_of_use,String how_to_use, String OfferId, String offerPoints,
			String rewardName) {
		this.termsOfUse = terms_of_use;
		this.how_to_use = how_to_use;
		this.OfferId = OfferId;
		this.offerPoints = offerPoints;
		this.rewardName = rewardName;
	}

	/**
	 * Recharge form. TransactionId is a separate field from transactionId.
	 */
	public PlacePoint(String Mobile,String TransactionId, String RechargeAmount, String Status, String Operator,
					  String OperatorType, String Type, String Date) {
		this.Mobile = Mobile;
		this.TransactionId = TransactionId;
		this.RechargeAmount = RechargeAmount;
		this.Status = Status;
		this.Operator = Operator;
		this.OperatorType = OperatorType;
		this.Type = Type;
		this.Date = Date;
	}


	/**
	 * City form: sets only CityId and CityName; every other field stays null.
	 */
	public PlacePoint(String cityId, String cityName)
	{
		this.CityId = cityId;
		this.CityName = cityName;
	}

	/**
	 * Leaves every field null; the fields are public and can be assigned afterwards.
	 */
	public PlacePoint(){

	}
}
