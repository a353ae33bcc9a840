package product.clicklabs.bistrocustomerapp.model;

import java.util.Locale;

public class NearbyOffer {
    public String locationId, brandId, brandName, brandImage, offerTitle, offerId, expireDate, distance, address;

    public NearbyOffer(String lId, String bId, String bName, String bImage, String oTitle, String oId, String eDate,
                       String distance, String address) {
        this.locationId = lId;
        this.brandId = bId;
        this.brandName = bName;
        this.brandImage = bImage;
        this.offerTitle = oTitle;
        this.offerId = oId;
        this.expireDate = eDate;
        this.distance = distance;
        this.address = address;
    }

    /**
     * Two offers are equal when locationId matches ignoring case. Every other field, including
     * offerId, is ignored. hashCode likewise reads the lower-cased locationId alone.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NearbyOffer)) {
            return false;
        }
        NearbyOffer another = (NearbyOffer) o;
        return this.locationId.equalsIgnoreCase(another.locationId);
    }

    @Override
    public int hashCode() {
        return locationId.toLowerCase(Locale.ROOT).hashCode();
    }
}
