/*
 * Packs the app's bundled assets into res.jar under the app's files directory, leaving out paths
 * that start with config/, default/ or dexopt/. The static on method drives the work: unless
 * getAssets is true, it compares per-file MD5 maps from getAssetsHashes and getJarHashes, and it
 * rebuilds the jar through addAssetsToJar when the jar is missing or the maps differ. It then
 * copies two config files out of assets and reads the MIDlet-Name line from one of them. The
 * instance methods read a single asset through the stored Context after normalising its path.
 */
package FentaRel;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

public class getJar {
    /**
     * When true, on skips both the hash comparison and the jar rebuild.
     */
    public static boolean getAssets = false;
    public static boolean getAssetsJ2MELoader = false;
    public Context context;

    public getJar(Context context) {
        this.context = context;
    }

    // 将assets中的所有文件添加到Jar文件的方法：
    private static void addAssetsToJar(AssetManager assetManager, String path, JarOutputStream jarOutputStream) throws IOException {
        // A path for which list returns null or no children is treated as a file, and anything
        // with children is treated as a directory.
        String[] assets = assetManager.list(path);
        if (assets == null || assets.length == 0) {
            // Path points to a file
            if (!path.isEmpty() && !path.endsWith("/") && !isExcluded(path)) {
                // The entry name is the asset path relative to the assets root, such as
                // "res/a.png", which is the same key getAssetsHashes builds, so on can compare the
                // two maps directly.
                JarEntry jarEntry = new JarEntry(path);
                jarOutputStream.putNextEntry(jarEntry);

                try (InputStream in = assetManager.open(path)) {
                    copyStream(in, jarOutputStream);
                }
                jarOutputStream.closeEntry();
            }
        } else {
            // Path points to a directory
            for (String asset : assets) {
                // At the root the path is "", so a child "res" becomes "res" rather than "/res".
                String fullPath = path.isEmpty() ? asset : path + "/" + asset;
                // Exclusion is tested before recursing, so an excluded folder's whole subtree is
                // skipped.
                if (!isExcluded(fullPath)) {
                    addAssetsToJar(assetManager, fullPath, jarOutputStream);
                }
            }
        }
    }

