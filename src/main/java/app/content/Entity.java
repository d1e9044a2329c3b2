/*
 * Base for responses identified by an id, which toString returns.
 */
package app.content;

public abstract class Entity
extends ApiResponse {
    public int status = 1;

    public abstract String getId();

    @Override
    public final String toString() {
        return this.getId();
    }
}
