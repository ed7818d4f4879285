/*
 * Wraps one media Player, and each advance call moves it at most one step through realize,
 * prefetch and start. advance needs a non-null player, so it must not be called after close.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public Player player;
    public boolean playing;
    public boolean looping;
    /**
     * Tracks progress: 0 new, 1 realized, 2 prefetched, 3 started. A failed step leaves it
     * unchanged, so the next advance retries.
     */
    private int stage = 0;
    private VolumeControl volumeControl;

    public final void close() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    public final void advance() {
        switch (this.player.getState()) {
            case Player.UNREALIZED: {
                try {
                    this.player.realize();
                    this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
                    this.stage = 1;
                }
                catch (Exception e) {
                    break;
                }
                break;
            }
            case Player.REALIZED: {
                if (this.stage != 1) break;
                try {
                    this.player.prefetch();
                    this.stage = 2;
                }
                catch (Exception e) {
                    break;
                }
                break;
            }
            case Player.PREFETCHED: {
                if (!this.playing) break;
                // A prefetched player with stage 3 has stopped after starting, for example at the
                // end of its media; stage drops to 2 so the next call starts it again if it is
                // still wanted.
                if (this.stage == 3) {
                    this.stage = 2;
                    break;
                }
                if (this.stage != 2) break;
                this.volumeControl.setLevel(SoundManager.volume);
                try {
                    this.player.start();
                    this.stage = 3;
                }
                catch (Exception e) {
                    break;
                }
                break;
            }
            case Player.STARTED: {
                if (this.looping) {
                    // Times are in microseconds, so a looping track is rewound to 0 when under one
                    // second remains.
                    if (this.player.getDuration() - this.player.getMediaTime() < 1000000L) {
                        try {
                            this.player.setMediaTime(0L);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (!SoundManager.volumeChanged) break;
                    this.volumeControl.setLevel(SoundManager.volume);
                    break;
                }
                // A non-looping sound is marked done as soon as it starts, so it is not restarted
                // after it ends.
                this.playing = false;
            }
        }
    }
}
