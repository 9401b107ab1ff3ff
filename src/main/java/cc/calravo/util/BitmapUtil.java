/*
 * A process-wide singleton built from an LruCache of bitmaps, a pool of two reader threads and a
 * main-thread Handler. loadBitmap checks the cache, uses the loading set so a key is never read
 * twice at once, decodes on the pool, caches the bitmap and posts it to the listener. doSave and
 * getBytesFromFile write files, then evict the matching key so the next load reads the new file.
 * decodeFitting provides power-of-two downsampling for viewing and sending. toKey, toFile and
 * keyOf convert between keys and files under the root from UIUtils.getSDPath.
 */
package cc.calravo.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads, caches and saves the pictures of the app: avatars and chat pictures.
 * <p>
 * Every picture lives under the external storage root and is named by its key, a path relative
 * to that root such as "/CalraVo/headImage/&lt;uuid&gt;.jpg" (chat pictures) or the avatar key of
 * {@link UIUtils#convertImgUrl(String)}. A name without a folder, such as "&lt;uuid&gt;.jpg", stands
 * for a file in {@link #IMAGE_DIR}, so doSave(bytes, uuid + ".jpg") writes the file that the key
 * "/CalraVo/headImage/&lt;uuid&gt;.jpg" later loads.
 */
public class BitmapUtil {

	private static final String TAG = "BitmapUtil";

	/** Folder of avatars and chat pictures, relative to the external storage root. */
	public static final String IMAGE_DIR = "/CalraVo/headImage/";

	/** Longest side of a picture prepared for sending. */
	private static final int MAX_SEND_SIDE = 1024;
	/** Longest side of a picture opened full screen. */
	private static final int MAX_VIEW_SIDE = 2048;
	/**
	 * JPEG quality on the 0 to 100 scale of Bitmap.compress.
	 */
	private static final int SEND_QUALITY = 85;

	/**
	 * Called on the UI thread when a picture asked for with loadBitmap has been read; key is the
	 * key that was asked for and drawable is null when the file is missing or unreadable.
	 */
	public interface OnLoadBitmapListener {
		void onLoadBitmap(String key, Drawable drawable);
	}

	/**
	 * Created lazily; getInstance is synchronized, so only one instance is ever built.
	 */
	private static BitmapUtil instance;

	private final LruCache<String, Bitmap> cache;
	/**
	 * Keys being read. This set is touched from the callers' threads and from the main thread, so
	 * every access holds its lock.
	 */
	private final Set<String> loading = new HashSet<String>();
	/**
	 * At most two files are decoded at a time; further reads wait in the pool's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Bound to the main looper, so listeners always run on the UI thread, whichever thread called
	 * loadBitmap.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private BitmapUtil() {
		// Capacity is one eighth of the maximum heap, in bytes; a 256 MB heap gives 32 MB.
		// Math.min keeps the long-to-int cast from overflowing.
		int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts bytes to match the byte capacity; a 1000x800 ARGB_8888 bitmap weighs 4000
				// * 800 = 3,200,000.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	public static synchronized BitmapUtil getInstance() {
		if (instance == null) {
			instance = new BitmapUtil();
		}
		return instance;
	}

	/**
	 * Same as {@link #loadBitmap(String, OnLoadBitmapListener, int, int)} at full size.
	 */
	public Drawable loadBitmap(String key, OnLoadBitmapListener listener, int type) {
		return loadBitmap(key, listener, type, 1);
	}

	/**
	 * Returns the picture of key at once when it is cached. Otherwise returns null, reads the file
	 * on a worker thread and hands the result to the listener on the UI thread with the same key.
	 * A key that is already being read is not read twice; its views are found by tag when the
	 * first read ends. An empty key returns null and reads nothing.
	 *
	 * @param type       kind of picture asked for by the caller; every kind is read the same way
	 * @param sampleSize read every sampleSize-th pixel (1 or less reads the full picture)
	 */
	public Drawable loadBitmap(final String key, final OnLoadBitmapListener listener,
			int type, final int sampleSize) {
		if (key == null || key.length() == 0) {
			return null;
		}
		Bitmap cached = cache.get(key);
		if (cached != null) {
			// Each hit wraps the cached bitmap in a new drawable, so the drawables share one
			// bitmap.
			return new BitmapDrawable(Resources.getSystem(), cached);
		}
		synchronized (loading) {
			if (!loading.add(key)) {
				// The later caller's listener is never called; only the first request's listener
				// receives the result.
				return null;
			}
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				File file = toFile(key);
				if (file != null && file.isFile()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The cache key ignores sampleSize, so whatever size was read first is what
					// later calls for that key get from the cache.
					options.inSampleSize = sampleSize > 1 ? sampleSize : 1;
					try {
						bitmap = BitmapFactory.decodeFile(file.getPath(), options);
					} catch (OutOfMemoryError e) {
						Debug.e(TAG, "out of memory reading " + key);
					}
				}
				if (bitmap != null) {
					cache.put(key, bitmap);
				}
				final Drawable drawable = bitmap == null ? null
						: new BitmapDrawable(Resources.getSystem(), bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (loading) {
							// The key leaves the set only in this posted task, so requests made
							// before it runs return null without starting a read.
							loading.remove(key);
						}
						if (listener != null) {
							listener.onLoadBitmap(key, drawable);
						}
					}
				});
			}
		});
		return null;
	}

	/**
	 * Writes picture bytes under the key or file name (see the class comment) and drops the old
	 * cached picture of that key. Nothing is written without external storage.
	 */
	public void doSave(byte[] data, String name) {
		if (data == null || name == null || name.length() == 0) {
			return;
		}
		File file = toFile(name);
		if (file == null) {
			Debug.e(TAG, "no external storage, " + name + " not saved");
			return;
		}
		try {
			// A failed write is only printed; the key is still evicted below.
			writeFile(file, data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// toKey maps a bare name to the key that loadBitmap uses, so "a.jpg" evicts
		// "/CalraVo/headImage/a.jpg".
		cache.remove(toKey(name));
	}

	/**
	 * Reads a picture file for full-screen viewing, scaled down by powers of two until its longer
	 * side fits 2048 pixels. Returns null when the file cannot be read as a picture.
	 */
	public Bitmap getBitmapFromPath(String absPath) {
		if (absPath == null) {
			return null;
		}
		// absPath is a full path, not a key, and the result is not cached.
		return decodeFitting(absPath, MAX_VIEW_SIDE);
	}

	/**
	 * Prepares a picture for sending: src is read, scaled down until its longer side fits 1024
	 * pixels and compressed as JPEG; the result is written to dest and returned. A file that
	 * cannot be read as a picture is copied unchanged. Returns null when src cannot be read.
	 */
	public byte[] getBytesFromFile(File src, File dest) {
		if (src == null || !src.isFile()) {
			return null;
		}
		byte[] bytes = null;
		try {
			// Example: a 4000x3000 picture needs sample 4 (4000 / 4 = 1000 fits 1024), so it is
			// read at about 1000x750.
			Bitmap bitmap = decodeFitting(src.getPath(), MAX_SEND_SIDE);
			if (bitmap != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, SEND_QUALITY, out);
				// The bitmap is no longer needed once it is compressed.
				bitmap.recycle();
				bytes = out.toByteArray();
			}
			// bytes stays null when decoding failed, and is empty when compression wrote nothing;
			// either way the original bytes are sent.
			if (bytes == null || bytes.length == 0) {
				bytes = readFile(src);
			}
			if (dest != null) {
				writeFile(dest, bytes);
				// keyOf turns dest back into its key, so a cached copy of the old file is dropped.
				cache.remove(keyOf(dest));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/** The key of a file name: a name without a folder is placed in IMAGE_DIR. */
	private static String toKey(String name) {
		// toKey("a.jpg") gives "/CalraVo/headImage/a.jpg"; a name that starts with "/" is already
		// a key.
		return name.startsWith("/") ? name : IMAGE_DIR + name;
	}

	/** The file of a key or name on the external storage, or null without external storage. */
	private static File toFile(String name) {
		File root = UIUtils.getSDPath();
		if (root == null) {
			return null;
		}
		// File joins the key's leading "/" onto the root, so the root "/storage/emulated/0" gives
		// "/storage/emulated/0/CalraVo/headImage/a.jpg".
		return new File(root, toKey(name));
	}

	/** The key of a file under the external storage root, or its path when it lies elsewhere. */
	private static String keyOf(File file) {
		File root = UIUtils.getSDPath();
		String path = file.getPath();
		// The trailing "/" stops a root such as "/sdcard" from matching "/sdcard2/x". The
		// substring is the inverse of toFile and gives back "/CalraVo/headImage/a.jpg".
		if (root != null && path.startsWith(root.getPath() + "/")) {
			return path.substring(root.getPath().length());
		}
		return path;
	}

	private static Bitmap decodeFitting(String path, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass reads only the dimensions, with no pixels; outWidth and outHeight stay
		// non-positive when the file is not a picture.
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		int longer = Math.max(options.outWidth, options.outHeight);
		// Doubles the sample until the longer side fits. For 5000 and 2048: 5000 / 2 = 2500 is too
		// large, and 5000 / 4 = 1250 fits, so the sample is 4.
		while (longer / sample > maxSide) {
			sample *= 2;
		}
		// Fresh options turn inJustDecodeBounds off for the real decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			Debug.e(TAG, "out of memory reading " + path);
			return null;
		}
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void writeFile(File file, byte[] data) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			// If the folders cannot be made, the FileOutputStream constructor below throws
			// IOException.
			parent.mkdirs();
		}
		// An existing file is truncated and overwritten.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
