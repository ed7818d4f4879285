/*
 * Keeps one shared sound manager that owns a music player in slot 0, nine effect slots reused in
 * least-recently-queued order, a vibrator and four persisted settings. initialize must run before
 * getInstance returns anything, and destroy undoes it. Play requests only mark a SoundPlayer as
 * wanted. update must then be called every frame, since it advances the music player and the
 * newest effect player through loading and playback. Each setter writes all settings to the store
 * at once.
 */
import javax.microedition.media.Player;

public final class SoundManager {
    public static final int[] menuOptions = new int[]{0, 1, 2, 3};
    /**
     * Shared with SoundPlayer, which passes it to VolumeControl.setLevel, whose scale is 0 to 100.
     */
    public static int volume = 100;
    /**
     * Set when the volume changes and cleared at the end of update, so started looping players see
     * it during just one update pass.
     */
    public static boolean volumeChanged;
    private static SoundManager instance;
    private ResourceLoader playerSource;
    private SettingsStore store;
    private SoundPlayer[] players;
    private Vibrator vibrator;
    private int[] playerIds;
    /**
     * Holds effect slots 1 to 9, ordered from least to most recently queued; update advances only
     * the effect in the last entry.
     */
    private int[] playOrder;
    private boolean musicEnabled;
    private boolean sfxEnabled;
    private boolean vibrationEnabled;
    /**
     * Resource index of the looping music that resumeMusic restarts, or -1 for none.
     */
    private int loopingTrack;

    public static void initialize() {
        SoundManager manager = new SoundManager();
        SoundManager.instance = manager;
        manager.playerSource = ResourceLoader.getInstance();
        manager.store = SettingsStore.getInstance();
        manager.vibrator = new Vibrator();
        manager.vibrator.start();
        manager.players = new SoundPlayer[10];
        manager.playerIds = new int[10];
        // Starts as 1 to 9, so the first nine new effects fill slots 1 to 9 in order; slot 0 is
        // kept for music.
        manager.playOrder = new int[9];
        manager.loopingTrack = -1;
        for (int i = 0; i < manager.playerIds.length; ++i) {
            manager.playerIds[i] = -1;
        }
        for (int j = 0; j < manager.playOrder.length; ++j) {
            manager.playOrder[j] = j + 1;
        }
        manager.musicEnabled = manager.store.readInt("BF", 1) == 1;
        if (manager.store.readInt("SF", 1) == 1) {
            manager.sfxEnabled = true;
        } else {
            manager.sfxEnabled = false;
        }
        if (manager.store.readInt("VF", 1) == 1) {
            manager.vibrationEnabled = true;
        } else {
            manager.vibrationEnabled = false;
        }
        SoundManager.volume = manager.store.readInt("SV", 100);
        // Rewrites all four settings, so any key missing from the store is saved with its default.
        manager.setMusicEnabled(manager.musicEnabled);
        SoundManager.volumeChanged = true;
    }

    private void createPlayer(int resIndex, int playerSlot) {
        // The new SoundPlayer stays idle until setPlayerFlags marks it playing; its Player is
        // realized later by advance.
        SoundPlayer newPlayer = this.players[playerSlot] = new SoundPlayer();
        Player player = this.playerSource.createPlayer(resIndex);
        newPlayer.playing = false;
        newPlayer.looping = false;
        newPlayer.player = player;
    }

    public static SoundManager getInstance() {
        return SoundManager.instance;
    }

    private void releasePlayer(int playerSlot) {
        if (this.players[playerSlot] != null) {
            this.players[playerSlot].close();
            this.players[playerSlot] = null;
        }
    }

    /**
     * Requires initialize to have run; afterwards getInstance returns null until initialize is
     * called again.
     */
    public static void destroy() {
        instance.store = null;
        instance.playerSource = null;
        instance.vibrator.stop();
        instance.vibrator = null;
        for (int i = 0; i < instance.players.length; ++i) {
            if (instance.players[i] != null) {
                instance.players[i].close();
                instance.players[i] = null;
            }
        }
        instance.playerIds = null;
        instance.playOrder = null;
        SoundManager.instance = null;
    }

    /**
     * Does nothing for an empty slot; otherwise the player's advance starts it once it is
     * prefetched.
     */
    private void setPlayerFlags(int playerSlot, boolean looping) {
        if (this.players[playerSlot] != null) {
            this.players[playerSlot].playing = true;
            if (looping) {
                this.players[playerSlot].looping = true;
            } else {
                this.players[playerSlot].looping = false;
            }
        }
    }

    public static int getVolume() {
        return SoundManager.volume;
    }

