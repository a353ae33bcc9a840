/*
 * Plain holder of four strings for one recharge entry, set once by the constructor in the order
 * id, operator, code, type.
 */
package product.clicklabs.bistrocustomerapp.model;

public class Recharge {
    public String rechargeId, rechargeOperator, rechargeCode, rechargeType;

    public Recharge(String rechargeId, String rechargeOperator, String rechargeCode, String rechargeType) {
        this.rechargeId = rechargeId;
        this.rechargeOperator = rechargeOperator;
        this.rechargeCode = rechargeCode;
        this.rechargeType = rechargeType;
    }
}
