// Stand-in for Google Play services' Result (com.google.android.gms:play-services-base): the
// outcome of a call to the services.
package com.google.android.gms.common.api;

public interface Result {
	Status getStatus();
}
