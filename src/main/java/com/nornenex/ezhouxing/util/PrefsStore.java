/*
 * Keeps a String-to-String map and persists it with Java serialization. With a Context it uses a
 * private internal file; without one it uses a fixed file under the external Download directory.
 * The constructor picks the location and loads it once, and afterwards all access goes through the
 * in-memory map. Access is guarded by a read/write lock: read() takes the read lock, which the
 * caller must release with PrefsReader.unlockRead(). edit() takes the write lock, which
 * PrefsEditor.commit() releases after writing the file. A caller that skips either release leaves
 * the lock held and blocks later editors.
 */
package com.nornenex.ezhouxing.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PrefsStore {
    /**
     * A null context makes save write to external storage instead of the internal file.
     */
    private Context context;
    private ReentrantReadWriteLock lock;
    /**
     * Replaced as a whole on every load and mutated in place by PrefsEditor; the load methods
     * never leave it null.
     */
    private HashMap<String, String> map;

    /**
     * Without a Context, both loading and saving use the external file.
     */
    public PrefsStore() {
        map = new HashMap<String, String>();
        lock = new ReentrantReadWriteLock();
        loadFromExternalStorage();
    }

    /**
     * With a Context, both loading and saving use the internal file named sdk_prefs.
     */
    public PrefsStore(Context context) {
        map = new HashMap<String, String>();
        lock = new ReentrantReadWriteLock();
        this.context = context;
        loadFromInternalStorage();
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, String> loadMap(File file) {
        HashMap<String, String> hashmap = null;
        ObjectInputStream objectInputStream = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            objectInputStream = new ObjectInputStream(inputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name))
                        throw new InvalidClassException(name, "Unexpected class in sdk_prefs");
                    return super.resolveClass(desc);
                }
            };
            Object obj = objectInputStream.readObject();
            if (obj != null && (obj instanceof HashMap)) {
                hashmap = (HashMap<String, String>) obj;
            }
        } catch (FileNotFoundException e) {
            CommonUtils.log("DistributedPrefs", "Couldn't open sdk_prefs");
        } catch (StreamCorruptedException e) {
            CommonUtils.log("DistributedPrefs", "StreamCorruptedException");
        } catch (IOException e) {
            CommonUtils.log("DistributedPrefs", "IOException while reading");
        } catch (ClassNotFoundException e) {
            CommonUtils.log("DistributedPrefs", "ClassNotFoundException");
        } finally {
            // Closing the ObjectInputStream also closes the file stream it wraps, so the raw
            // stream is closed directly only when the wrapper was never built.
            if (objectInputStream != null) {
                try {
                    objectInputStream.close();
                } catch (IOException e) {
                    CommonUtils.log("DistributedPrefs", "IOException while cleaning up");
                }
            } else if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    CommonUtils.log("DistributedPrefs", "IOException while cleaning up");
                }
            }
        }
        if (hashmap != null)
            return hashmap;
        CommonUtils.log("DistributedPrefs", "Nothing to find....");
        return null;
    }

    public static final boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * The write lock stays held after return. PrefsEditor.commit is the only path that releases
     * it.
     */
    public PrefsEditor edit() {
        lock.writeLock().lock();
        return new PrefsEditor();
    }

    /**
     * Several readers may hold the read lock together, but an edit() waits until every reader has
     * called unlockRead.
     */
    public PrefsReader read() {
        lock.readLock().lock();
        return new PrefsReader();
    }

    public void loadFromExternalStorage() {
        map = null;
        long startTime = System.currentTimeMillis();
        if (isExternalStorageMounted()) {
            lock.writeLock().lock();
            try {
                File externalStorageDir = Environment.getExternalStorageDirectory();
                // The directory is created if missing so that save can later write into it.
                File dir = new File((new StringBuilder(String.valueOf(externalStorageDir.getCanonicalPath()))).append("/Download/data/cn.cmgame.sdk").toString());
                if (!dir.exists())
                    dir.mkdirs();
                File prefsFile = new File((new StringBuilder(String.valueOf(dir.getCanonicalPath()))).append(File.separator).append("sdk_prefs.txt").toString());
                // A missing or unreadable file gives null, which is replaced with an empty map.
                map = loadMap(prefsFile);
                if (map == null)
                    map = new HashMap<String, String>();
                CommonUtils.log("DistributedPrefs", (new StringBuilder("loadExternalStorage.map=")).append(map.size()).toString());
            } catch (Exception exception) {
                CommonUtils.log("DistributedPrefs", "broken");
            } finally {
                lock.writeLock().unlock();
            }

            CommonUtils.log("DistributedPrefs", (new StringBuilder("Loading prefs took ")).append(System.currentTimeMillis() - startTime).append(" millis").toString());
        }
        // Covers unmounted storage and any exception thrown before map was assigned, so the field
        // never stays null.
        if (map == null)
            map = new HashMap<String, String>();
    }

    /**
     * Requires a non-null context. getFileStreamPath points at the same private file that save
     * writes through openFileOutput.
     */
    public void loadFromInternalStorage() {
        map = null;
        long startTime = System.currentTimeMillis();
        File file = context.getFileStreamPath("sdk_prefs");
        lock.writeLock().lock();
        try {
            map = loadMap(file);
            if (map == null)
                map = new HashMap<String, String>();
            CommonUtils.log("DistributedPrefs", (new StringBuilder("map=")).append(map.size()).toString());
        } catch (Exception exception) {
            CommonUtils.log("DistributedPrefs", "broken");
        } finally {
            lock.writeLock().unlock();
        }

        CommonUtils.log("DistributedPrefs", (new StringBuilder("Loading prefs took ")).append(System.currentTimeMillis() - startTime).append(" millis").toString());
    }

    public void save() {
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectoutputstream = null;
        // commit calls save while holding the write lock. ReentrantReadWriteLock lets the
        // write-lock holder also take the read lock, so this does not deadlock.
        lock.readLock().lock();
        try {
            // Internal storage wins whenever a context exists. If there is no context and no
            // mounted storage, nothing is written, and the finally block still releases the lock.
            if (context != null) {
                // MODE_PRIVATE truncates the file, so each save rewrites the whole map.
                fileOutputStream = context.openFileOutput("sdk_prefs", Context.MODE_PRIVATE);
            } else if (isExternalStorageMounted()) {
                File externalStorageDir = Environment.getExternalStorageDirectory();
                File dir = new File(externalStorageDir.getCanonicalPath() + "/Download/data/cn.cmgame.sdk");
                if (!dir.exists())
                    dir.mkdirs();
                CommonUtils.log("DistributedPrefs", (new StringBuilder("save=")).append(dir.getCanonicalPath()).append(File.separator).append("sdk_prefs.txt").toString());
                File prefsFile = new File((new StringBuilder(String.valueOf(dir.getCanonicalPath()))).append(File.separator).append("sdk_prefs.txt").toString());
                if (!externalStorageDir.exists())
                    externalStorageDir.mkdirs();
                fileOutputStream = new FileOutputStream(prefsFile);
            } else {
                return;
            }
            CommonUtils.log("DistributedPrefs", (new StringBuilder("save.map=")).append(map.size()).toString());
            objectoutputstream = new ObjectOutputStream(fileOutputStream);
            // The whole map goes out as one object, which matches the single readObject in
            // loadMap.
            objectoutputstream.writeObject(map);
        } catch (IOException ioexception) {
            CommonUtils.log("DistributedPrefs", "Couldn't open sdk_prefs for writing");
        } finally {
            if (objectoutputstream != null) {
                try {
                    objectoutputstream.close();
                } catch (IOException e) {
                    CommonUtils.log("DistributedPrefs", "IOException while cleaning up");
                }
            } else if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    CommonUtils.log("DistributedPrefs", "IOException while cleaning up");
                }
            }
            lock.readLock().unlock();
        }
    }

    /**
     * Reads the outer store's map. The caller must call unlockRead exactly once when finished.
     */
    public class PrefsReader {
        public String getString(String key, String defValue) {
            String value = map.get(key);
            CommonUtils.log("DistributedPrefs", (new StringBuilder("k|v=")).append(key).append("|").append(value).toString());
            // A missing key returns defValue. For example, getString("k", "x") on an absent key
            // returns "x".
            return value == null ? defValue : value;
        }

        public void unlockRead() {
            lock.readLock().unlock();
        }
    }

    public class PrefsEditor {
        /**
         * The finally block releases the write lock even if save throws, so each editor must be
         * committed exactly once.
         */
        public void commit() {
            try {
                save();
            } finally {
                lock.writeLock().unlock();
            }
        }

        /**
         * Changes live only in memory until commit writes the file.
         */
        public void remove(String key) {
            CommonUtils.log("DistributedPrefs", (new StringBuilder("remove.k=")).append(key).toString());
            map.remove(key);
        }

        public void putString(String keyStr, String valStr) {
            CommonUtils.log(
                    "DistributedPrefs",
                    (new StringBuilder("putString.k|v=")).append(keyStr)
                            .append("|").append(valStr).toString());
            map.put(keyStr, valStr);
        }
    }
}
