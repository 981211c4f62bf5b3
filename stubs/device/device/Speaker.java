package device;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's speaker under Robolectric: a WAV file plays for the duration its
 * header gives; any other file is refused at prepare, as a real player refuses it.
 */
@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {
    private Wav wav;

    /** Like a real player, it throws IllegalStateException on a call its state doesn't allow. */
    public Speaker() {
        setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
    }

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        wav = Wav.read(new File(path));
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo(wav == null ? 0 : wav.durationMillis(), 0));
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void prepare() {
        if (wav == null) {
            // MediaPlayer.prepare throws a checked IOException here; this throws
            // UncheckedIOException.
            throw new UncheckedIOException(new IOException("Prepare failed: not a WAV file"));
        }
        super.prepare();
    }
}
