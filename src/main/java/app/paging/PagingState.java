/*
 * A plain holder for a start and end position and a token string; it has no logic.
 */
package app.paging;

public final class PagingState {

    public int end;
    public int start;
    public String token;
}
