/*
 * Reads SoundManager's private player array and ResourceLoader's private sound bytes by
 * reflection, to check which slot a sound plays in, its loop flag, and the player type created for
 * WAV data. Each test builds a GameRig only to set up these singletons and releases it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.After;
import org.junit.Test;

/** SoundManager's slots (0 the music, 1..9 the effects) and the players ResourceLoader makes for them. */
public class SoundManagerTest {
    @After
    public void release() {
        GameRig.release();
    }

    private static SoundPlayer[] players() throws Exception {
        // The field is read again on each call, so the test sees the array as it stands after the
        // latest SoundManager call.
        Field f = SoundManager.class.getDeclaredField("players");
        f.setAccessible(true);
        return (SoundPlayer[]) f.get(SoundManager.getInstance());
    }

    @Test
    public void resumeStartsNoTrackUntilOneLoopedAndPlayKeepsTheLoopFlag() throws Exception {
        new GameRig(null);
        SoundManager m = SoundManager.getInstance();
        // Resuming when no track has been played leaves slot 0 empty.
        m.resumeMusic();
        assertNull("no track was playing", players()[0]);
        // Sound 3 goes into slot 0, and each play sets the looping flag from its argument, true
        // and then false.
        m.play(3, true);
        assertTrue(players()[0].looping);
        m.play(3, false);
        assertFalse(players()[0].looping);
        // With music off, sound 12 is placed in slot 1, and it keeps its loop flag too.
        m.setMusicEnabled(false);
        m.play(12, true);
        assertTrue("effect loops", players()[1].looping);
    }

    @Test
    public void aWavEffectGetsTheWavPlayer() throws Exception {
        new GameRig(null);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // Builds 800 bytes of silence as 8 kHz, 8-bit, unsigned, mono PCM and writes them out as a
        // WAV file through javax.sound.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]),
                new AudioFormat(8000, 8, 1, false, false), 800), AudioFileFormat.Type.WAVE, wav);
        ResourceLoader loader = ResourceLoader.getInstance();
        Field f = ResourceLoader.class.getDeclaredField("soundFiles");
        f.setAccessible(true);
        ((byte[][]) f.get(loader))[10] = wav.toByteArray();
        // The WAV bytes replace sound 10's data in place, so createPlayer builds its player from
        // them and reports audio/x-wav.
        assertEquals("audio/x-wav", loader.createPlayer(10).getContentType());
    }
}
