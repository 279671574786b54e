// Stand-in for Amazon's In-App Purchasing API 2.0 ProductType.
package com.amazon.device.iap.model;

public enum ProductType {
	CONSUMABLE,
	ENTITLED,
	SUBSCRIPTION
}
