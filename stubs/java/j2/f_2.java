package j2;

import java.util.concurrent.FutureTask;

/**
 * Stand-in for the host's HTTP library: a running request; after cancel no answer comes.
 */
public class f_2 extends FutureTask<Void> {
    public f_2(Runnable request) {
        super(request, null);
    }
}
