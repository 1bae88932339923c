// Stand-in for the Account Kit login type, which can't be had here.
package com.facebook.accountkit.ui;

public enum LoginType {
    PHONE,
    EMAIL
}