    private void saveSettings() {
        SettingsStore store = this.store;
        int v = this.musicEnabled ? 1 : 0;
        store.writeInt("BF", v);
        SettingsStore store2 = this.store;
        int v2 = this.sfxEnabled ? 1 : 0;
        store2.writeInt("SF", v2);
        SettingsStore store3 = this.store;
        int v3 = this.vibrationEnabled ? 1 : 0;
        store3.writeInt("VF", v3);
        this.store.writeInt("SV", SoundManager.volume);
        this.store.save();
    }

    /**
     * Always gives 10 pulses; the argument is not read.
     */
    public final void startVibration(int pulses) {
        this.vibrator.vibrateRepeats = 10;
    }

    /**
     * With music on, the request goes to the music slot; effects are queued only while music is
     * off, and nothing plays when both are off.
     */
    public final void play(int resIndex, boolean looping) {
        if (this.musicEnabled) {
            this.playMusic(resIndex, looping);
        } else if (this.sfxEnabled) {
            this.queueSfx(resIndex, looping);
        }
    }

    public final void setMusicEnabled(boolean enabled) {
        this.musicEnabled = enabled;
        this.saveSettings();
    }

    public final void setVolume(int level) {
        SoundManager.volume = level;
        SoundManager.volumeChanged = true;
        this.saveSettings();
    }

    /**
     * loopingTrack keeps a looping track so resumeMusic can restart it; it is stored even while music
     * is off.
     */
    public final void playMusic(int resIndex, boolean looping) {
        if (looping) {
            this.loopingTrack = resIndex;
        } else {
            this.loopingTrack = -1;
        }
        // Any current music player is closed and replaced, even for the same track, so the new one
        // starts from the beginning.
        if (this.musicEnabled) {
            this.releasePlayer(0);
            this.createPlayer(resIndex, 0);
            this.playerIds[0] = resIndex;
            this.setPlayerFlags(0, looping);
        }
    }

    public final void setSfxEnabled(boolean enabled) {
        this.sfxEnabled = enabled;
        this.saveSettings();
    }

    public final void update() {
        // Only the most recently queued effect is advanced each frame; earlier effect players are
        // not advanced again until they are queued again.
        if (this.sfxEnabled && this.players[this.playOrder[this.playOrder.length - 1]] != null) {
            this.players[this.playOrder[this.playOrder.length - 1]].advance();
        }
        if (this.musicEnabled && this.players[0] != null) {
            this.players[0].advance();
        }
        // Vibration is cancelled every frame while disabled, so a request made while it is off is
        // dropped before the vibrator updates.
        if (!this.vibrationEnabled) {
            this.stopVibration();
        }
        this.vibrator.update();
        SoundManager.volumeChanged = false;
    }

    public final void queueSfx(int resIndex, boolean looping) {
        int i;
        // Finds the position in playOrder of the slot already holding this resource; i ends at
        // playOrder.length when none does.
        for (i = 0; i < this.playOrder.length; ++i) {
            if (resIndex == this.playerIds[this.playOrder[i]]) {
                break;
            }
        }
        // not loaded yet: reuse the least recently used slot
        if (i >= this.playOrder.length) {
            i = 0;
        }
        // Position 0 is also recreated when the resource was found there, so the oldest slot
        // always gets a new player.
        if (i == 0) {
            this.releasePlayer(this.playOrder[i]);
            this.createPlayer(resIndex, this.playOrder[i]);
        }
        int slot = this.playOrder[i];
        this.playerIds[slot] = resIndex;
        // Moves the chosen slot to the end as most recently used; for example, with order 1 to 9
        // and a new resource, slot 1 is recreated and the order becomes 2 to 9, then 1.
        for (int j = i + 1; j < this.playOrder.length; ++j) {
            this.playOrder[j - 1] = this.playOrder[j];
        }
        this.playOrder[this.playOrder.length - 1] = slot;
        if (this.sfxEnabled) {
            this.setPlayerFlags(slot, looping);
        }
    }

    public final void setVibrationEnabled(boolean enabled) {
        this.vibrationEnabled = enabled;
        this.saveSettings();
    }

    public final void vibrateContinuously() {
        this.vibrator.vibrateRepeats = -1;
    }

    public final void stopVibration() {
        this.vibrator.vibrateRepeats = 0;
    }

    public final void stopMusic() {
        if (this.players[0] != null) {
            // loopingTrack is left as is, so resumeMusic can still restart the looping track.
            this.playerIds[0] = -1;
            this.players[0].close();
            this.players[0] = null;
        }
    }

    /**
     * Only a looping track is restarted, on a new player from the start of the media.
     */
    public final void resumeMusic() {
        if (this.loopingTrack != -1) {
            this.playMusic(this.loopingTrack, true);
        }
    }

    public final boolean isMusicEnabled() {
        return this.musicEnabled;
    }

    public final boolean isSfxEnabled() {
        return this.sfxEnabled;
    }

    public final boolean isVibrationEnabled() {
        return this.vibrationEnabled;
    }
}
