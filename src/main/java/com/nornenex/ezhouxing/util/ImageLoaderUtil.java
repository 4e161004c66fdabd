/*
 * Sets up and wraps the Universal Image Loader singleton so views can show images from URLs with a
 * placeholder icon. init must be called once with a context before displayImage. It creates the
 * cache folders, the thread pool, the downloader and the disk cache, passes them to ImageLoader's
 * configuration, and looks up the placeholder drawable. displayImage then builds display options
 * around a placeholder, cleans the URL and hands the request to ImageLoader, which runs it on the
 * pool built here.
 */
package com.nornenex.ezhouxing.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageLoaderUtil {

    /**
     * Created by getInstance on the first call; the private constructor leaves all setup to init.
     */
    private static ImageLoaderUtil instance ;
    private Handler mainHandler;
    private DisplayImageOptions defaultOptions;

    String imageCachePath = null;
    String gifCachePath = null;

    /**
     * Placeholder drawable id. It stays -1 until init runs, and getIdentifier sets it to 0 when no
     * drawable named default_icon exists.
     */
    private int defaultIcon = -1;

    private ThreadPoolExecutor executor;
    /**
     * Builds the pool's worker threads with a shared name prefix and a fixed priority. poolNumber
     * counts factories across the process and threadNumber counts threads within one factory, so
     * the first thread of the first factory is named OpenApp_ImageloaderUtil1-thread-1.
     */
    private static class NamedThreadFactory implements ThreadFactory {
        private static final AtomicInteger poolNumber = new AtomicInteger(1);

        private final ThreadGroup group;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final String namePrefix;
        private final int priority;
        NamedThreadFactory(int priority, String namePrefix) {
            this.priority = priority;
            this.group = Thread.currentThread().getThreadGroup();
            this.namePrefix = namePrefix+ poolNumber.getAndIncrement() + "-thread-";
        }
        @Override
        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the size to the runtime, and each thread joins the group of
            // the thread that created the factory.
            Thread t = new Thread(this.group, r, this.namePrefix + this.threadNumber.getAndIncrement(), 0L);
            // A new thread inherits daemon status from its creator, so this clears it for every
            // worker.
            if (t.isDaemon())
                t.setDaemon(false);
            t.setPriority(this.priority);
            return t;
        }
    }
    /**
     * Pool limits and worker priority used by init; priority 3 sits below Thread.NORM_PRIORITY
     * (5).
     */
    private int corePoolSize = 3;
    private int maxPoolSize = 4;
    private int threadPriority = 3;
    private ImageLoaderUtil(){

    }

    public static ImageLoaderUtil getInstance(){
        if(instance == null) {
            synchronized (ImageLoaderUtil.class) {
                if(instance == null) {
                    instance = new ImageLoaderUtil();
                }
            }
        }
        return instance;
    }
    /**
     * synchronized so two threads cannot both build a pool and configure ImageLoader at the same
     * time.
     */
    public synchronized void init(Context context){
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        StringBuilder defaultPathS = new StringBuilder();
        defaultPathS.append(context.getCacheDir().getAbsolutePath()).append(File.separator).append("image").append(File.separator);
        File defaultPath = new File(defaultPathS.toString());
        // mkdir creates only the last folder, which is enough because getCacheDir already exists;
        // its result is not checked.
        if (!defaultPath.isDirectory()) {
            defaultPath.mkdir();
        }
        imageCachePath = defaultPathS.toString();

        StringBuilder gifCacheS =  new StringBuilder();
        gifCacheS.append(context.getCacheDir().getAbsolutePath()).append(File.separator).append("gif").append(File.separator);
        File gifCacheDir = new File(gifCacheS.toString());
        if (!gifCacheDir.isDirectory()){
            gifCacheDir.mkdir();
        }
        gifCachePath = gifCacheS.toString();

        BlockingQueue<Runnable> workQ = new LinkedBlockingQueue<Runnable>();
        // With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the core
        // size only when the queue is full. At most corePoolSize (3) workers therefore run, and
        // extra tasks wait in order.
        executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 0L, TimeUnit.MILLISECONDS, workQ, new NamedThreadFactory(threadPriority, "OpenApp_ImageloaderUtil"));
        ImageDownloader imageDownloader = DefaultConfigurationFactory.createImageDownloader(context);
        // The disk cache is created with the library's default file name generator and the limits
        // 0 and 400.
        DiskCache diskCache = DefaultConfigurationFactory.createDiskCache(
                context,
                DefaultConfigurationFactory.createFileNameGenerator(),
                0, 400);

        mainHandler = new Handler(Looper.getMainLooper());

        // The memory cache is capped at 40 * 1024 * 1024 = 41,943,040 bytes. Decoded images kept
        // in memory are limited to the screen size read above, and only one size of each image is
        // held in memory.
        ImageLoaderConfiguration.Builder cacheBuilder = new ImageLoaderConfiguration.Builder(context.getApplicationContext()).
                denyCacheImageMultipleSizesInMemory().
                memoryCacheSize(40 * 1024 * 1024).
                memoryCacheExtraOptions(width, height).
                taskExecutor(executor).imageDownloader(imageDownloader).diskCache(diskCache);

        ImageLoader.getInstance().init(cacheBuilder.build());

        defaultIcon = context.getResources().getIdentifier("default_icon", "drawable", context.getPackageName());

        defaultOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).
                showImageOnLoading(defaultIcon).showImageOnFail(defaultIcon).showImageForEmptyUri(defaultIcon).build();
    }

    public void displayImage(String url, ImageView imageView){
        displayImage(url, imageView, defaultIcon);
    }
    /**
     * Builds fresh options around the given icon, which is shown while loading, on failure and for
     * an empty URL.
     */
    public void displayImage(String url, ImageView imageView, int defaultIcon){
        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .showImageOnLoading(defaultIcon).showImageOnFail(defaultIcon).showImageForEmptyUri(defaultIcon).build();

        // A null or empty URL becomes "", which gets the empty-URI placeholder; other URLs lose
        // surrounding whitespace.
        url = TextUtils.isEmpty(url)?"": url.trim();
        // repair URLs whose scheme was written as "http.//"
        if (url.toLowerCase().startsWith("http.//")){
            url = "http://"+url.substring("http.//".length());
        }
        ImageLoader.getInstance().displayImage(url, imageView, displayOptions);
    }

}
