/*
 * Builds a search request from a container name and a term. It keeps the container's first
 * character, the trimmed term and its URL-encoded form, and sets the inherited count to 100.
 */
package app.content;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class SearchRequest extends Request {

    public String firstChar;
    public String term;
    public String encodedTerm;

    public SearchRequest(String containerToSearch, String searchTerm){
        super();
        if (containerToSearch == null) {
            throw new IllegalArgumentException("containerToSearch cannot be null");
        }
        if (searchTerm == null) {
            throw new IllegalArgumentException("searchTerm cannot be null");
        }

        // A null argument is rejected above, but an empty container string still throws
        // StringIndexOutOfBoundsException here.
        this.firstChar = containerToSearch.substring(0, 1);
        this.term = searchTerm.trim();
        try {
            // Form encoding turns spaces into plus signs, so "star wars" becomes "star+wars".
            this.encodedTerm = URLEncoder.encode(term, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // should never happen
            throw new RuntimeException("Failed to encode term : " + term, e);
        }
        count = 100;
    }

    @Override
    public final String getId(){
        // Example: container "movies" with term " star wars " gives "m|star wars", because the
        // trimmed term is used, not the encoded one.
        return firstChar + "|" + term;
    }

}
