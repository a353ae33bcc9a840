/*
 * Holds one brand location: the brand's identity and favourite flag, the Offer list available
 * there, the location's id, name, distance text and coordinates, and the brand's points.
 */
package product.clicklabs.bistrocustomerapp.model;

import java.util.ArrayList;

/**
 * To store a location's data.
 */
public class LocationData  {
	public String brandId, brandName, brandImage;
	public int isFavourite;
	public ArrayList<Offer> offersAL;
	public String locationId, locationDistance, locationName;
	public double latitude, longitude;
	public int brandPoints;

	public LocationData(String brandId, String brandName, String brandImage, int isFavourite,
						ArrayList<Offer> offersAL, String locationId, String locationDistance,
						String locationName, double latitude, double longitude, int brandPoints) {
		this.brandId = brandId;
		this.brandName = brandName;
		this.brandImage = brandImage;
		this.isFavourite = isFavourite;
		// The list reference itself is stored, so later changes the caller makes to that list are
		// visible through offersAL.
		this.offersAL = offersAL;
		this.locationId = locationId;
		this.locationDistance = locationDistance;
		this.locationName = locationName;
		this.latitude = latitude;
		this.longitude = longitude;
		this.brandPoints = brandPoints;
	}
}
