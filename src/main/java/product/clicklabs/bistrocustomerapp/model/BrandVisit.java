/*
 * Package-private holder of a brand's id, name, points and image, all kept as strings and assigned
 * by its constructor.
 */
package product.clicklabs.bistrocustomerapp.model;

class BrandVisit {
    String brandId,brandName, brandPoints, brandImage;
    public BrandVisit(String brandId,String brandName, String brandPoints, String brandImage) {
        this.brandId = brandId;
        this.brandName = brandName;
        this.brandPoints = brandPoints;
        this.brandImage = brandImage;
    }
}
