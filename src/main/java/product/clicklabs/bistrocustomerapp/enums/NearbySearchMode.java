/*
 * Defines two plain constants, ALL and SEARCH, with no members.
 */
package product.clicklabs.bistrocustomerapp.enums;

public enum NearbySearchMode {
     ALL,SEARCH
}
