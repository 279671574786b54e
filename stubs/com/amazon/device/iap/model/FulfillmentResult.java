// Stand-in for Amazon's In-App Purchasing API 2.0 FulfillmentResult.
package com.amazon.device.iap.model;

public enum FulfillmentResult {
	FULFILLED
}
