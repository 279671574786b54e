// Stand-in for Pixtel's in-app product (fr.pixtel.pxinapp): its id, price and description.
package fr.pixtel.pxinapp;

public class PXInappProduct {

	public final int id;
	public final String priceString;
	public final String descriptionString;

	public PXInappProduct(int id, String priceString, String descriptionString) {
		this.id = id;
		this.priceString = priceString;
		this.descriptionString = descriptionString;
	}
}
