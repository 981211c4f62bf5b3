package u2;

/**
 * Stand-in for the host's HTTP library: upload progress, in bytes, on the main looper.
 */
public interface y_2 {
    void ʻ(long uploaded, long total);
}
