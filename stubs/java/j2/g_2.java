package j2;

/**
 * Stand-in for the host's HTTP library: a request's answer on the main looper, exception null on
 * success.
 */
public interface g_2<T> {
    void ʻ(Exception exception, T result);
}
