// Stand-in for Play's in-app review info (the store's review service is not rebuilt here): one per request.
package c.b.a.d.a.b;

public class b_2 {
    private static int count;
    private final int id;

    b_2() {
        synchronized (b_2.class) {
            id = ++count;
        }
    }

    @Override
    public String toString() {
        return "ReviewInfo#" + id;
    }
}
