/*
 * Base for server failures; each subclass presents itself to the user through showError.
 */
package app.http;

import android.content.Context;

public abstract class ServerException extends Exception {
    public abstract void showError(Context context);
    public ServerException() {}
    public ServerException(Throwable t) { super(t); }
    public ServerException(int mode) { super("authToken is null"); }
}
