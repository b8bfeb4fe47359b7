// Stand-in for Gson's JsonElement under the shortened name that the app's code calls: hands on to Gson.
package c.b.c;

import com.google.gson.JsonElement;

public class j {
    final JsonElement element;

    j(JsonElement element) {
        this.element = element;
    }

    static j of(JsonElement element) {
        return element.isJsonObject() ? new m(element) : new j(element);
    }

    public String k() {
        return element.getAsString();
    }

    public int d() {
        return element.getAsInt();
    }
}
