/*
 * Callback that hands a single integer, currentClick, to its implementer.
 */
package product.clicklabs.bistrocustomerapp.interfaces;

public interface SearchEditTextUpdate {
     void searchEditTextUpdate(int currentClick);


}
