package options;

/**
 * upload's params, filled from the page's JSON.
 */
public class UploadOptions {
    /**
     * The tests expect an ftp URL answered with "invalid url".
     */
    public String url;
    /** The multipart field name. */
    public String name;
}
