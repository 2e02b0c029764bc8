import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * Loops the background track for as long as the game runs.
 */
public class Music {
    public static void playBackgroundMusic() {
        try {
            Clip clip = AudioSystem.getClip();
            clip.open(AudioSystem.getAudioInputStream(Music.class.getResource("music/background.wav")));
            clip.loop(Clip.LOOP_CONTINUOUSLY);
        } catch (Exception e) {
            // Without a sound device the game still starts, only silent.
            System.err.println("No background music: " + e);
        }
    }
}
