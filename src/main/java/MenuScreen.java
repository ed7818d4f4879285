import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu and in-game overlay screen. Painting only reads fields that other code advances (state,
 * page numbers, cursor, tick, animState, animOffset and the phase counters), so each frame depends
 * only on those values.
 */
public final class MenuScreen extends ScreenBase
{
    private boolean initialized = false;
    /**
     * Per-slot offsets for the eight level slots in menu page 2. They are indexed by slot, not by
     * level.
     */
    private int[] menuOffsetX = new int[8];
    private int[] menuOffsetY = new int[8];
    private int animState;
    private int animOffset;
    private int bannerPhase;
    private int bannerX;
    private int unlockedLevel;
    private Image bannerImage;
    private boolean finished = false;
    private int menuPage;
    private int gamePage;
    private int subPage;
    private int cursor;
    private int tick;
    private int state;
    private int markerX;
    private int markerY;
    private int rivalX;
    private int rivalY;
    private int carX;
    private int resultPhase = 0;
    private int resultTitleX = 0;
    private int resultRowX = 0;
    private int resultTrackX = 0;
    private int trackIndex;
    private int basePoints;
    /**
     * One entry per level, eight levels. Index i belongs to the level that menu page 3 shows as
     * entry i + 1.
     */
    private int[] bestScores = new int[8];
    private int[] bestTimes = new int[8];
    private int bonusCount;
    private int minutes;
    private int seconds;
    private int hundredths;
    private int carFrame;
    private int carY;
    private int bannerOffset = 0;
    private int resultRankX = 0;
    private SpriteSheet sprite;
    private int counter = 0;
    private final int[][] textIds = {{212, 214}, {212, 216}, {212, 218}, {220, 222}, {224, 226}, {212, 216},
            {220, 222, 224, 226, 212, 216}, {228, 222}};
    private int index;

