// Stand-in for Google Play services' Api: a service that GoogleApiClient.Builder.addApi asks for.
package com.google.android.gms.common.api;

public final class Api {
}
