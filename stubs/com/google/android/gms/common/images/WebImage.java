// Stand-in for Google Play services' WebImage (com.google.android.gms:play-services-base): an
// image given by its URL.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
	public WebImage(Uri url) {
	}
}
