// Stand-in for Gson's JsonObject under the shortened name that the app's code calls: hands on to Gson.
package c.b.c;

import com.google.gson.JsonElement;

public class m extends j {
    m(JsonElement element) {
        super(element);
    }

    public j v(String name) {
        JsonElement member = element.getAsJsonObject().get(name);
        return member == null ? null : of(member);
    }
}
