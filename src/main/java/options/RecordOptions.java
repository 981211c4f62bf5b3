package options;

/**
 * startRecord's params, filled from the page's JSON.
 */
public class RecordOptions {
    /** Seconds; RecordEngine's own fallback limit when the page gives none. */
    public int maxDuration = 60;
    /**
     * True records with no popup shown, as the tests check.
     */
    public boolean hiddenUI;
    /** "voice" records VOICE_COMMUNICATION, anything else the microphone. */
    public String source;
}
