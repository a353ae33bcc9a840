/*
 * Empty marker interface giving FriendFollow and FriendInvite a common type.
 */
package product.clicklabs.bistrocustomerapp.interfaces;

public interface Friend {
}
