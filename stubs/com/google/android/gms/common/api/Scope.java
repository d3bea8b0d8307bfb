// Stand-in for Google Play services' Scope: an OAuth scope that GoogleApiClient.Builder.addScope asks for.
package com.google.android.gms.common.api;

public final class Scope {
}
