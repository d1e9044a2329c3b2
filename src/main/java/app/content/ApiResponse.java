/*
 * Empty base class that both parsed server responses, ApplicationResponse and
 * RemoteAccessResponse, extend.
 */
package app.content;

public class ApiResponse {
}
