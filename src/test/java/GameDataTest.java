import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;

/** The shipped data files as the game reads them: the sine table and the level maps. */
public class GameDataTest {
    @After
    public void release() {
        GameRig.release();
    }

    @Test
    public void sineTableReadAtBootIsAQuarterWaveOfAFullCycle() throws Exception {
        GameRig r = new GameRig(null).title();
        Method wave = GameScreen.class.getDeclaredMethod("getWave", int.class);
        wave.setAccessible(true);
        // 720 steps a cycle from a 180-entry table of 127 * sin(i / 2 degrees), rounded. Its
        // mirrored quarters read entry 359 - step, half a step off: up to 1.11 more.
        for (int a = 0; a < 720; a++) {
            double want = 127 * Math.sin(a * Math.PI / 360);
            assertEquals("angle " + a, want, (int) wave.invoke(r.gameScreen(), a), a % 360 < 180 ? 0.6 : 1.62);
        }
    }

    /**
     * A level file: five int counts of (byte kind, short column) per lane, five int counts of
     * short pickup columns, an int count of 6-byte enemies. The game's parse must find the same
     * counts, and in a lane without crash blocks (kind 2) its road must lead to the boss.
     */
    @Test
    public void eachLevelFileIsParsedWholeAndItsRoadLeadsToTheBoss() throws Exception {
        for (int level : new int[] {0, 1, 2, 3, 4, 5, 7}) {
            String name = "/data/" + (level == 7 ? 7 : level + 1) + ".bin";
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
            int size = in.available(), read = 44, lane = -1;
            int[] obstacles = new int[5], pickups = new int[5];
            for (int i = 0; i < 5; i++) {
                obstacles[i] = in.readInt();
            }
            for (int i = 0; i < 5; i++) {
                boolean crash = false;
                for (int k = 0; k < obstacles[i]; k++, read += 3) {
                    crash |= in.readByte() == 2;
                    in.readShort();
                }
                lane = crash || Math.abs(i - 2) >= Math.abs(lane - 2) ? lane : i;
            }
            for (int i = 0; i < 5; i++) {
                pickups[i] = in.readInt();
                read += 2 * pickups[i];
            }
            in.skipBytes(read - 44 - 3 * (obstacles[0] + obstacles[1] + obstacles[2] + obstacles[3] + obstacles[4]));
            int enemies = in.readInt();
            assertEquals(name + " size", size, read + 6 * enemies);

            GameRig r = new GameRig("<CS/7>").ring();
            r.start(level);
            assertArrayEquals(name, obstacles, (int[]) r.raw("obstacleCount"));
            assertArrayEquals(name, pickups, (int[]) r.raw("lanePickupCount"));
            assertEquals(name, enemies, r.raw("enemyCount"));
            r.drive(lane - 2, 800, r::bossBar);
            GameRig.release();
        }
    }

    @Test
    public void aLaneWithoutPickupsStillLetsTheEnemiesBeRead() throws Exception {
        byte[] file = Files.readAllBytes(Paths.get("src/main/resources/data/2.bin"));
        ByteBuffer in = ByteBuffer.wrap(file);
        int counts = 20;
        for (int i = 0; i < 5; i++) {
            counts += 3 * in.getInt();
        }
        int lane0 = 2 * in.getInt(counts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(file, 0, counts);
        out.write(new byte[4]);
        out.write(file, counts + 4, 16);
        out.write(file, counts + 20 + lane0, file.length - counts - 20 - lane0);

        GameRig r = new GameRig("<CS/1>").ring();
        // Level 1's data, as if loaded already: the level's request keeps it.
        ResourceLoader loader = ResourceLoader.getInstance();
        Field files = ResourceLoader.class.getDeclaredField("dataFiles");
        Field states = ResourceLoader.class.getDeclaredField("dataStates");
        files.setAccessible(true);
        states.setAccessible(true);
        ((byte[][]) files.get(loader))[2] = out.toByteArray();
        ((int[]) states.get(loader))[2] = 2;
        r.start(1);
        assertEquals(0, ((int[]) r.raw("lanePickupCount"))[0]);
        int enemies = (int) r.raw("enemyCount");
        assertTrue(enemies > 0 && ((byte[]) r.raw("enemyArmor")).length == enemies);
        r.frames(30);
    }
}