    // 复制流的方法：
    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        int read;
        // The loop ends when read returns -1 at end of stream or 0.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
    }

    // 将assets中的目录内容提取到指定文件夹中的方法：
    private static void copyAssetDir(AssetManager assetManager, String path, File outputDir) throws IOException {
        // A file is written to outputDir under its bare name, while directories are recreated at
        // their full path, so a file at "a/b.txt" lands at outputDir/b.txt.
        String[] assets = assetManager.list(path);
        if (assets == null || assets.length == 0) {
            // Path points to a file
            copyAsset(assetManager, path, new File(outputDir, new File(path).getName()));
        } else {
            // Path points to a directory
            File dir = new File(outputDir, path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            for (String asset : assets) {
                String fullPath = path.isEmpty() ? asset : path + "/" + asset;
                if (!isExcluded(fullPath)) {
                    copyAssetDir(assetManager, fullPath, outputDir);
                }
            }
        }
    }

    // 复制文件的方法：
    private static void copyAsset(AssetManager assetManager, String srcPath, File dstFile) throws IOException {
        // Missing parent folders are created first so the FileOutputStream can open the
        // destination.
        if (dstFile.getParentFile() != null && !dstFile.getParentFile().exists()) {
            dstFile.getParentFile().mkdirs();
        }
        try (InputStream in = assetManager.open(srcPath); OutputStream out = new FileOutputStream(dstFile)) {
            copyStream(in, out);
        }
    }

    // 计算assets中各文件的MD5哈希值（路径 -> 哈希）：
    private static Map<String, String> getAssetsHashes(AssetManager assetManager, String path) throws Exception {
        // The recursion and filters mirror addAssetsToJar, so the keys here match the entry names
        // that method writes.
        Map<String, String> hashes = new HashMap<>();
        String[] assets = assetManager.list(path);

        if (assets == null || assets.length == 0) {
            // Path points to a file
            if (!path.isEmpty() && !path.endsWith("/") && !isExcluded(path)) {
                try (InputStream in = assetManager.open(path)) {
                    hashes.put(path, hashStream(in));
                }
            }
        } else {
            // Path points to a directory
            for (String asset : assets) {
                String fullPath = path.isEmpty() ? asset : path + "/" + asset;
                if (!isExcluded(fullPath)) {
                    hashes.putAll(getAssetsHashes(assetManager, fullPath));
                }
            }
        }
        return hashes;
    }

    // 计算jar文件中各条目的MD5哈希值（条目名 -> 哈希）：
    private static Map<String, String> getJarHashes(File jarFile) throws Exception {
        Map<String, String> hashes = new HashMap<>();
        try (JarInputStream jarIn = new JarInputStream(new FileInputStream(jarFile))) {
            JarEntry entry;
            while ((entry = jarIn.getNextJarEntry()) != null) {
                // Directory entries and excluded names are dropped, so the map holds only the
                // kinds of entries addAssetsToJar writes.
                if (!entry.isDirectory() && !isExcluded(entry.getName())) {
                    // JarInputStream reports end of stream at the end of the current entry, so
                    // hashStream digests exactly this entry's bytes.
                    hashes.put(entry.getName(), hashStream(jarIn));
                }
            }
        }
        return hashes;
    }

    // 计算流的MD5哈希值：
    private static String hashStream(InputStream in) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) > 0) {
            md.update(buf, 0, read);
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Formatter treats a negative byte as unsigned with %x, so -1 becomes "ff", and the
            // 16-byte MD5 digest becomes 32 lowercase hex characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    // 过滤掉一些特定路径的文件的方法：
    private static boolean isExcluded(String path) {
        // Only prefixes are tested, so "res/config/x" is kept.
        return path.startsWith("config/") || path.startsWith("default/") || path.startsWith("dexopt/");
    }

    // 提取资源并准备转换后的jar文件，返回jar目录路径和MIDlet名称：
    public static String[] on(Context context) throws Exception {
        // result[0] holds the jar directory's absolute path, and result[1] holds the name, which
        // keeps its default unless a MIDlet-Name line is found.
        String[] result = new String[2];
        result[1] = "MIDlet Application"; // Default name
        AssetManager assetManager = context.getAssets();
        File outputDir = new File(context.getFilesDir(), "converted/jar");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        result[0] = outputDir.getAbsolutePath();
        File convertedJarFile = new File(outputDir, "res.jar");

        // Check if conversion is needed
        boolean needsConversion = !getAssets;
        // Map.equals requires the same key set and the same hash for every key, so any added,
        // removed or changed asset leaves needsConversion true.
        if (needsConversion && convertedJarFile.exists()) {
            Map<String, String> jarHashes = getJarHashes(convertedJarFile);
            Map<String, String> assetsHashes = getAssetsHashes(assetManager, "");
            if (jarHashes.equals(assetsHashes)) {
                needsConversion = false;
            }
        }

        if (needsConversion) {
            // FileOutputStream truncates any existing res.jar, so the rebuilt jar fully replaces
            // the old contents.
            try (JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(convertedJarFile))) {
                addAssetsToJar(assetManager, "", jarOutputStream);
            }
        }

        // 复制converted.dex.conf配置文件：
        File configFile = new File(outputDir, "converted.dex.conf");
        // Both config copies run on every call, whether or not the jar was rebuilt, and overwrite
        // earlier copies.
        copyAsset(assetManager, "config/converted.dex.conf", configFile);

        // 复制config.json到configs/jar目录：
        File configJsonDir = new File(context.getFilesDir(), "configs/jar");
        if (!configJsonDir.exists()) {
            configJsonDir.mkdirs();
        }
        copyAsset(assetManager, "config/config.json", new File(configJsonDir, "config.json"));

        // 从converted.dex.conf中读取MIDlet-Name作为应用名称，赋值给result[1]：
        if (configFile.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(configFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Only the first matching line counts; for example, "MIDlet-Name: My Game"
                    // yields "My Game".
                    if (line.startsWith("MIDlet-Name:")) {
                        result[1] = line.substring("MIDlet-Name:".length()).trim();
                        break;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Reads until read returns -1 and returns every byte read, in 4 KB chunks.
     */
    public static byte[] readFully(InputStream iStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024 * 4];

        while ((nRead = iStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }

        return buffer.toByteArray();
    }

    public ByteArrayInputStream getAssetAsByteArrayInputStream(String assetPath)  {
        InputStream in = getAssetsAsStream(assetPath);
        // In the shown code getAssetsAsStream either returns an open stream or throws, so this
        // exit branch is reached only if AssetManager.open returns null.
        if (in == null) {
            System.exit(0);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int byteRead;
        byte[] b = new byte[1024 * 4];
        try {
            while((byteRead = in.read(b, 0, b.length)) != -1){
                buffer.write(b, 0, byteRead);
            }
            // The asset is buffered fully in memory, so the returned stream stays usable after the
            // asset stream is closed here.
            in.close();
            return new ByteArrayInputStream(buffer.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException("Failed to load asset as ByteArrayInputStream: " + assetPath, e);
        }
    }

    public InputStream getAssetsAsStream(String asset) {
        try {
            // Backslashes become slashes, repeated slashes collapse and one leading slash is
            // dropped, because AssetManager paths are relative to the assets root; for example,
            // "\\res//img.png" becomes "/res/img.png" and then "res/img.png".
            asset = asset.replace('\\', '/');
            asset = asset.replaceAll("//+", "/");
            if (asset.charAt(0) == '/') {
                asset = asset.substring(1);
            }
            AssetManager am = getContext().getAssets();
            return am.open(asset);
        } catch (IOException e) {
            // The IOException is printed and then rethrown unchecked, so callers need not declare
            // it.
            e.printStackTrace();
            throw new RuntimeException("Failed to load asset: " + asset, e);
        }
    }

    public Context getContext() {
        return context;
    }
}
