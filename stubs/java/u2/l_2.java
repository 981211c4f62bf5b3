package u2;

import android.content.Context;

import x2.c_2;

/**
 * Stand-in for the host's HTTP library: where a request starts.
 */
public class l_2 {
    public static l_2 ᐧ(Context context) {
        return new l_2();
    }

    /** A POST request to url. */
    public c_2 ʼ(String url) {
        return new c_2(url);
    }
}
