/*
 * Defines string constants naming two permissions, each prefixed with this app's package name.
 */
package product.clicklabs.bistrocustomerapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="product.clicklabs.bistrocustomerapp.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="product.clicklabs.bistrocustomerapp.permission.MAPS_RECEIVE";
    }
}
