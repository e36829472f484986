/*
 * Reads the history reply into two untyped arrays, pending and completed, through a custom Gson
 * deserializer. It reuses AdsResponse.items, so each list may be an array or an index-keyed
 * object. toItems then picks the class for each element separately, so callers must check each
 * item's runtime type before casting.
 */
package torvito.backend.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.List;

/**
 * pending and completed mix installed apps (Ad) and invited friends (Referrer).
 */
public class HistoryResponse extends Response {
    public Object[] pending;
    public Object[] completed;

    /**
     * An item with a referrer name is a Referrer, any other item an Ad.
     */
    public static class Deserializer implements JsonDeserializer<HistoryResponse> {
        @Override
        public HistoryResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (!json.isJsonObject()) {
                // as the plain reflective reading would fail on anything but an object
                throw new JsonSyntaxException("Expected an object: " + json);
            }
            JsonObject object = json.getAsJsonObject();
            HistoryResponse response = new HistoryResponse();
            response.success = object.has("success") && object.get("success").getAsBoolean();
            if (object.has("message") && !object.get("message").isJsonNull()) {
                response.message = object.get("message").getAsString();
            }
            // Each list is read on its own, so a missing or null key leaves only that field null.
            response.pending = toItems(AdsResponse.items(object.get("pending")), context);
            response.completed = toItems(AdsResponse.items(object.get("completed")), context);
            return response;
        }

        private static Object[] toItems(List<JsonElement> list, JsonDeserializationContext context) {
            if (list == null) {
                return null;
            }
            Object[] items = new Object[list.size()];
            for (int i = 0; i < list.size(); i++) {
                JsonElement item = list.get(i);
                // Only the presence of the key counts, even when its value is JSON null; an item
                // that is not an object makes getAsJsonObject throw.
                boolean referrer = item.getAsJsonObject().has("r_name");
                items[i] = context.deserialize(item, referrer ? Referrer.class : Ad.class);
            }
            return items;
        }
    }
}
