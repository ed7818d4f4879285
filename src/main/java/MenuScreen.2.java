public final class MenuScreen extends GameScreen {

    private boolean started = false;

    private boolean animating;

    private int[] sineTable = new int[180];

    private int fadeState;

    private int slideOffset;

    private int animFrame;

    private boolean finished = false;

    private int pauseTimer;

    private int selectionMode;

    private int cursor;

    private int frameCounter;

    private int stage;

    private int[] bestScores = new int[8];

    private int[] bestTimes = new int[8];

    private boolean isCharging;

    private int auxValue;

    private int countdown = 0;

    private Audio audio;

    private SaveData player;

    private ResourceLoader input;

    private int counterD = 0;

    private final int[][] frameSets = {{212, 214}, {212, 216}, {212, 218}, {220, 222}, {224, 226}, {212, 216},
            {220, 222, 224, 226, 212, 216}, {228, 222}};

    private boolean confirmed = false;

    private boolean exitRequested = false;

    private int counter;

    public final int tick() {
        int ret = 1;
        started = false;

        switch (this.stage) {
            case 0:
                switch (this.counter) {
                    case 0: {
                        this.audio.stopMusic();
                        updateCursor(0, 0);
                        clearAll();
                        Game.frameDelay = 10;
                        this.input.requestData(0);
                        int i = 0;
                        // Requests images 0 to 59; with 85, 86, 92 and 96 to 106 below, 74 images
                        // are queued in all.
                        while (i < 60) {
                            this.input.requestImage(i);
                            i++;
                        }
                        this.input.requestImage(85);
                        this.input.requestImage(86);
                        this.input.requestImage(92);
                        int j = 96;
                        while (j < 107) {
                            this.input.requestImage(j);
                            j++;
                        }
                        this.input.requestSound(7);
                        this.animating = true;
                        this.counter = 1;
                        break;
                    }
                    case 1:
                        // Polled once per tick; stage stays 0 and nothing below runs until
                        // advanceLoading returns 1.
                        if (this.input.advanceLoading() == 1) {
                            byte[] data = this.input.getData(0);
                            // Data block 0 must hold at least 180 bytes; each entry is a signed
                            // byte, so values fall in -128..127.
                            for (int i = 0; i < 180; i++) this.sineTable[i] = data[i];
                            this.fadeState = 240;
                            this.slideOffset = 240;
                            this.animFrame = this.player.readInt("CS", 0);
                            // Missing save keys read as 0, so a fresh save starts with all eight
                            // scores and times at zero.
                            for (int j = 0; j < 8; j++) this.bestScores[j] = this.player.readInt("S" + j, 0);
                            for (int k = 0; k < 8; k++) this.bestTimes[k] = this.player.readInt("T" + k, 0);
                            updateCursor(2, 0);
                            this.stage = 1;
                            this.pauseTimer = 0;
                            Game.frameDelay = 10;
                        }
                        break;
                }
                break;
            case 1:
                updateState();
                break;
            case 2:
                updateState2();
                break;
        }
        // Counts every tick, including those spent loading in stage 0.
        this.frameCounter++;
        // 1 when confirmed, 2 when exiting, 0 to keep running
        if (this.confirmed)      ret = ret;
        else if (this.exitRequested) ret = 2;
        else                     ret = 0;
        return ret;
    }

    public final void pause() {
        if (this.started && !this.isCharging) {
            this.selectionMode = 1;
            this.cursor = 0;
            updateCursor(2, 3);
        }
        // Music is stopped and the timer paused even when the selection reset above is skipped.
        this.audio.stopMusic();
        this.audio.pauseTimer();
    }

    public final void resume() {
        // Music resumes only once finished is set; otherwise it stays stopped after pause.
        if (this.finished) {
            this.audio.resumeMusic();
        }
    }
}
