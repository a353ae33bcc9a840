package product.clicklabs.bistrocustomerapp.model;

import java.util.ArrayList;

/**
 * Contains information related to points of a brand.
 */
public class BrandPoints {
    /**
     * Name of the brand having these points and its location
     */
    public String brandName, locationName;

    /**
     * Total points they have.
     */
    public int totalPoints;
    /**
     * Package-private, unlike the other fields, and set only by the full constructor.
     */
    int numberOfPoints;

    /**
     * ArrayList of individual PlacePoint objects.
     */
    public ArrayList<PlacePoint> brandPointsAL;

    public BrandPoints(String brandName, String locationName, int totalPoints, int numberOfPoints, ArrayList<PlacePoint> brandPointsAL){
        this.brandName = brandName;
        this.locationName = locationName;
        this.totalPoints = totalPoints;
        this.numberOfPoints = numberOfPoints;
        this.brandPointsAL = brandPointsAL;
    }

    /**
     * Leaves every field at its default: null strings and list, zero counts.
     */
    public BrandPoints(){

    }
}
