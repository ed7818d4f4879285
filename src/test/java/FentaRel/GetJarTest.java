/*
 * Runs getJar under Robolectric against the app's real assets. getJar.on packs every asset outside
 * config/ into files/converted/jar/res.jar, copies converted.dex.conf beside it and config.json
 * into files/configs/jar, and returns the jar's folder and the MIDlet name from the descriptor.
 * Further tests check that a matching jar is kept, a stale one rebuilt, none built while getAssets
 * is set, that asset lookups accept any slashes, and the error cases. withAssets swaps in a
 * throwaway apk as the context's assets, while assets and entries reduce an AssetManager or a jar
 * to name-to-Base64 maps so the two compare with equals.
 */
package FentaRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** getJar on the app's real assets (src/main/resources, packed by aapt into target/resources.ap_). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GetJarTest {
    private static final Path ASSETS = Paths.get("src/main/resources");
    private final Context context = RuntimeEnvironment.getApplication();
    private final File jar = new File(context.getFilesDir(), "converted/jar/res.jar");

    @After
    public void resetFlag() {
        // getAssets is static, so a test that sets it would otherwise make every later test skip
        // the build.
        getJar.getAssets = false;
    }

    @Test
    public void onPacksAssetsButConfigAndReadsMidletName() throws Exception {
        String[] result = getJar.on(context);

        assertEquals(jar.getParent(), result[0]);
        assertEquals("Racer", result[1]);
        Map<String, String> packed = entries(jar);
        // Compares the jar with what the AssetManager serves; the walk below then ties both to the
        // source tree, so a file missing from either shows up.
        assertEquals(assets(context.getAssets()), packed);
        try (Stream<Path> files = Files.walk(ASSETS)) {
            for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String name = ASSETS.relativize(p).toString().replace('\\', '/');
                // Backslashes become slashes so Windows paths match jar entry names; data/0.bin
                // must be packed, config/config.json must not.
                assertEquals(name, !name.startsWith("config/"), packed.containsKey(name));
            }
        }
        // Both config files are copied byte for byte rather than packed.
        assertArrayEquals(Files.readAllBytes(ASSETS.resolve("config/converted.dex.conf")),
                Files.readAllBytes(new File(result[0], "converted.dex.conf").toPath()));
        assertArrayEquals(Files.readAllBytes(ASSETS.resolve("config/config.json")),
                Files.readAllBytes(new File(context.getFilesDir(), "configs/jar/config.json").toPath()));
    }

    @Test
    public void secondOnKeepsMatchingJar() throws Exception {
        getJar.on(context);
        // A timestamp long past: had the second call rewritten the jar, lastModified would have
        // moved to the present, so keeping 1,000,000 shows the jar was left alone.
        assertTrue(jar.setLastModified(1_000_000L));
        getJar.on(context);
        assertEquals(1_000_000L, jar.lastModified());
    }

    @Test
    public void onRebuildsJarWhenAnAssetWasChangedAddedOrRemoved() throws Exception {
        getJar.on(context);
        Map<String, String> good = entries(jar);
        // Stale jars: one asset's bytes differ, one asset is new since (missing), one is gone (extra).
        Map<String, String> changed = new TreeMap<>(good);
        // Same name and length as the real data/0.bin, whose 180 bytes are checked below, so only
        // the content differs.
        changed.put("data/0.bin", b64(new byte[180]));
        Map<String, String> lacking = new TreeMap<>(good);
        lacking.remove("strings/strings/8.txt");
        Map<String, String> extra = new TreeMap<>(good);
        extra.put("data/gone.bin", b64(new byte[] {1}));
        // Each stale jar overwrites res.jar in turn, and on must restore exactly the first build's
        // entries.
        for (Map<String, String> stale : Arrays.asList(changed, lacking, extra)) {
            writeJar(stale);
            getJar.on(context);
            assertEquals(good, entries(jar));
        }
    }

    @Test
    public void onNeverBuildsWhenGetAssetsIsSet() throws Exception {
        // With the flag set, on still reads the MIDlet name from the descriptor but neither
        // creates a jar nor replaces a stale one.
        getJar.getAssets = true;
        assertEquals("Racer", getJar.on(context)[1]);
        assertFalse(jar.exists());
        writeJar(Collections.singletonMap("data/0.bin", b64(new byte[1])));
        byte[] stale = Files.readAllBytes(jar.toPath());
        getJar.on(context);
        assertArrayEquals(stale, Files.readAllBytes(jar.toPath()));
    }

    @Test
    public void assetStreamsReadAGameResourceWhateverTheSlashes() throws Exception {
        byte[] want = Files.readAllBytes(ASSETS.resolve("data/0.bin"));
        // Fixes the size that the changed-asset copy in the rebuild test matches.
        assertEquals(180, want.length);
        getJar gj = new getJar(context);
        // Leading, doubled and backslash separators must all resolve to the same asset.
        for (String path : new String[] {"/data/0.bin", "data/0.bin", "\\data\\0.bin", "//data//0.bin"}) {
            assertArrayEquals(path, want, getJar.readFully(gj.getAssetsAsStream(path)));
            assertArrayEquals(path, want, getJar.readFully(gj.getAssetAsByteArrayInputStream(path)));
        }
    }

    @Test
    public void missingAssetThrows() {
        // No method here may name getJar in its signature (as a lambda capturing a getJar would):
        // JUnit reads them outside Robolectric's sandbox, where MicroActivity (javax) already ties
        // getJar to the sandbox's copy, and the JVM then refuses a second getJar.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> new getJar(context).getAssetsAsStream("\\data\\none.bin"));
        // The message carries the normalised name: backslashes turned to slashes and the leading
        // one dropped.
        assertEquals("Failed to load asset: data/none.bin", e.getMessage());
        assertTrue(e.getCause() instanceof FileNotFoundException);
        e = assertThrows(RuntimeException.class, () -> new getJar(context).getAssetAsByteArrayInputStream("/data/none.bin"));
        assertTrue(e.getCause() instanceof FileNotFoundException);
        // An empty path fails with a string index error instead of the wrapped load failure.
        assertThrows(StringIndexOutOfBoundsException.class, () -> new getJar(context).getAssetsAsStream(""));
    }

    @Test
    public void confWithoutMidletNameGivesDefaultName() throws Exception {
        // The descriptor has MIDlet-1 but no MIDlet-Name, so on falls back to its default name
        // rather than taking Racer from MIDlet-1.
        String[] result = getJar.on(withAssets("MIDlet-1: Racer, , MainMidlet\nMIDlet-Version: 1.0.0\n"));
        assertEquals("MIDlet Application", result[1]);
    }

    @Test
    public void onWithoutConfigAssetThrows() throws Exception {
        // Without converted.dex.conf among the assets, on lets FileNotFoundException through
        // unwrapped.
        assertThrows(FileNotFoundException.class, () -> getJar.on(withAssets(null)));
    }

    /** The app context with other assets: an apk holding only config/ (with this descriptor, if any). */
    private Context withAssets(String conf) throws IOException {
        File apk = new File(context.getCacheDir(), "other.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // Entries go under assets/ because the AssetManager serves an apk's assets folder with
            // that prefix removed.
            zip.putNextEntry(new ZipEntry("assets/config/config.json"));
            zip.write("{}\n".getBytes(StandardCharsets.UTF_8));
            if (conf != null) {
                zip.putNextEntry(new ZipEntry("assets/config/converted.dex.conf"));
                zip.write(conf.getBytes(StandardCharsets.UTF_8));
            }
        }
        AssetManager other = new AssetManager();
        // A result of 0 means the apk was not added, which would leave the other manager with no
        // assets at all.
        assertTrue(other.addAssetPath(apk.getPath()) != 0);
        // Only getAssets is replaced; the files directory still comes from the app context, so on
        // writes where the other tests look.
        return new ContextWrapper(context) {
            @Override
            public AssetManager getAssets() {
                return other;
            }
        };
    }

    /** What the AssetManager serves (Robolectric lists whole file paths), less config/. */
    private static Map<String, String> assets(AssetManager am) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String name : am.list("")) {
            if (!name.startsWith("config/")) {
                try (InputStream in = am.open(name)) {
                    // Base64 strings let the maps compare contents with equals, which byte arrays
                    // would compare by identity.
                    out.put(name, b64(getJar.readFully(in)));
                }
            }
        }
        return out;
    }

    private static Map<String, String> entries(File jarFile) throws IOException {
        Map<String, String> out = new HashMap<>();
        try (JarFile j = new JarFile(jarFile)) {
            for (Enumeration<JarEntry> e = j.entries(); e.hasMoreElements(); ) {
                JarEntry entry = e.nextElement();
                try (InputStream in = j.getInputStream(entry)) {
                    out.put(entry.getName(), b64(getJar.readFully(in)));
                }
            }
        }
        return out;
    }

    private void writeJar(Map<String, String> content) throws IOException {
        // Creates the folder so a stale jar can be written even when on has not built one, as in
        // the getAssets test.
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (Map.Entry<String, String> e : content.entrySet()) {
                // Entries are written in the map's iteration order; the TreeMap copies in the
                // rebuild test give sorted names.
                out.putNextEntry(new JarEntry(e.getKey()));
                out.write(Base64.getDecoder().decode(e.getValue()));
            }
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
