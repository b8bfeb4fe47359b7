// Stand-in for Gson under the shortened name that the app's code calls: hands on to Gson (Maven Central).
package c.b.c;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.lang.reflect.Type;

public class e_2 {
    private final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(j.class, (JsonDeserializer<j>) (json, type, context) -> j.of(json))
            .create();

    public <T> T j(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public <T> T i(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public String r(Object src) {
        return gson.toJson(src);
    }
}
