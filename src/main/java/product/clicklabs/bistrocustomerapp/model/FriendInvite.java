package product.clicklabs.bistrocustomerapp.model;

import product.clicklabs.bistrocustomerapp.interfaces.Friend;

/**
 * Contains any person who can be invited by the customer of the app.
 */
public class FriendInvite implements Friend, Comparable<FriendInvite>{

    /**
     * Flag which stores whether the person is a facebook friend of the customer or not.
     */
    public int flag;

    /**
     * Name and email of the person who can be invited
     */
    public String name, email;

    /**
     * Unique facebook id of facebook friends, not available for non-facebook friends.
     */
    public String facebookId;

    public FriendInvite(int flag, String name, String facebookId){
        this.flag = flag;
        this.name = name;
        this.facebookId = facebookId;
        // Facebook entries get an empty email rather than null.
        this.email = "";
    }

    public FriendInvite(int flag, String email){
        this.flag = flag;
        this.email = email;
        this.name = email.contains("@") ? email.split("@")[0] : email;
        this.facebookId = "";
    }

    @Override
    public int compareTo(FriendInvite another) {
        // Orders by the derived or given name, ignoring case. name must be non-null on both sides.
        return name.toLowerCase().compareTo(another.name.toLowerCase());
    }
}
