/*
 * Parses a billing product's JSON description, keeping the raw text for toString and the
 * productId, which optString turns into an empty string when the key is missing; malformed JSON
 * makes the constructor throw JSONException.
 */
package billing.sku;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String json;

    String productId;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        json = jsonSkuDetails;
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        o.optString("type");
        o.optString("price");
        o.optString("title");
        o.optString("description");
    }

    public String getProductId() {
        return productId;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
