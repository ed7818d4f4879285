public final class GameScreen extends Screen
{

    /**
     * Every array is dropped before any is reallocated, so the old arrays are unreachable if a new
     * allocation needs memory. Array sizes here must match the field declarations, because arrays
     * of the same size are indexed together.
     */
    private void resetState2() {
        anchorX = null;
        anchorY = null;
        bonusType = null;
        bonusTimer = null;
        axisLocked = null;
        flashActive = false;
        effectLevel = 0;
        channelVolumes = null;
        channelPitches = null;
        effectTimer = 0;
        bonusActive = null;
        bonusOffset = null;
        bonusPos = null;
        bulletTimer = null;
        bulletActive = null;
        bulletLane = null;
        bulletX = null;
        explosionActive = null;
        explosionX = null;
        explosionTimer = null;
        explosionLane = null;
        slotUsed = null;
        itemLane = null;
        itemX = null;
        itemType = null;
        notePitches = null;
        dropActive = null;
        dropType = null;
        dropX = null;
        coinUsed = null;
        coinX = null;
        coinType = null;
        coinActive = null;
        coinX2 = null;
        coinKind = null;
        effectActive = null;
        effectX = null;
        effectIndex = null;
        messageVisible = null;
        messages = null;
        messageTimes = null;
        messageIds = null;
        menuIndex = 0;

        anchorX = new int[3];
        anchorY = new int[3];
        bonusType = new int[3];
        bonusTimer = new int[3];
        axisLocked = new boolean[3];
        initialized = false;
        alertX = 0;
        alertY = 0;
        channelVolumes = new int[4];
        channelPitches = new int[4];
        bonusActive = new boolean[3];
        bonusOffset = new int[3];
        bonusPos = new int[3];
        bulletTimer = new byte[12];
        bulletActive = new boolean[12];
        bulletLane = new byte[12];
        bulletX = new short[12];
        explosionActive = new boolean[12];
        explosionX = new short[12];
        explosionTimer = new byte[12];
        explosionLane = new byte[12];
        effectActive = new boolean[6];
        effectX = new int[6];
        effectIndex = new int[6];
        messageVisible = new boolean[10];
        messages = new String[10];
        messageTimes = new int[10];
        messageIds = new int[10];
        slotUsed = new boolean[10];
        itemLane = new byte[10];
        itemX = new int[10];
        itemType = new byte[10];
        notePitches = new byte[10];
        dropActive = new boolean[6];
        dropType = new byte[6];
        dropX = new int[6];
        coinUsed = new boolean[6];
        coinX = new int[6];
        coinType = new byte[6];
        coinActive = new boolean[6];
        coinX2 = new int[6];
        coinKind = new byte[6];
        dirtyFlag = false;
        needsRedraw = false;
        frameCount = 0;
        gameOver = false;
        isCharging = false;
        chargeLevel = 0;
        frameCounter = 0;
        bestScore = 0;
        columnCount = 6;
        bestTime = 6;
        playerY = 114;
        // Depends on columnCount being set just above: 6 * 3 + 32 = 50.
        playerX = columnCount * 3 + 32;
        // maxIndex must already be set, or lastIndex becomes -1.
        lastIndex = maxIndex - 1;
        backgroundX = 0;

        centiseconds = 0;
        coinsCollected = 0;
        hazardCount = 3;

        hasEffects = false;
        isBonusRound = false;
        hurtMode = false;
        difficulty = 0;
        // The chances array is cleared in place rather than reallocated, so it keeps its three
        // slots.
        chances[0] = 0;
        chances[1] = 0;
        chances[2] = 0;
        bonusPoints = 0;
        alertLevel = 0;
        bonusStage = false;
        animFrame2 = 60;

        // Mode 6 plays as a bonus round with its own grid and buffers
        if(bossHealth == 6) {
            isBonusRound = true;
            // The old grid and buffers are released and collected first, so the larger
            // replacements do not have to fit alongside them. gridSize and bufferLength must be
            // set before this point.
            cellOccupied = null;
            bufferB = null;
            animCounter = null;
            System.gc();
            cellOccupied  = new boolean[5][gridSize];
            bufferB  = new byte[bufferLength];
            animCounter  = new byte[bufferLength];
            setLevel(3);
            // Integer division truncates, so 45 becomes 22.
            roundLength /= 2;
        }
        System.gc();
    }

    private void mapKeys() {
        // The ranges are inclusive: 29 resources from 31 to 59 and 21 from 132 to 152. Packs 7 and
        // 0 are released only after all of them have been requested.
        GameCanvas.loadingState = 10 ;
        input.loadResource(4);
        for (int i1 = 31; i1 <= 59; i1++)
        {
            input.loadResource(i1);
        }
        for (int j1 = 132; j1 <= 152; j1++)
        {
            input.loadResource(j1);
        }
        input.releasePack(7);
        input.releasePack(0);
    }

    private void writeSettings() {
        // These key names are the stored layout: "CS", then "S0" to "S7" and "T0" to "T7".
        // Renaming a key leaves values saved earlier under the old name.
        player.putInt("CS", animFrame);

        // Both loops assume that bestScores and bestTimes hold at least 8 entries.
        for (int i = 0; i < 8; i++)
        {
            player.putInt(new StringBuilder("S").append(i).toString(), bestScores[i]);
        }

        for (int j = 0; j < 8; j++)
        {
            player.putInt(new StringBuilder("T").append(j).toString(), bestTimes[j]);
        }
        // Saved once, after every value has been put.
        player.save();
    }

    public final void init() {

         player = SettingsStore.getInstance();

         input = ResourceLoader.getInstance();

         sprites = SpriteManager.getInstance();

         audio = AudioPlayer.getInstance();

        // Packs 0 to 7 inclusive are loaded before any resource is requested.
        for (int i1 = 0; i1 <= 7; i1++)
        {
            input.loadPack(i1);
        }

        input.loadResource(0);
        input.loadResource(32);
        // Wait until loading has finished
        while (input.getLoadState() != 1)
        {
        }

        input.loadPack(10);
    }

    private boolean hasEffects;
    private boolean[] effectActive = new boolean[6];
    private int[] effectX = new int[6];
    private int[] effectIndex = new int[6];
    private boolean needsRedraw;
    private boolean flashActive;
    private byte effectLevel;
    private int[] channelVolumes = new int[4];
    private int[] channelPitches = new int[4];
    private byte effectTimer;
    private int frameCount;
    private boolean[] slotUsed = new boolean[10];
    private byte[] itemLane = new byte[10];
    private int[] itemX = new int[10];
    private byte[] itemType = new byte[10];
    private byte[] notePitches = new byte[10];
    private boolean[] dropActive = new boolean[6];
    private byte[] dropType = new byte[6];
    private int[] dropX = new int[6];
    private boolean[] coinUsed = new boolean[6];
    private int[] coinX = new int[6];
    private byte[] coinType = new byte[6];
    private boolean[] coinActive = new boolean[6];
    private int[] coinX2 = new int[6];
    private byte[] coinKind = new byte[6];
    private boolean started = false;
    /**
     * Bullet and explosion arrays are parallel and share one index, so all eight must stay length
     * 12 here and in resetState2.
     */
    private byte[] bulletTimer = new byte[12];
    private boolean[] bulletActive = new boolean[12];
    private byte[] bulletLane = new byte[12];
    private short[] bulletX = new short[12];
    private boolean[] explosionActive = new boolean[12];
    private short[] explosionX = new short[12];
    private byte[] explosionTimer = new byte[12];
    private byte[] explosionLane = new byte[12];
    /**
     * A small placeholder that resetState2 replaces with 5 x gridSize when bossHealth is 6.
     */
    private boolean[][] cellOccupied = new boolean[2][2];
    private int gridSize;
    private byte[] animCounter = new byte[2];
    private byte[] bufferB = new byte[2];
    private int roundLength;
    private boolean[] bonusActive = new boolean[3];
    private int[] bonusOffset = new int[3];
    private int[] bonusPos = new int[3];
    private int lastIndex;
    private boolean isBonusRound;
    private int animFrame;
    private int backgroundX;
    private int maxIndex;
    private int bestScore;
    private int frameCounter;
    private int bossHealth;
    private int bonusPoints;
    private int[] bestScores = new int[8];
    private int[] bestTimes = new int[8];
    private int alertLevel;
    private int hazardCount;
    private int coinsCollected;
    private int centiseconds;
    private int[] chances = new int[3];
    private int bufferLength;
    private boolean gameOver;
    private boolean isCharging;
    private int chargeLevel;
    private boolean bonusStage;
    private int animFrame2;
    private int playerX;
    private int playerY;
    private int columnCount;
    private int bestTime;
    private AudioPlayer audio;
    private SpriteManager sprites;
    private SettingsStore player;
    private ResourceLoader input;
    /**
     * Entry 6 lists six ids and the others list two. Entries 1 and 5 are identical.
     */
    private final int[][] imageGroups = {{212, 214}, {212, 216}, {212, 218}, {220, 222}, {224, 226}, {212, 216},
            {220, 222, 224, 226, 212, 216}, {228, 222}};
    private boolean dirtyFlag;
    private int[] anchorX = new int[3];
    private int[] anchorY = new int[3];
    private int[] bonusType = new int[3];
    private int[] bonusTimer = new int[3];
    private boolean[] axisLocked = new boolean[3];
    private boolean initialized = false;
    private int alertX;
    private int alertY;
    private boolean[] messageVisible = new boolean[10];
    private String[] messages = new String[10];
    private int[] messageTimes = new int[10];
    private int[] messageIds = new int[10];
    private int menuIndex;
    private boolean hurtMode;
    private byte difficulty;
}
