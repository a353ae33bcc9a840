package product.clicklabs.bistrocustomerapp.model;

import product.clicklabs.bistrocustomerapp.interfaces.Friend;

/**
 * Contains information related to friend and follow pages
 */
public class FriendFollow implements Friend, Comparable<FriendFollow>{
    /**
     * Id, name and image of the customer.
     */
    public String customerId, customerName, customerImage;
    public int status;

    public FriendFollow(String customerId, String customerName, String customerImage, int status){
        this.customerId = customerId;
        this.customerName = customerName;
        this.customerImage = customerImage;
        this.status = status;
    }

    @Override
    public int compareTo(FriendFollow another) {
        // Orders by name, ignoring case. customerName must be non-null on both sides.
        return customerName.toLowerCase().compareTo(another.customerName.toLowerCase());
    }
}
