/*
 * Pairs the user's points, kept as a string, with that user's list of offers.
 */
package product.clicklabs.bistrocustomerapp.model;

import java.util.ArrayList;

public class ProfileData {

	public String userPoints;
	public ArrayList<PocketOffer> pocketOffersAL;

	/**
	 * Starts at "0" points and an empty, non-null list, while the other constructor stores
	 * whatever it is given, null included.
	 */
	public ProfileData(){
		userPoints = "0";
		pocketOffersAL = new ArrayList<>();
	}

	public ProfileData(String userPoints, ArrayList<PocketOffer> pocketOffersAL) {
		this.userPoints = userPoints;
		this.pocketOffersAL = pocketOffersAL;
	}
}
