// Stand-in server helper: the data files under /standin/ on the class path (fresh copies per server).
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;

final class Data {
    final JsonObject stations = load("stations.json");
    final JsonObject promotions = load("promotions.json");
    final JsonObject card = load("card.json");
    final JsonObject sdk = load("sdk.json");

    static JsonObject load(String name) {
        try (InputStream in = Data.class.getResourceAsStream("/standin/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing data file /standin/" + name + " on the class path");
            }
            return JsonParser.parseString(new String(Http.readAll(in), Http.UTF8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
