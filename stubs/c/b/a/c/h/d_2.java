// Stand-in for the Play services OnCompleteListener under the shortened name that the app's code calls.
package c.b.a.c.h;

public interface d_2<T> {
    void a(i<T> task);
}
