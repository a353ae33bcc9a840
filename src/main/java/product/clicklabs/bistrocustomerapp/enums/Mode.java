/*
 * Defines three plain constants: nearby, favourite and topDeals.
 */
package product.clicklabs.bistrocustomerapp.enums;

public enum Mode {
    nearby,favourite,topDeals
}
