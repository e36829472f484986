/*
 * Reads the offers reply into Ad and Cashback arrays through a custom Gson deserializer, so each
 * list may arrive either as a JSON array or as an object of items. items, which HistoryResponse
 * also uses, flattens either form into a list of elements. The deserializer then reads those
 * elements one by one through the context.
 */
package torvito.backend.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdsResponse extends Response {
    public Ad[] ads;
    public Cashback[] cashback;

    /**
     * The server sends a list either as an array or, when its keys are not 0..n, as an object of
     * items keyed by index; both give an array here. A missing or null list stays null.
     */
    public static class Deserializer implements JsonDeserializer<AdsResponse> {
        @Override
        public AdsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (!json.isJsonObject()) {
                // as the plain reflective reading would fail on anything but an object
                throw new JsonSyntaxException("Expected an object: " + json);
            }
            JsonObject object = json.getAsJsonObject();
            AdsResponse response = new AdsResponse();
            // A missing success key reads as false instead of failing.
            response.success = object.has("success") && object.get("success").getAsBoolean();
            if (object.has("message") && !object.get("message").isJsonNull()) {
                response.message = object.get("message").getAsString();
            }

            // A null list means the key was absent or JSON null, so ads stays null rather than
            // becoming an empty array.
            List<JsonElement> ads = items(object.get("ads"));
            if (ads != null) {
                response.ads = new Ad[ads.size()];
                for (int i = 0; i < ads.size(); i++) {
                    // Each item goes back through the context, so the Gson instance's own rules
                    // for Ad apply to it.
                    response.ads[i] = context.deserialize(ads.get(i), Ad.class);
                }
            }

            List<JsonElement> cashback = items(object.get("cashback"));
            if (cashback != null) {
                response.cashback = new Cashback[cashback.size()];
                for (int i = 0; i < cashback.size(); i++) {
                    response.cashback[i] = context.deserialize(cashback.get(i), Cashback.class);
                }
            }
            return response;
        }
    }

    static List<JsonElement> items(JsonElement list) {
        if (list == null || list.isJsonNull()) {
            return null;
        }
        List<JsonElement> items = new ArrayList<>();
        if (list.isJsonArray()) {
            for (JsonElement item : list.getAsJsonArray()) {
                items.add(item);
            }
        } else {
            // In the object form the keys are dropped and the values kept in the object's entry
            // order, e.g. {"3":a,"7":b} gives [a, b]; a primitive value here makes getAsJsonObject
            // throw.
            for (Map.Entry<String, JsonElement> entry : list.getAsJsonObject().entrySet()) {
                items.add(entry.getValue());
            }
        }
        return items;
    }
}
