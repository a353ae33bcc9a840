/*
 * Holds one reward record as public string fields. The full constructor takes its 17 arguments in
 * an order that differs from the field list, so callers must follow the parameter order; for
 * example, the amount is the eleventh argument. The three-argument form sets only Name, CouponCode
 * and Pin, and the empty form leaves every field null.
 */
package product.clicklabs.bistrocustomerapp.model;

public class RewardsData {
    public String  amount,Type, Timestamp, PointsDeducted, RechargeId, OperatorType, Operator, RewardBrandId, Mobile, RewardStatus, ClientOrderId, Name, CouponCode, Pin, Image, RewardCouponId, RewardTitle;

  public RewardsData(String rechargeId,String rewardBrandId,String pointsDeducted,String type,String timeStamp,String rewardTitle,String rewardStatus,String operator,String mobile,String clientOrderId,String amt,String name, String Image,String rewardCouponId, String couponCode, String pin,String operatorType) {
      RechargeId=rechargeId;
      RewardBrandId=rewardBrandId;
      PointsDeducted=pointsDeducted;
      Type=type;
      Timestamp=timeStamp;
      RewardTitle=rewardTitle;
      RewardStatus=rewardStatus;
      Operator=operator;
      Mobile=mobile;
      ClientOrderId=clientOrderId;
      amount=amt;
      Name=name;
      this.Image=Image;
      RewardCouponId=rewardCouponId;
      CouponCode=couponCode;
      Pin=pin;
      OperatorType=operatorType;

    }

    public RewardsData(String Name, String CouponCode, String Pin){
        this.Name=Name;
        this.CouponCode=CouponCode;
        this.Pin=Pin;
    }

    public RewardsData(){

    }

}