    //this paints the menu of the game
    public final void paintScreen(Graphics g)
    {

        // Top-level mode: 0 shows the progress bar, 1 paints a menu page chosen by menuPage, and 2
        // paints a game page chosen by gamePage.
        switch (state)
        {
        case 0: // '\0'
            drawProgressBar(g);
            break;

        case 1: // '\001'
            g.setColor(255, 255, 255);
            switch (menuPage)
            {
            default:
                break;

            case 0: // '\0'
                drawBackground(g, 0);
                if (animOffset == 0)
                {
                    drawHud(g);
                    sprite.drawImage(g, 3, 235, 238, 40);
                    // Blink test that is false only when bits 1 and 2 of tick are both clear. For
                    // tick 0 to 7 it hides at 0 and 1 and shows at 2 to 7, so the item is visible
                    // six frames in eight.
                    if ((tick & 6) != 0)
                    {
                        sprite.drawImage(g, 2, 120, 180, 17);
                    }
                }
                else
                {

                    sprite.drawImage(g, 1, animState + 3, animState + 56, 20);
                    sprite.drawImage(g, 26, 120 - animState, 10, 17);
                    sprite.drawImage(g, 28, 120 - animOffset, 10, 17);
                }
                break;

            case 1: // '\001'
                drawBackground(g, 0);
                drawHud(g);

                sprite.drawImage(g, 4, 0, 200, 6);
                // While idle, only the current entry and its blinking arrows are drawn. Once
                // either counter is non-zero, the current and neighbouring entries slide instead.
                if (animState == 0 && animOffset == 0)
                {

                    if ((tick & 6) != 0)
                    {
                        sprite.drawImage(g, 33, 10, 200, 6);
                        sprite.drawImage(g, 34, 230, 200, 10);
                    }
                    // Valid cursor values are 0 to 6, and cursor + 5 picks the entry image. Index
                    // 2 is never reached as a neighbour below.
                    sprite.drawImage(g, cursor + 5, 120, 200, 3);


                    break;
                }
                // Example: cursor 3 sliding with animState > 0 gives j = 2, which skips to 1.
                // Cursor 0 gives -1, which wraps to 6.
                int i = cursor;
                int j;
                // the neighbouring entry skips index 2 and wraps around between 0 and 6
                if (animState > 0)
                {
                    j = i - 1;
                    if (j == 2)
                    {
                        j--;
                    }
                    if (j < 0)
                    {
                        j = 6;
                    }
                }
                else
                {
                    j = i + 1;
                    if (j == 2)
                    {
                        j++;
                    }
                    if (j > 6)
                    {
                        j = 0;
                    }
                }

                // The sign of animState sets the direction. When positive, the neighbour trails
                // one 240-pixel width to the left; otherwise it trails to the right. Both move
                // together by animOffset.
                if (animState > 0)
                {
                    sprite.drawImage(g, i + 5, 120 + animOffset, 200, 3);
                    sprite.drawImage(g, j + 5, 120 + animOffset - 240, 200, 3);
                    break;
                }
                sprite.drawImage(g, i + 5, 120 + animOffset, 200, 3);
                sprite.drawImage(g, j + 5, 120 + animOffset + 240, 200, 3);
                break;

            case 2: // '\002'
                drawBackground(g, 0x20);
                // A locked level, or any running slide, shows a plain 9 by 3 tile grid (9 × 28 =
                // 252 pixels wide) instead of the scrolling road strip.
                if ((cursor > unlockedLevel) || (animState != 0))
                {
                    for (int i1 = 0; i1 < 9; i1++)
                    {
                        for (int l1 = 0; l1 < 3; l1++)
                        {
                            sprite.drawImage(g, 31, i1 * 28, 177 + l1 * 20, 20);
                        }
                    }
                }
                else
                {
                    drawRoadSegment(g, cursor, -tick, 177);
                }
                // Slots are drawn from 7 down to 0, so lower slots are painted last and overlap
                // higher ones.
                for (int j1 = 7; j1 >= 0; j1--)
                {
                    int k1;
                    int i2;
                    if (animState == 0)
                    {
                        // The + 8 keeps the operand non-negative, because Java's % returns a
                        // negative result for a negative left side. Example: cursor 0 at slot 0
                        // gives (−1 + 0 + 8) % 8 = 7.
                        k1 = ((cursor - 1) + j1 + 8) % 8;
                        if (j1 == 1)
                        {
                            // Only slot 1 gets the three-frame indicator, cycling with tick % 3.
                            sprite.drawImage(g, 57 + tick % 3, 35 - menuOffsetX[j1] + 20, (120 - menuOffsetY[j1]) - 15, 6);
                        }
                        i2 = j1;
                    }
                    else
                    {
                        // During a slide each slot takes the offsets of the slot before it, with 0
                        // and 7 swapped at the ends. Example: j1 = 1 gives i3 = 0, so i2 = 7, and
                        // j1 = 0 gives i3 = 7, so i2 = 0.
                        int i3 = (j1 - 1 + 8) % 8;
                        if (i3 == 0)
                        {
                            i2 = 7;
                        }
                        else if (i3 == 7)
                        {
                            i2 = 0;
                        }
                        else
                        {
                            i2 = i3;
                        }
                        // The level shown in a slot shifts by one depending on direction, so the
                        // incoming level appears at the edge the strip moves from.
                        if (animState > 0)
                        {
                            k1 = ((cursor - 1) + i2 + 8) % 8;
                        }
                        else
                        {
                            k1 = (cursor + i2 + 8) % 8;
                        }
                    }
                    // Levels above unlockedLevel get image 56 in place of their own 48 + level
                    // image.
                    if (k1 > unlockedLevel)
                    {
                        sprite.drawImage(g, 56, (50 - menuOffsetX[i2]) + 20 + 12, (120 - menuOffsetY[i2]) - 15, 6);
                    }
                    else
                    {
                        sprite.drawImage(g, 48 + k1, (50 - menuOffsetX[i2]) + 20 + 12, (120 - menuOffsetY[i2]) - 15, 6);
                    }
                    sprite.drawImage(g, 37 + k1, (50 - menuOffsetX[i2]) + 20 - 4, (120 - menuOffsetY[i2]) - 15, 6);

                }

                sprite.drawImage(g, 4, 0, 10, 6);
                sprite.drawImage(g, 47, 18, 10, 6);

                drawFrame(g, 0, 176, 240, 64);


                break;

            case 3: // '\003'
                drawBackground(g, 0x20);
                sprite.drawImage(g, 4, 0, 10, 6);
                sprite.drawImage(g, 6, 18, 10, 6);
                g.setColor(80, 0, 71);
                SpriteSheet.fillRectangle(g, 0, 70, 240, 110);
                g.setColor(100, 1, 89);
                SpriteSheet.fillRectangle(g, 0, 80, 240, 90);
                if ((tick & 6) != 0 && animState == 0)
                {
                    sprite.drawImage(g, 33, 10, 120, 20);
                    sprite.drawImage(g, 34, 230, 120, 24);
                }
                for (int j2 = 0; j2 < 2; j2++)
                {
                    // The loop draws two pages. j2 = 0 is offset by animState × 240 and shows
                    // cursor. j2 = 1 has no extra offset and shows cursor − animState.
                    int k1 = animState * 240 * (1 - j2);
                    int i2 = cursor - animState * j2;
                    // Entries run 0 to 8 and wrap at both ends. Example: cursor 0 with animState 1
                    // gives −1 for the second page, which becomes 8.
                    if (i2 < 0)
                    {
                        i2 = 8;
                    }
                    else if (i2 > 8)
                    {
                        i2 = 0;
                    }
                    // Entry 0 is the totals page. Entries 1 to 8 read bestTimes and bestScores at
                    // i2 − 1.
                    if (i2 != 0)
                    {
                        sprite.drawImage(g, 35, k1 + 110 + animOffset, 85, 17);
                        sprite.drawImage(g, i2 + 36, k1 + 160 + animOffset, 85, 17);
                        int l1 = 56;
                        // Entry i2 covers level i2 − 1, so the lock test compares that index with
                        // unlockedLevel.
                        if (i2 - 1 <= unlockedLevel)
                        {
                            l1 = i2 + 48 - 1;

                        }
                        sprite.drawImage(g, l1, k1 + 120 + animOffset, 100, 17);
                        drawTime(g, k1 + 75 + animOffset, 125, bestTimes[i2 - 1]);
                        drawNumber(g, bestScores[i2 - 1], k1 + 66 + animOffset, 141, 12);
                    }
                    else
                    {
                        sprite.drawImage(g, 86, k1 + 120 + animOffset, 83, 17);
                        int i3 = 0;
                        // Totals are summed only once the last level has a score above zero.
                        // Before that, both totals show 0.
                        if (bestScores[7] > 0)
                        {
                            for (int k2 = 0; k2 < 8; k2++)
                                i3 += bestTimes[k2];

                        }
                        drawTime(g, animOffset + 75 + k1, 99, i3);
                        sprite.drawImage(g, 85, k1 + 120 + animOffset, 125, 17);
                        int i4 = 0;
                        if (bestScores[7] > 0)
                        {
                            for (int k2 = 0; k2 < 8; k2++)
                                i4 += bestScores[k2];

                        }
                        drawNumber(g, i4, k1 + 66 + animOffset, 141, 12);
                    }
                }

                break;

            case 5: // '\005'
                drawBackground(g, 0);
                drawHud(g);

                drawMenu(g);
                break;

            case 6: // '\006'
                drawBackground(g, 0x20);
                sprite.drawImage(g, 4, 0, 10, 6);
                sprite.drawImage(g, 9, 18, 10, 6);
                g.setColor(24, 0, 72);
                SpriteSheet.fillRectangle(g, 7, 42, 226, 192);
                drawFrame(g, 7, 42, 226, 192);
                g.setColor(164, 185, 215);
                sprite.drawLines(g, 120, 50, 17);
                break;

            case 7: // '\007'
                drawBackground(g, 0x20);
                sprite.drawImage(g, 4, 0, 10, 6);
                sprite.drawImage(g, 10, 18, 10, 6);
                g.setColor(24, 0, 72);
                SpriteSheet.fillRectangle(g, 7, 42, 226, 192);
                drawFrame(g, 7, 42, 226, 192);
                g.setColor(164, 185, 215);
                sprite.drawLines(g, 120, 50, 17);
                break;

            case 8: // '\b'
                drawBackground(g, 0);
                drawHud(g);
                g.setColor(0, 59, 131);
                SpriteSheet.fillRectangle(g, 0, 100, 240, 60);
                g.setColor(0, 69, 149);
                SpriteSheet.fillRectangle(g, 0, 110, 240, 40);
                sprite.drawImage(g, 11, 120, 120, 3);
                if ((tick & 6) != 0 && animState == 0)
                {
                    sprite.drawImage(g, 33, 11, 140, 6);
                    sprite.drawImage(g, 34, 188, 140, 6);
                }
                if (animState > 0)
                {
                    // Two options: cursor 0 shows image 25 in front and 24 as the incoming one,
                    // and any other cursor value shows the reverse.
                    sprite.drawImage(g, cursor == 0 ? 25 : 24, 120 + animOffset, 140, 3);
                    sprite.drawImage(g, cursor == 0 ? 24 : 25, 120 + animOffset - 240, 140, 3);
                    break;
                }
                sprite.drawImage(g, cursor == 0 ? 25 : 24, 120 + animOffset, 140, 3);
                sprite.drawImage(g, cursor == 0 ? 24 : 25, 120 + animOffset + 240, 140, 3);
                break;

            case 9: // '\t'
                drawProgressBar(g);
                break;
            }
            break;

        case 2: // '\002'
            switch (gamePage)
            {
            default:
                break;

            case 1: // '\001'
                paintScreen2(g);
                switch (subPage)
                {
                default:
                    break;

                case 1: // '\001'
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, 0, 100, 240, 60);
                    g.setColor(0, 69, 149);
                    SpriteSheet.fillRectangle(g, 0, 110, 240, 40);
                    sprite.drawImage(g, 123, 120, 120, 3);
                    if ((tick & 6) != 0 && animState == 0)
                    {
                        sprite.drawImage(g, 33, 5, 140, 6);
                        sprite.drawImage(g, 34, 235, 140, 10);
                    }
                    int j1 = 0;
                    int l2 = 0;
                    int l = 0;
                    // Each cursor value 0 to 3 sets the current image (j1), the previous one (l2)
                    // and the next one (l), forming the cycle 16, 8, 18, 17. Any other cursor
                    // value leaves all three at 0.
                    switch (cursor)
                    {
                    default:
                        break;

                    case 0: // '\0'
                        j1 = 16;
                        l2 = 17;
                        l = 8;
                        break;

                    case 1: // '\001'
                        j1 = 8;
                        l2 = 16;
                        l = 18;
                        break;

                    case 2: // '\002'
                        j1 = 18;
                        l2 = 8;
                        l = 17;
                        break;

                    case 3: // '\003'
                        j1 = 17;
                        l2 = 18;
                        l = 16;
                        break;
                    }
                    if (animState > 0)
                    {
                        sprite.drawImage(g, j1, 120 + animOffset, 140, 3);
                        sprite.drawImage(g, l2, 120 + animOffset - 240, 140, 3);
                        break;
                    }
                    sprite.drawImage(g, j1, 120 + animOffset, 140, 3);
                    sprite.drawImage(g, l, 120 + animOffset + 240, 140, 3);
                    break;

                case 2: // '\002'
                    drawMenu(g);
                    break;
                }
                break;

            case 2: // '\002'
                paintScreen2(g);
                // Banner sequence by phase. 0 slides a 4-pixel line in from the left and −1 slides
                // it out. 1 opens the band, 2 slides the title in, 3 slides it out, and 4 closes
                // the band.
                if (bannerPhase == 0)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, bannerOffset - 240, 128, 240, 4);
                    break;
                }
                if (bannerPhase == -1)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, bannerOffset, 128, 240, 4);
                    break;
                }
                if (bannerPhase == 1)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, 0, 128, 240, 4);
                    // The band stays centred on y = 132 and grows 16 pixels per step of
                    // bannerOffset. At offset 4 it spans 100 to 164, the same rectangle phases 2
                    // and 3 draw.
                    SpriteSheet.fillRectangle(g, 0, (122 - (bannerOffset << 3)) + 10, 240, bannerOffset << 4);
                    g.setColor(0, 69, 149);
                    SpriteSheet.fillRectangle(g, 0, (122 - bannerOffset * 5) + 10, 240, bannerOffset * 10);
                    break;
                }
                if (bannerPhase == 2)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, 0, 100, 240, 64);
                    g.setColor(0, 69, 149);
                    SpriteSheet.fillRectangle(g, 0, 112, 240, 40);
                    sprite.drawImage(g, 35, bannerX - 130, 115, 17);
                    sprite.drawImage(g, trackIndex + 37, bannerX - 80, 115, 17);
                    sprite.drawImage(g, trackIndex + 48, bannerOffset - 120, 130, 17);
                    break;
                }
                if (bannerPhase == 3)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, 0, 100, 240, 64);
                    g.setColor(0, 69, 149);
                    SpriteSheet.fillRectangle(g, 0, 112, 240, 40);
                    sprite.drawImage(g, 35, bannerX + 110, 115, 17);
                    sprite.drawImage(g, trackIndex + 37, bannerX + 160, 115, 17);
                    sprite.drawImage(g, trackIndex + 48, bannerOffset + 120, 130, 17);
                    break;
                }
                if (bannerPhase == 4)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, 0, 128, 240, 4);
                    // Mirror of phase 1. At offset 0 the band is 100 to 164 with an inner band of
                    // 112 to 152, and at offset 4 both heights reach 0.
                    SpriteSheet.fillRectangle(g, 0, (90 + (bannerOffset << 3)) + 10, 240, 64 - (bannerOffset << 4));
                    g.setColor(0, 69, 149);
                    SpriteSheet.fillRectangle(g, 0, (102 + bannerOffset * 5) + 10, 240, 40 - bannerOffset * 10);
                }

                break;

            case 3: // '\003'
                paintScreen2(g);
                // Result sequence by resultPhase. Phases 0 to 6 animate the score panel in blue,
                // and phases 7 to 13 use a second, orange panel.
                if (resultPhase == 0)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, resultTitleX - 240, 141, 240, 4);
                    break;
                }
                if (resultPhase == 1)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, 0, 141, 240, 4);
                    // Both bands stay centred on the line at y 141 to 145. The outer band grows 14
                    // pixels per step and the inner one 10.
                    SpriteSheet.fillRectangle(g, 0, 141 - resultRowX * 7, 240, resultRowX * 14 + 4);
                    g.setColor(0, 69, 149);
                    SpriteSheet.fillRectangle(g, 0, 141 - resultRowX * 5, 240, resultRowX * 10 + 4);
                    break;
                }
                if (resultPhase == 2)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, 0, 109, 240, 67);
                    g.setColor(0, 69, 149);
                    SpriteSheet.fillRectangle(g, 0, 119, 240, 47);
                    sprite.drawImage(g, 122, resultTitleX - 114, 32, 20);
                    sprite.drawImage(g, 35, resultRowX - 234, 123, 20);
                    sprite.drawImage(g, trackIndex + 37, resultRowX - 180, 123, 20);
                    sprite.drawImage(g, trackIndex + 48, resultTrackX - 234, 137, 20);
                    sprite.drawImage(g, 126, resultRankX - 234, 151, 20);
                    break;
                }
                if (resultPhase == 3)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, 0, 109, 240, 67);
                    g.setColor(0, 69, 149);
                    SpriteSheet.fillRectangle(g, 0, 119, 240, 47);
                    sprite.drawImage(g, 122, 126, 32, 20);
                    sprite.drawImage(g, 35, 6, 123, 20);
                    sprite.drawImage(g, trackIndex + 37, 60, 123, 20);
                    sprite.drawImage(g, trackIndex + 48, 6, 137, 20);
                    sprite.drawImage(g, 126, 6, 151, 20);
                    break;
                }
                if (resultPhase == 4)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, 0, 109, 240, 67);
                    g.setColor(0, 69, 149);
                    SpriteSheet.fillRectangle(g, 0, 119, 240, 47);
                    sprite.drawImage(g, 122, resultTitleX + 126, 32, 20);
                    sprite.drawImage(g, 35, resultRowX + 6, 123, 20);
                    sprite.drawImage(g, trackIndex + 37, resultRowX + 60, 123, 20);
                    sprite.drawImage(g, trackIndex + 48, resultRowX + 6, 137, 20);
                    sprite.drawImage(g, 126, resultRowX + 6, 151, 20);
                    break;
                }
                if (resultPhase == 5)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, 0, 109 - resultTitleX, 240, 67);
                    g.setColor(0, 69, 149);
                    SpriteSheet.fillRectangle(g, 0, 119 - resultTitleX, 240, 47);
                    break;
                }
                if (resultPhase == 6)
                {
                    g.setColor(0, 59, 131);
                    SpriteSheet.fillRectangle(g, 0, 62, 240, 97);
                    g.setColor(0, 69, 149);
                    SpriteSheet.fillRectangle(g, 0, 72, 240, 74);
                    sprite.drawImage(g, 87, 4, 79, 20);

                    drawNumber(g, basePoints, 140, 79, 12);
                    sprite.drawImage(g, 94, 4, 94, 20);
                    // Two-digit display. Digit images start at 36, so digit d is image 36 + d.
                    // Values of 100 or more show only their last two digits.
                    sprite.drawImage(g, bonusCount / 10 % 10 + 36, 54, 95, 20);
                    sprite.drawImage(g, bonusCount % 10 + 36, 65, 95, 20);
                    // Each bonus is worth 50 points. Example: 3 bonuses give 150.
                    int k1 = bonusCount * 50;

                    drawNumber(g, k1, 140, 95, 12);
                    sprite.drawImage(g, 88, 4, 111, 20);
                    sprite.drawImage(g, minutes / 10 % 10 + 36, 54, 111, 20);
                    sprite.drawImage(g, minutes % 10 + 36, 66, 111, 20);
                    sprite.drawImage(g, 46, 79, 112, 20);
                    sprite.drawImage(g, seconds / 10 % 10 + 36, 82, 111, 20);
                    sprite.drawImage(g, seconds % 10 + 36, 94, 111, 20);
                    sprite.drawImage(g, 46, 107, 112, 20);
                    sprite.drawImage(g, hundredths / 10 % 10 + 36, 110, 111, 20);
                    sprite.drawImage(g, hundredths % 10 + 36, 122, 111, 20);
                    // Time points: (minutes × 600 + seconds × 10 + hundredths / 10) × 10. Example:
                    // 1:23.45 gives (600 + 230 + 4) × 10 = 8340. The integer division drops the
                    // last hundredths digit.
                    int l3 = (minutes * 60 * 10 + seconds * 10 + hundredths / 10) * 10;

                    drawNumber(g, l3, 140, 111, 12);
                    sprite.drawImage(g, 86, 4, 127, 20);
                    // The total drawn here is recomputed from the three parts each frame and is
                    // not stored.
                    drawNumber(g, basePoints + k1 + l3, 140, 127, 12);
                    break;
                }
                if (resultPhase == 7)
                {
                    g.setColor(243, 186, 0);
                    SpriteSheet.fillRectangle(g, resultTitleX - 240, 121, 240, 4);
                    break;
                }
                if (resultPhase == 8)
                {
                    g.setColor(243, 186, 0);
                    SpriteSheet.fillRectangle(g, 0, 121, 240, 4);
                    SpriteSheet.fillRectangle(g, 0, 121 - resultRowX * 5, 240, resultRowX * 10 + 4);
                    g.setColor(224, 118, 0);
                    // The inner band grows at half the outer band's rate, 5 pixels per step
                    // against 10.
                    SpriteSheet.fillRectangle(g, 0, 121 - (resultRowX * 5) / 2, 240, resultRowX * 5 + 4);
                    break;
                }
                if (resultPhase == 9)
                {
                    g.setColor(243, 186, 0);
                    SpriteSheet.fillRectangle(g, 0, 98, 240, 43);
                    g.setColor(224, 118, 0);
                    SpriteSheet.fillRectangle(g, 0, 108, 240, 23);
                    sprite.drawImage(g, 125, resultTitleX - 180, 114, 20);
                    break;
                }
                if (resultPhase == 10)
                {
                    g.setColor(243, 186, 0);
                    SpriteSheet.fillRectangle(g, 0, 98, 240, 43);
                    g.setColor(224, 118, 0);
                    SpriteSheet.fillRectangle(g, 0, 108, 240, 23);
                    sprite.drawImage(g, 125, 60, 114, 20);
                    break;
                }
                if (resultPhase == 11)
                {
                    g.setColor(243, 186, 0);
                    SpriteSheet.fillRectangle(g, 0, 98, 240, 43);
                    g.setColor(224, 118, 0);
                    SpriteSheet.fillRectangle(g, 0, 108, 240, 23);
                    sprite.drawImage(g, 125, resultTitleX + 60, 114, 20);
                    break;
                }
                if (resultPhase == 12)
                {
                    g.setColor(243, 186, 0);
                    SpriteSheet.fillRectangle(g, 0, 121, 240, 4);
                    // Phase 8 reversed: the bands shrink as resultRowX runs from 0 up to 4.
                    SpriteSheet.fillRectangle(g, 0, 121 - (4 - resultRowX) * 5, 240, (4 - resultRowX) * 10 + 4);
                    g.setColor(224, 118, 0);
                    g.fillRect(0, 121 - ((4 - resultRowX) * 5) / 2, 240, (4 - resultRowX) * 5 + 4);
                    break;
                }
                if (resultPhase == 13)
                {
                    g.setColor(243, 186, 0);
                    SpriteSheet.fillRectangle(g, resultTitleX, 121, 240, 4);
                }
                break;

            case 10: // '\n'
                // Twenty 12-pixel strips cover 240 pixels of height.
                for (int i2 = 0; i2 < 20; i2++)
                {
                    sprite.drawImage(g, 32, 0, i2 * 12, 20);
                }

                sprite.drawImage(g, 132, 0, 20, 20);
                sprite.drawImage(g, 133, 0, 80, 36);
                sprite.drawImage(g, 134, -45, 80, 20);
                sprite.drawImage(g, 134, 35, 80, 20);
                sprite.drawImage(g, 134, 115, 80, 20);
                sprite.drawImage(g, 134, 195, 80, 20);
                SpriteSheet.drawBanner(g, bannerImage, 0, 90);
                SpriteSheet.drawBanner(g, bannerImage, 128, 90);
                sprite.drawImage(g, 134, 0, 190, 20);
                sprite.drawImage(g, 134, 80, 190, 20);
                sprite.drawImage(g, 134, 160, 190, 20);
                // The car and the image drawn just above it share carX − 40, so the pair moves as
                // one.
                sprite.drawImage(g, 109, carX - 40, carY + 20 - 6 + 10, 17);
                sprite.drawImage(g, carFrame, carX - 40, carY + 10, 3);
                // The rival appears only in animState 1 and 2, and the marker only once animState
                // passes 1.
                if (animState == 1 || animState == 2)
                {
                    sprite.drawImage(g, 109, rivalX + 100, 136, 17);
                    sprite.drawImage(g, tick % 3 + 129, rivalX + 100, rivalY + 114 + 15, 3);
                }
                drawPowerUps(g, 120, 114);

                if (animState > 1)
                {
                    sprite.drawImage(g, 109, markerX, 136, 17);
                    sprite.drawImage(g, 190, markerX, markerY, 17);
                }
                break;

            case 20: // '\024'
                if (animState == 0)
                {
                    g.setColor(0, 0, 0);
                    // Closing shutter: two black bars grow 10 pixels per animOffset from the top
                    // and bottom. At animOffset 12 each bar is 120 pixels and they meet.
                    SpriteSheet.fillRectangle(g, 0, 0, 240, animOffset * 10);
                    SpriteSheet.fillRectangle(g, 0, 240 - animOffset * 10, 240, animOffset * 10);
                    break;
                }
                for (int i3 = 0; i3 < 20; i3++)
                {
                    sprite.drawImage(g, 32, 0, i3 * 12, 20);
                }

                sprite.drawImage(g, 150, 0, 20, 20);
                sprite.drawImage(g, 151, 0, 80, 36);
                sprite.drawImage(g, 152, -45, 80, 20);
                sprite.drawImage(g, 152, 35, 80, 20);
                sprite.drawImage(g, 152, 115, 80, 20);
                sprite.drawImage(g, 152, 195, 80, 20);
                SpriteSheet.drawBanner(g, bannerImage, 0, 90);
                SpriteSheet.drawBanner(g, bannerImage, 128, 90);
                sprite.drawImage(g, 152, 0, 190, 20);
                sprite.drawImage(g, 152, 80, 190, 20);
                sprite.drawImage(g, 152, 160, 190, 20);
                if (animState == 1)
                {
                    g.setColor(0, 0, 0);
                    // Opening shutter: each bar starts at 120 pixels and shrinks 10 per
                    // animOffset, uncovering the scene from the middle.
                    SpriteSheet.fillRectangle(g, 0, 0, 240, 120 - animOffset * 10);
                    SpriteSheet.fillRectangle(g, 0, animOffset * 10 + 120, 240, 120 - animOffset * 10);
                    break;
                }
                // States 2 and 3 draw the marker and power-ups at the marker position. State 3
                // also adds the rival.
                if (animState <= 3)
                {
                    sprite.drawImage(g, 109, markerX, 136, 17);
                    sprite.drawImage(g, 190, markerX, markerY, 17);
                    if (animState == 3)
                    {
                        sprite.drawImage(g, 109, rivalX + 160, 136, 17);
                        sprite.drawImage(g, tick % 3 + 129, rivalX + 160, rivalY + 114 + 15, 3);
                    }

                    drawPowerUps(g, markerX, markerY);
                    break;

                }
                if (animState == 4)
                {
                    sprite.drawImage(g, 109, rivalX + 160, 136, 17);
                    sprite.drawImage(g, tick % 3 + 129, rivalX + 160, rivalY + 114 + 15, 3);
                }
                else if (carX - 40 - 12 > 300)
                {
                    g.setColor(255, 210, 0);
                    sprite.drawTitle(g, 10, (48 - animState) * 10, 210, 17);
                }
                // The car is drawn only while animOffset is below 5.
                if (animOffset < 5)
                {
                    sprite.drawImage(g, 109, carX - 40, carY + 20 - 6 + 10, 17);
                    sprite.drawImage(g, carFrame, carX - 40, carY + 10, 3);
                }

                break;

            case 30: // '\036'
                drawBackground(g, 0);
                break;

            case 40: // '('
                drawProgressBar(g);
                break;
            }
            break;

        default:
            break;
        }
    }
}
