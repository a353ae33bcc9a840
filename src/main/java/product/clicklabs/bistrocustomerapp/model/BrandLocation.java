/*
 * Holds one brand location as a plain value: its id, display name and coordinates, filled by the
 * constructor into public, mutable fields.
 */
package product.clicklabs.bistrocustomerapp.model;

public class BrandLocation {

    public String locationId, locationName;
    public double latitude, longitude;

    public BrandLocation(String locationId, String locationName, double latitude, double longitude) {
        this.locationId = locationId;
        this.locationName = locationName;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
