/*
 * Holds one nearby offer as plain strings, with identity decided by location id alone. Because
 * equals and hashCode both read only locationId, ignoring case, a HashSet or HashMap keeps at most
 * one offer per location.
 */
package product.clicklabs.bistrocustomerapp.model;

import java.util.Locale;

public class NearbyOffer {
    public String locationId, brandId, brandName, brandImage, offerTitle, offerId, expireDate, distance, address;

    public NearbyOffer(String locationId, String brandId, String brandName, String brandImage, String offerTitle, String offerId, String expireDate,
                       String distance, String address) {
        this.locationId = locationId;
        this.brandId = brandId;
        this.brandName = brandName;
        this.brandImage = brandImage;
        this.offerTitle = offerTitle;
        this.offerId = offerId;
        this.expireDate = expireDate;
        this.distance = distance;
        this.address = address;
    }

    /**
     * Two offers are equal when locationId matches ignoring case. Every other field, including
     * offerId, is ignored. hashCode likewise reads the lower-cased locationId alone.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof NearbyOffer)) {
            return false;
        }
        NearbyOffer another = (NearbyOffer) o;
        return this.locationId.equalsIgnoreCase(another.locationId);
    }

    @Override
    public int hashCode() {
        // Locale.ROOT keeps the lower-casing independent of the device's default locale, so an id
        // hashes the same everywhere.
        return locationId.toLowerCase(Locale.ROOT).hashCode();
    }
}
