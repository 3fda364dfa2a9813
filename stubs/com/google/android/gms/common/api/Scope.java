// Stand-in for Play Services' Scope: an OAuth 2.0 scope string.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String scopeUri) {
    }
}
