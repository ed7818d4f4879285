/*
 * Runs ResourceLoader under Robolectric with getJar.getAssets set and MicroActivity.gj holding a
 * getJar over the test application, then compares a string and a data file it loads with the bytes
 * of the same files under src/main/resources. The setup records the loader's two static folder
 * names before init, and the teardown restores them and clears the static getJar settings. All of
 * these fields are static and shared with other tests in the same run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import FentaRel.getJar;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.microedition.shell.MicroActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ResourceLoader reading the game's real resources through the app's assets (getJar.getAssets). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ResourceLoaderAssetsTest {
    private static final Path ASSETS = Paths.get("src/main/resources");
    private String imagesFolder;
    private String stringsFolder;

    @Before
    public void throughAssets() {
        // Saved here and restored after each test, so whatever init or the test sets does not
        // carry over into later tests.
        imagesFolder = ResourceLoader.imagesFolder;
        stringsFolder = ResourceLoader.stringsFolder;
        getJar.getAssets = true;
        MicroActivity.gj = new getJar(RuntimeEnvironment.getApplication());
        ResourceLoader.init();
    }

    @After
    public void reset() {
        ResourceLoader.release();
        ResourceLoader.imagesFolder = imagesFolder;
        ResourceLoader.stringsFolder = stringsFolder;
        getJar.getAssets = false;
        MicroActivity.gj = null;
    }

    @Test
    public void loadsStringAndDataThroughAssets() throws Exception {
        ResourceLoader loader = ResourceLoader.getInstance();
        loader.loadString(8);
        // The loaded string must equal the file's UTF-8 text exactly.
        assertEquals(new String(Files.readAllBytes(ASSETS.resolve("strings/strings/8.txt")), StandardCharsets.UTF_8),
                loader.getString(8));

        loader.requestData(0);
        // advanceLoading is stepped until it returns 1, at most 300 times, so a load that never
        // finishes ends the loop and then fails the comparison.
        for (int i = 0; i < 300 && loader.advanceLoading() != 1; i++) { }
        assertArrayEquals(Files.readAllBytes(ASSETS.resolve("data/0.bin")), loader.getData(0));
    }
}
