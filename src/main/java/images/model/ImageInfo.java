/*
 * Holds the image base URL read from a JSON object's nested "images" object, plus the local time
 * in epoch milliseconds when it was read.
 */
package images.model;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImageInfo {
    public Long timestamp;
    public String baseUrl;

    public ImageInfo() {
    }

    public ImageInfo(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new JSONException("jsonObject is null");
        }
        // A missing "images" object or "base_url" string makes the org.json getters throw
        // JSONException.
        this.baseUrl = jsonObject.getJSONObject("images").getString("base_url");
        this.timestamp = Long.valueOf(new Date().getTime());
    }
}
