/*
 * Holds one reward entry as public string fields, filled by one of two constructors that cover
 * separate field groups. The first sets the Reward and count fields, the second the rewardOffer,
 * terms and usage fields. Whatever group the chosen constructor does not take stays null, so
 * readers must know which form built the instance. Counts, credits and points are kept as strings,
 * not numbers.
 */
package product.clicklabs.bistrocustomerapp.model;

public class Premium {
    public String  RewardName, RewardImage, RewardIsRecharge, RewardBrandId, PremiumCount, FreebiesCount, RequiredCredits,rewardOfferName, rewardOfferImage, rewardOfferTitle, rewardOfferPoints, rewardOfferId, rewardOfferUrl;
    public  String rewardOfferTerms, rewardHowToUse, rewardFreebieCoupon, rewardDescription;

    public Premium(String RewardName,String RewardImage, String RewardIsRecharge, String RewardBrandId, String PremiumCount, String FreebiesCount, String RequiredCredits) {
        this.RewardName = RewardName;
        this.RewardImage = RewardImage;
        this.RewardIsRecharge = RewardIsRecharge;
        this.RewardBrandId = RewardBrandId;
        this.PremiumCount = PremiumCount;
        this.FreebiesCount = FreebiesCount;
        this.RequiredCredits = RequiredCredits;
    }


    /**
     * The rewardDesc argument lands in rewardDescription, and rewardOfferId comes before
     * rewardOfferPoints here, the reverse of their field order.
     */
    public Premium(String rewardOfferName, String rewardOfferImage, String rewardOfferTitle, String rewardOfferId, String rewardOfferPoints, String rewardOfferUrl, String rewardOfferTerms
            , String rewardHowToUse, String rewardFreebieCoupon, String rewardDesc) {

        this.rewardOfferName = rewardOfferName;
        this.rewardOfferImage = rewardOfferImage;
        this.rewardOfferTitle = rewardOfferTitle;
        this.rewardOfferId = rewardOfferId;
        this.rewardOfferPoints = rewardOfferPoints;
        this.rewardOfferUrl = rewardOfferUrl;
        this.rewardOfferTerms = rewardOfferTerms;
        this.rewardHowToUse = rewardHowToUse;
        this.rewardFreebieCoupon = rewardFreebieCoupon;
        this.rewardDescription = rewardDesc;

    }
}
