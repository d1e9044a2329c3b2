// Stand-in for Google Cast's SessionProvider (com.google.android.gms:play-services-cast-framework):
// a provider of sessions other than Cast ones. The app names the type only.
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
