/*
 * Stand-in for Account Kit's PhoneNumber: the phone number of a signed-in account.
 */
package com.facebook.accountkit;

public final class PhoneNumber {
    private final String rawPhoneNumber;

    PhoneNumber(String rawPhoneNumber) {
        this.rawPhoneNumber = rawPhoneNumber;
    }

    public String getRawPhoneNumber() {
        return rawPhoneNumber;
    }
}
