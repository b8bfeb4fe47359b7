// Stand-in for Gson's TypeToken under the shortened name that the app's code calls: an anonymous subclass
// captures the type argument, which Gson then reads.
package c.b.c.z;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a_2<T> {
    public Type e() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
