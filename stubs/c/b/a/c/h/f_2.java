// Stand-in for the Play services OnSuccessListener under the shortened name that the app's code calls.
package c.b.a.c.h;

public interface f_2<T> {
    void b(T result);
}
