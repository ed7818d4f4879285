import FentaRel.getJar;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.shell.MicroActivity;
import javax.microedition.util.ContextHolder;

/**
 * Handles loading of 2D images, string files, data files (binaries),
 * and audio resources (music and sound effects).
 *
 * <p>Resources are requested by index and loaded step by step via
 * {@link #advanceLoading()}.</p>
 *
 * <p>Resources are organized in a Java ME JAR file. The folder structure is:</p>
 * <ul>
 *   <li>{@code images/images/N.png} - 2D images (up to 230; the inner folder takes the locale suffix)</li>
 *   <li>{@code data/N.bin} - Binary data files (up to 8)</li>
 *   <li>{@code sounds/N.mid} - MIDI tracks (indices 0-9) and {@code sounds/N.wav} - WAV samples (indices 10-16)</li>
 *   <li>{@code strings/strings/N.txt} - UTF-8 string files (up to 11, loaded individually; locale suffix as for images)</li>
 * </ul>
 *
 * @see ResourceLoader#advanceLoading()
 */
public final class ResourceLoader 
{
	/** Singleton instance, created by {@link #init()}. */
	private static ResourceLoader instance;

	/** Name of the images folder in the Java ME JAR file. */
	public static String imagesFolder = "images";
	/** Name of the data folder in the Java ME JAR file. */
	public static String dataFolder = "data";
	/** Name of the sounds folder in the Java ME JAR file (may be appended with a suffix). */
	public static String soundsFolder = "sounds";
	/** Name of the strings folder in the Java ME JAR file (appended with locale suffix). */
	public static String stringsFolder = "strings";

	/** Supported locale language codes for localized resources. */
	public static String[] langCodes =	{
										"en", 
										"pt", 
										"es", 
										"fr", 
										"it", 
										"ja",
										"ko", 
										"zh", 
										"ru"
									};

	/** Folder suffixes corresponding to each locale (e.g., "_pt" for Portuguese). */
	public static String[] langFolderSuffixes =	{
											"", 
											"_pt", 
											"_es", 
											"_fr", 
											"_it", 
											"_ja", 
											"_ko", 
											"_zh",
											"_ru"
										};

	/** Cached strings keyed by index. Only loaded when explicitly requested. */
	private String[] strings;
	/** Cached images keyed by index. */
	private Image[] images;
	/** Cached binary data files keyed by index. */
	private byte[][] dataFiles;
	/** Cached sound (MIDI/WAV) files keyed by index. */
	private byte[][] soundFiles;

	/** Per-resource loading state for images: 0=unloaded, 1=requested, 2=loaded, 3=marked for release. */
	private int[] imageStates;
	/** Per-resource loading state for data files: 0=unloaded, 1=requested, 2=loaded, 3=marked for release. */
	private int[] dataStates;
	/** Per-resource loading state for sound files: 0=unloaded, 1=requested, 2=loaded, 3=marked for release. */
	private int[] soundStates;

	/** Per-slot marks for image resources; allocated in init and cleared in release. */
	private int[] imageSlotMarks;
	/** Per-slot marks for data resources; allocated in init and cleared in release. */
	private int[] dataSlotMarks;
	/** Per-slot marks for sound resources; allocated in init and cleared in release. */
	private int[] soundSlotMarks;

	/** Current loading stage in the incremental loading state machine. */
	private int loadStage;
	/** Current image index being loaded in stage 2. */
	private int imageProgress;
	/** Current data file index being loaded in stage 3. */
	private int dataProgress;
	/** Current sound file index being loaded in stage 4. */
	private int soundProgress;

	/** Shared buffer for resource file data. Released between stages. */
	private byte[] buffer;

	/** Base file system path prefix for resource files within the Java ME JAR file. */
	public String basePath;
	
