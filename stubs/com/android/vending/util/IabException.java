/*
 * Stand-in for the in-app billing helper classes (the store's billing service is not part of
 * this project). It answers unpaid: no product is for sale and no purchase goes through.
 */
package com.android.vending.util;

public class IabException extends Exception {
}
