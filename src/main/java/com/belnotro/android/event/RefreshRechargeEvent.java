/*
 * Declares an empty class with no fields or methods, so only its type carries meaning.
 */
package com.belnotro.android.event;

public class RefreshRechargeEvent {
}
