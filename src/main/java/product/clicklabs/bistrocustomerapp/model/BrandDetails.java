/*
 * Plain holder pairing a brand's id, name, image and distance text with one shown Offer; fields
 * are package-private.
 */
package product.clicklabs.bistrocustomerapp.model;

public class BrandDetails {
    String brandId,brandName,brandImage,distance;
    Offer offerShown;

    public BrandDetails(String bId, String bName, String bImage, Offer o, String d){
        brandId = bId;
        brandName = bName;
        brandImage = bImage;
        offerShown = o;
        distance = d;
    }
}