	/**
	 * Appends a suffix to the sounds folder path.
	 * The part after an underscore is used as the sound file extension.
	 *
	 * @param suffix the suffix to append (e.g., "_mid")
	 */
	public static void appendToSoundsFolder(String suffix) 
	{
		// Appends on every call. The text after the first underscore becomes the sound extension,
		// e.g. "_mid" gives "sounds_mid" and ".mid".
		soundsFolder += suffix;
	}
	
	/**
	 * Opens an input stream for reading a resource file.
	 * Tries multiple strategies in order:
	 * <ol>
	 *   <li>Assets via MicroActivity (Android integration)</li>
	 *   <li>J2MELoader asset loading</li>
	 *   <li>Standard classloader resource lookup</li>
	 * </ol>
	 *
	 * @param filename the resource path (e.g., "/images/1.png")
	 * @return a DataInputStream for the resource
	 */
	private static DataInputStream openStream(String filename)
	{
		// Lookups are tried in this order. If the asset lookup throws, the classloader lookup
		// below is used; the J2MELoader branch returns without that fallback.
		if(getJar.getAssets)
		{
			try
			{
				return new DataInputStream(MicroActivity.gj.getAssetAsByteArrayInputStream(filename));
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else if(getJar.getAssetsJ2MELoader)
		{
			return new DataInputStream(ContextHolder.getResourceAsStream(Runtime.getRuntime().getClass(), filename));
		}
		
		return new DataInputStream(Runtime.getRuntime().getClass().getResourceAsStream(filename));
	}

	/**
	 * Initializes the singleton resource loader.
	 * Sets the base path, resolves localized folder names based on the current
	 * device locale, and allocates all internal arrays to their maximum capacity.
	 * Resources are not loaded unless explicitly requested.
	 */
	public static void init() 
	{
		if (instance == null) 
		{
			instance = new ResourceLoader();
			instance.basePath = "";

			String localeSuffix = getLangFolderSuffix();
			// For a "pt_BR" locale this gives "images/images_pt"; for English, "images/images".
			// Strings get the same layout.
			imagesFolder = imagesFolder + "/" + imagesFolder + localeSuffix;
			stringsFolder = stringsFolder + "/" + stringsFolder + localeSuffix;

			// These capacities (11 strings, 230 images, 8 data, 17 sounds) are also hard-coded in
			// the loops and range checks below, and must change together.
			instance.strings = new String[11];
			
			instance.images = new Image[230];
			instance.dataFiles = new byte[8][];
			instance.soundFiles = new byte[17][];
			
			instance.imageStates = new int[230];
			instance.dataStates = new int[8];
			instance.soundStates = new int[17];
			
			instance.imageSlotMarks = new int[231];
			instance.dataSlotMarks = new int[9];
			instance.soundSlotMarks = new int[18];
			
			for (int i = 0; i < 230; i++)
			{
				instance.imageStates[i] = 0;
			}
			for (int i = 0; i < 8; i++)
			{
				instance.dataStates[i] = 0;
			}
			for (int i = 0; i < 17; i++)
			{
				instance.soundStates[i] = 0;
			}

			instance.imageProgress = 0;
			instance.dataProgress = 0;
			instance.soundProgress = 0;
			instance.loadStage = 0;
		}
	}

	/**
	 * Extracts a contiguous sub-range from the shared buffer.
	 *
	 * @param offset starting byte offset within the buffer
	 * @param length number of bytes to extract
	 * @return a new byte array containing the sub-range
	 */
	private byte[] sliceBuffer(int offset, int length) 
	{
		// Requires a non-null buffer with offset + length inside it; otherwise arraycopy throws.
		byte[] slice = new byte[length];
		System.arraycopy(buffer, offset, slice, 0, length);
		return slice;
	}
	
	/**
	 * Returns the singleton instance of the resource loader.
	 *
	 * @return the ResourceLoader instance
	 */
	public static ResourceLoader getInstance() 
	{
		return instance;
	}

	/**
	 * Releases all loaded resources and clears internal arrays.
	 */
	public static void release() 
	{
		if (instance != null) 
		{
			for (int i = 0; i < 230; i++) 
			{
				instance.images[i] = null;
			}
			for (int i = 0; i < 8; i++) 
			{
				instance.dataFiles[i] = null;
			}
			for (int i = 0; i < 17; i++) 
			{
				instance.soundFiles[i] = null;
			}
			// The images and strings arrays are kept. Only the instance reference matters
			// afterwards: getInstance returns null until init runs again.
			instance.dataFiles = null;
			instance.soundFiles = null;
			instance.imageStates = null;
			instance.dataStates = null;
			instance.soundStates = null;
			instance.imageSlotMarks = null;
			instance.dataSlotMarks = null;
			instance.soundSlotMarks = null;
			instance = null;
		}
	}

	/** Releases the shared buffer to reclaim heap memory between loading stages. */
	private void releaseBuffer() 
	{
		buffer = null;
		// Nothing in this class fills buffer, so this mainly runs gc between batches, letting the
		// previous batch's temporary arrays be reclaimed before the next batch is read.
		System.gc();
	}

	/**
	 * Returns the folder suffix for the current locale.
	 * Parses the {@code microedition.locale} system property (e.g., "pt_BR")
	 * and maps it to a folder suffix (e.g., "_pt"). Falls back to empty
	 * string (English) if the locale is not supported.
	 *
	 * @return the locale-specific folder suffix
	 */
	public static String getLangFolderSuffix() 
	{
		String locale = System.getProperty("microedition.locale");
		if (locale == null || locale.length() < 2) 
		{
			return "";
		}

		// Example: "pt_BR" becomes "pt-br", and parts[0] "pt" selects "_pt". Unlisted languages
		// get "", the English folder.
		String[] parts = locale.toLowerCase().replace('_', '-').split("-");
		for (int i = 0; i < langCodes.length; i++) 
		{
			if (parts[0].equalsIgnoreCase(langCodes[i])) 
			{
				return langFolderSuffixes[i];
			}
		}
		return "";
	}

	/**
	 * Loads the requested (state 1) image files from a folder into the target array.
	 * Each file is read fully into memory and decoded as an image.
	 * Files that fail to load are skipped (the array entry remains null).
	 *
	 * @param folder  the folder name within the base path
	 * @param count   number of files to load
	 * @param suffix  file extension (e.g., ".png")
	 * @param target  the target array to store loaded images
	 */
	private void loadFiles(String folder, int count, String suffix, Image[] target) 
	{
		for (int i = 0; i < count; i++) 
		{
			if (imageStates[i] != 1) 
			{
				continue;
			}
			String prefix = basePath + "/" + folder + "/";
			String filepath = prefix + i + suffix;
			try 
			{
				DataInputStream stream = openStream(filepath);
				// available() is taken as the whole file length. A file that fails to open or
				// decode leaves its entry null, and the loop continues.
				byte[] data = new byte[stream.available()];
				stream.readFully(data);
				stream.close();
				target[i] = Image.createImage(new ByteArrayInputStream(data));
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the requested (state 1) binary or sound files from a folder into the target array.
	 * When loading from the sounds folder, files from index 10 on use ".wav".
	 *
	 * @param folder  the folder name within the base path
	 * @param count   number of files to load
	 * @param suffix  file extension (e.g., ".bin", ".mid")
	 * @param target  the target array to store loaded byte data
	 */
	private void loadFiles(String folder, int count, String suffix, byte[][] target) 
	{
		for (int i = 0; i < count; i++) 
		{
			if ((target == dataFiles ? dataStates : soundStates)[i] != 1) 
			{
				continue;
			}
			String prefix = basePath + "/" + folder + "/";
			// In the sounds folder, indices 10 and up always use ".wav" whatever suffix is passed;
			// other folders keep the suffix.
			String ext = (folder.equals(soundsFolder) && i >= 10) ? ".wav" : suffix;
			String filepath = prefix + i + ext;
			
			byte[] data;
			try 
			{
				DataInputStream stream = openStream(filepath);
				data = new byte[stream.available()];
				stream.readFully(data);
				stream.close();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				continue;
			}
			target[i] = data;
		}
	}

	/**
	 * Loads a single image file into the target array.
	 * Not used by the current loading pipeline but available for
	 * on-demand image loading.
	 *
	 * @param folder  the folder name within the base path
	 * @param index   file index within the folder
	 * @param suffix  file extension (e.g., ".png")
	 * @param target  the target array to store the loaded image
	 */
	private void loadSingleFile(String folder, int index, String suffix, Image[] target) throws IOException
	{
		byte[] data = loadSingleFile(folder, index, suffix);
		// If both lookups fail, data is null and creating the ByteArrayInputStream throws. An
		// out-of-range index loads the file but discards it.
		if (index >= 0 && target != null && index < target.length) {
			target[index] = Image.createImage(new ByteArrayInputStream(data));
		}
	}

	/**
	 * Loads a single binary file into the target array.
	 *
	 * @param folder  the folder name within the base path
	 * @param index   file index within the folder
	 * @param suffix  file extension (e.g., ".bin", ".mid")
	 * @param target  the target array to store the loaded byte data
	 */
	private void loadSingleFile(String folder, int index, String suffix, byte[][] target) 
	{
		byte[] data = loadSingleFile(folder, index, suffix);
		if (index >= 0 && target != null && index < target.length) {
			target[index] = data;
		}
	}

	/**
	 * Loads a single file from a folder with a numbered filename.
	 * Constructs the full path from base path, folder, index, and suffix,
	 * then delegates to {@link #loadSingleFileByPath}.
	 *
	 * @param folder the folder name within the base path
	 * @param index  file index within the folder
	 * @param suffix file extension (e.g., ".bin", ".mid")
	 * @return the file data as a byte array, or null on failure
	 */
	private byte[] loadSingleFile(String folder, int index, String suffix) 
	{
		String base = (basePath == null) ? "" : basePath;
		String filename = base + "/" + folder + "/" + index + suffix;
		return loadSingleFileByPath(filename);
	}

	/**
	 * Loads a single file by its path.
	 * Tries the path as-is first, then with/without a leading slash as fallback.
	 *
	 * @param path the full file path within the JAR
	 * @return the file data as a byte array, or null on failure
	 */
	private byte[] loadSingleFileByPath(String path) 
	{
		byte[] data;
		try 
		{
			DataInputStream stream = openStream(path);
			data = new byte[stream.available()];
			stream.readFully(data);
			stream.close();
		} 
		catch (Exception e1) 
		{
			try 
			{
				// Example: "/images/1.png" is retried as "images/1.png", and the reverse.
				String alt = path.startsWith("/") ? path.substring(1) : "/" + path;
				DataInputStream stream = openStream(alt);
				data = new byte[stream.available()];
				stream.readFully(data);
				stream.close();
			} 
			catch (Exception e2) 
			{
				e2.printStackTrace();
				data = null;
			}
		}
		return data;
	}

	/**
	 * Reads a string resource file using UTF-8 decoding.
	 *
	 * @param filename the path to the string file
	 * @return the decoded string, or null on failure
	 */
	private String readStringFile(String filename) 
	{
		String result;
		try 
		{
			DataInputStream stream = openStream(filename);
			byte[] data = new byte[stream.available()];
			stream.readFully(data);
			stream.close();
			// Always decoded as UTF-8, unlike SettingsStore, which uses microedition.encoding.
			result = new String(data, "UTF-8");
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * Loads a single string resource by index.
	 * Reads the file {@code strings/N.txt} and caches it for later retrieval
	 * via {@link #getString(int)}.
	 *
	 * @param index the string index to load (0 to 10)
	 */
	public final void loadString(int index) 
	{
		if (index >= 0 && index < strings.length) 
		{
			// With an empty basePath and a "pt" locale, index 3 reads "/strings/strings_pt/3.txt".
			String filepath = basePath + "/" + stringsFolder + "/" + index + ".txt";
			strings[index] = readStringFile(filepath);
		}
	}

	/**
	 * Retrieves a previously loaded string resource.
	 *
	 * @param index the string index
	 * @return the string, or null if not loaded
	 */
	public final String getString(int index)
	{
		// No range check: an index outside 0..10 throws. Returns null until loadString succeeds
		// for that index.
		return strings[index];
	}

	/**
	 * Retrieves a previously loaded image resource.
	 *
	 * @param index the image index
	 * @return the image, or null if not loaded
	 */
	public final Image getImage(int index)
	{
		// No range check, as in getString.
		return images[index];
	}

	/**
	 * Advances the incremental resource loading by one step.
	 * Uses a staged state machine:
	 * <ol>
	 *   <li>Stage 0: Idle.</li>
	 *   <li>Stage 1: Releases resources marked for release (state=3), then
	 *       loads the requested images in a single batch.</li>
	 *   <li>Stage 2: Image loading - loads one requested image per call until all 230 are checked,
	 *       then loads the requested data files and transitions to stage 3.</li>
	 *   <li>Stage 3: Data file loading - loads one requested file per call until all 8 are checked,
	 *       then loads the requested sound files and transitions to stage 4.</li>
	 *   <li>Stage 4: Sound loading - loads one requested sound file per call until all 17 are checked,
	 *       then transitions to stage 5.</li>
	 *   <li>Stage 5: Complete - all loading done, returns 1.</li>
	 * </ol>
	 *
	 * @return 0 while loading is in progress, 1 when loading is complete
	 */
	public final int advanceLoading() 
	{
		// Stage 1 is entered only through the request methods, which set loadStage to 1. Each
		// later call advances by one index, so a full cycle takes about 230 + 8 + 17 calls.
		switch (loadStage) 
		{
			// An unknown stage is treated like idle.
			default:
			case 0:
				return 0;

			case 1:
			{
				int i;
				for (i = 0; i < imageStates.length; i++) 
				{
					// Entries marked for release (state 3) are freed first, so memory is returned
					// before anything is loaded.
					if (imageStates[i] == 3) 
					{
						images[i] = null;
						imageStates[i] = 0;
					}
				}
				for (i = 0; i < soundStates.length; i++) 
				{
					if (soundStates[i] == 3) 
					{
						soundFiles[i] = null;
						soundStates[i] = 0;
					}
				}
				for (i = 0; i < dataStates.length; i++) 
				{
					if (dataStates[i] == 3) 
					{
						dataFiles[i] = null;
						dataStates[i] = 0;
					}
				}
				imageProgress = 0;
				dataProgress = 0;
				soundProgress = 0;
				loadStage = 2;
				System.gc();
				// The requested (state 1) images are loaded in one batch here. Stage 2 then reloads
				// them one by one and marks them 2.
				loadFiles(imagesFolder, 230, ".png", images);
				return 0;
			}

			case 2:
				if (imageStates[imageProgress] == 1) 
				{
					try 
					{
						// With an empty basePath this gives "/images/images/0.png".
						byte[] imageData = loadSingleFile(imagesFolder, imageProgress, ".png");
						images[imageProgress] = Image.createImage(imageData, 0, imageData.length);
						imageStates[imageProgress] = 2;
					} 
					catch (Exception e) 
					{
						// On failure the state stays 1, so the image is attempted again on the
						// next cycle.
						e.printStackTrace();
					}
				}
				imageProgress++;
				if (imageProgress == 230) 
				{
					// Reached once all 230 image indices are checked: the data batch is loaded,
					// then stage 3 begins.
					releaseBuffer();
					loadFiles(dataFolder, 8, ".bin", dataFiles);
					loadStage = 3;
				}
				return 0;

			case 3:
				if (dataStates[dataProgress] == 1) 
				{
					loadSingleFile(dataFolder, dataProgress, ".bin", dataFiles);
					// Set to 2 even when the file was not found, in which case the entry is null.
					dataStates[dataProgress] = 2;
				}
				dataProgress++;
				if (dataProgress == 8) 
				{
					releaseBuffer();
					// "sounds_mid" gives "mid". A folder with no underscore falls back to "mid".
					String ext = soundsFolder.contains("_") ? soundsFolder.split("_")[1] : "mid";
					loadFiles(soundsFolder, 17, "." + ext, soundFiles);
					loadStage = 4;
				}
				return 0;

			case 4:
			{
				if (soundStates[soundProgress] == 1) 
				{
					String ext = soundsFolder.contains("_") ? soundsFolder.split("_")[1] : "mid";
					// Matches loadFiles: indices 10 and up are ".wav".
					String soundExt = soundProgress >= 10 ? ".wav" : "." + ext;
					loadSingleFile(soundsFolder, soundProgress, soundExt, soundFiles);
					soundStates[soundProgress] = 2;
				}
				soundProgress++;
				if (soundProgress == 17) 
				{
					releaseBuffer();
					loadStage = 5;
				}
				return 0;
			}

			case 5:
				// Completion is reported once; the stage returns to idle, and later calls return
				// 0.
				loadStage = 0;
				return 1;
		}
	}

	/**
	 * Retrieves binary data for the specified data file.
	 *
	 * @param index the data file index (0 to 7)
	 * @return byte array containing the file data, or null
	 */
	public final byte[] getData(int index)
	{
		// No range check: indices outside 0..7 throw.
		return dataFiles[index];
	}

	/**
	 * Returns a human-readable description of the current loading stage.
	 *
	 * @return the current loading status string
	 */
	public final String getLoadingText() 
	{
		switch (loadStage) 
		{
			case 0:
			case 1:
				return "Initializing...";
			case 2:
				return "Loading Images...";
			case 3:
				return "Loading Data...";
			case 4:
				return "Loading Sound...";
			case 5:
			default:
				return "Finish";
		}
	}

	/**
	 * Creates a new Player instance for the specified sound index.
	 * MIDI, WAV, AMR and MP3 formats are detected from the file header bytes.
	 * Each call creates a new Player instance.
	 *
	 * @param index the sound index (0-9 for MIDI tracks, 10-16 for WAV samples)
	 * @return a new Player instance, or null if the sound was not loaded or creation failed
	 */
	public final Player createPlayer(int index) 
	{
		if (index < 0 || index >= soundFiles.length || soundFiles[index] == null) 
		{
			return null;
		}

		byte[] data = soundFiles[index];
		String mimeType = "audio/midi";

		// At least four bytes are needed before the header is inspected; shorter data is played as
		// MIDI.
		if (data.length > 3) 
		{
			// Check for MP3: ID3v2 header ("ID3")
			if (data[0] == 'I' && data[1] == 'D' && data[2] == '3') 
			{
				mimeType = "audio/mpeg";
			}
			else 
			{
				int header = data[0] & 0xFF;
				// A first byte 'R' ("RIFF") selects WAV and '#' ("#!AMR") AMR; any other value, such as
				// the 'M' of "MThd", falls back to MIDI.
				switch (header) {
					case 0:
						mimeType = "audio/midi";
						break;
					case 'R':
						mimeType = "audio/x-wav";
						break;
					case '#':
						mimeType = "audio/amr";
						break;
					default:
						mimeType = "audio/midi";
						break;
				}
			}
		}

		try 
		{
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			Player player = Manager.createPlayer(stream, mimeType);
			// Closing a ByteArrayInputStream has no effect, so the player can still read from it.
			stream.close();
			return player;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the current loading progress as a percentage (0-100).
	 * Based on the number of resources processed relative to the total array size.
	 *
	 * @return the loading completion percentage
	 */
	public final int getLoadingPercent() 
	{
		int percent;
		switch (loadStage) 
		{
			case 0:
			case 1:
				percent = 0;
				break;
			case 2:
				// A null array falls through to the next stage's case, and finally to 100.
				// Example: imageProgress 115 gives 115 * 100 / 230 = 50.
				if (images != null) 
				{
					percent = imageProgress * 100 / images.length;
					break;
				}
			case 3:
				if (dataFiles != null) 
				{
					percent = dataProgress * 100 / dataFiles.length;
					break;
				}
			case 4:
				if (soundFiles != null) 
				{
					percent = soundProgress * 100 / soundFiles.length;
					break;
				}
			case 5:
			default:
				percent = 100;
				break;
		}
		return percent;
	}
	
	/**
	 * Requests loading of a specific image by index.
	 * Sets the image state to "requested" (1), which will be picked up
	 * by the incremental loading system on the next {@link #advanceLoading()}
	 * call. If the image was previously marked for release (state 3), it is
	 * restored to loaded (state 2).
	 *
	 * @param index the image index (0 to 229)
	 */
	public final void requestImage(int index)
	{
		if (index >= 0 && index < 230) 
		{
			// Requesting an entry marked for release cancels the release and keeps the loaded
			// copy. A loaded entry stays 2.
			if (imageStates[index] == 3) 
			{
				imageStates[index] = 2;
			} 
			else if (imageStates[index] != 2) 
			{
				imageStates[index] = 1;
			}
		}
		// Set even for an out-of-range index, so any request restarts the cycle from stage 1.
		loadStage = 1;
	}

	/**
	 * Requests loading of a specific data file by index.
	 *
	 * @param index the data file index (0 to 7)
	 */
	public final void requestData(int index)
	{
		if (index >= 0 && index < 8) 
		{
			if (dataStates[index] == 3) 
			{
				dataStates[index] = 2;
			} 
			else if (dataStates[index] != 2) 
			{
				dataStates[index] = 1;
			}
		}
		loadStage = 1;
	}

	/**
	 * Requests loading of a specific sound file by index.
	 *
	 * @param index the sound file index (0 to 16)
	 */
	public final void requestSound(int index)
	{
		if (index >= 0 && index < 17) 
		{
			if (soundStates[index] == 3) 
			{
				soundStates[index] = 2;
			} 
			else if (soundStates[index] != 2) 
			{
				soundStates[index] = 1;
			}
		}
		loadStage = 1;
	}

	/**
	 * Marks an image for release on the next loading cycle.
	 * The image is not immediately released but flagged for removal.
	 *
	 * @param index the image index to release
	 */
	public final void releaseImage(int index)
	{
		// Only loaded (state 2) entries are marked. Pending requests (state 1) are left as they
		// are.
		if (index >= 0 && index < 230 && imageStates[index] == 2) 
		{
			imageStates[index] = 3;
		}
	}

	/**
	 * Marks a data file for release on the next loading cycle.
	 *
	 * @param index the data file index to release
	 */
	public final void releaseData(int index)
	{
		if (index >= 0 && index < 8 && dataStates[index] == 2) 
		{
			dataStates[index] = 3;
		}
	}

	/**
	 * Marks a sound file for release on the next loading cycle.
	 *
	 * @param index the sound file index to release
	 */
	public final void releaseSound(int index)
	{
		if (index >= 0 && index < 17 && soundStates[index] == 2) 
		{
			soundStates[index] = 3;
		}
	}

	/**
	 * Clears a string resource from the cache, freeing its memory.
	 *
	 * @param index the string index to clear
	 */
	public final void clearString(int index)
	{
		// Strings have no load state, so they are freed at once rather than on the next cycle.
		if (index >= 0 && index < 11 && strings[index] != null) 
		{
			strings[index] = null;
		}
	}

}
