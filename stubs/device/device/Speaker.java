package device;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the device's speaker under Robolectric: a WAV file plays for the duration its
 * header gives; any other file is refused, as a real player refuses it.
 */
@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        Wav wav = Wav.read(new File(path));
        if (wav == null) {
            throw new IOException("not a WAV file: " + path);
        }
        addMediaInfo(DataSource.toDataSource(path), new MediaInfo(wav.durationMillis(), 0));
        super.setDataSource(path);
    }
}
