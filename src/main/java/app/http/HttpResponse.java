/*
 * Mutable response holder; isSuccess treats only status 200 as success.
 */
package app.http;

public final class HttpResponse {
    public String body;
    public String message;
    public int statusCode = 0;
    public final boolean isSuccess() { return statusCode == 200; }
}
