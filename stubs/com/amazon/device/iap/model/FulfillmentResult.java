/*
 * Stand-in for Amazon's In-App Purchasing fulfilment result
 * (com.amazon.device.iap.model.FulfillmentResult).
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
