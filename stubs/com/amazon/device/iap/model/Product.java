// Stand-in for Amazon's In-App Purchasing API 2.0 Product: a product's details in the store.
package com.amazon.device.iap.model;

/**
 * Keeps the five values its constructor gets and returns each unchanged.
 */
public final class Product {

	private final String sku;
	private final ProductType productType;
	private final String price;
	private final String title;
	private final String description;

	public Product(String sku, ProductType productType, String price, String title, String description) {
		this.sku = sku;
		this.productType = productType;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	public String getSku() {
		return sku;
	}

	public ProductType getProductType() {
		return productType;
	}

	public String getPrice() {
		return price;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
