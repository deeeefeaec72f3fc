/*
 * Loads images into ImageViews in the background through three stages (memory, disk and web), each
 * with its own daemon thread and a stack of pending requests. displayScaled reads the image ID and
 * URL from the view's tags and sends the request to the first stage likely to hold the image. The
 * web stage downloads, downsamples and saves a PNG named by the image ID, then hands off to the
 * disk stage. The disk stage registers the file in the LruCache and hands off to the memory stage,
 * which decodes, rotates and posts the bitmap to the UI thread. A stage that finds its data
 * missing sends the request back a stage.
 */
package com.quanetra.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.quanetra.ChevronApplication;
import com.quanetra.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Stack;

//#################################################################################
// HTTPImageCache

public class HTTPImageCache
{   
    /**
     * Directory where downloaded images are stored, one file per image ID; resolved once in the
     * constructor and shared by the disk and web threads.
     */
    private File cacheDir;
    private Context context;
    /**
     * Maps image ID to its cached file rather than to a decoded bitmap, so the LRU limit bounds
     * the total byte length of registered files, not heap held by bitmaps.
     */
    private LruCache<String, File> cache;

    /**
     * Image IDs whose download failed with FileNotFoundException. displayScaled checks this list
     * first and shows nopic without any network attempt. It is guarded by its own monitor because
     * the web thread writes it while the UI thread reads it. Entries are never removed, and an ID
     * can be added more than once.
     */
    private ArrayList<String> cache404 = new ArrayList<String>();
    
    /**
     * One consumer thread per stage; each waits on the stack of its matching queue below and is
     * woken by the AddTo methods.
     */
    private InMemoryOperationThread inMemoryOperationThread = new InMemoryOperationThread();
    private DiskDownloadingThread diskDownloadingThread = new DiskDownloadingThread();
    private WebDownloadingThread webDownloadingThread = new WebDownloadingThread();
    /**
     * Each queue's stack is both the work list and the monitor used for wait/notify between
     * producers and that stage's thread.
     */
    private InMemoryOperationQueue inMemoryOperationQueue = new InMemoryOperationQueue();
    private DiskDownloadingQueue diskDownloadingQueue = new DiskDownloadingQueue();
    private WebDownloadingQueue webDownloadingQueue = new WebDownloadingQueue();

    /**
     * Fallback image shown for known 404s, failed downloads and undecodable data.
     */
    private int nopic = android.R.drawable.ic_menu_rotate;

    /**
     * 7 days in milliseconds, 604800000, which still fits in an int.
     */
    private static int MAX_DISK_CACHE_LIFETIME = 7 * 24 * 60 * 60 * 1000; // 7 D.
    /**
     * 5 MB expressed in bytes (5 * 1024 * 1024).
     */
    private static int MAX_DISK_CACHE_SIZE = 5242880; // 5 MB
    
    /**
     * Static startup housekeeping that empties the disk cache when it is too big or too old. It
     * needs no instance, so it can run before any HTTPImageCache is built.
     */
    public static void clearDiskCacheOnStartup()
    {
        SharedPreferences preferences = ChevronApplication.getSharedPreferences();
        // getDiskCacheSize goes through getCacheDir, which stores the current time as
        // cacheCreatedOn if none is saved yet. Because of that, the read below sees a fresh
        // timestamp on first run, and cacheAge comes out near zero instead of the full epoch time.
        int curSize = getDiskCacheSize();
        boolean maxSizeExceeded = curSize > HTTPImageCache.MAX_DISK_CACHE_SIZE;
        long cacheCreatedOn = preferences.getLong("cacheCreatedOn", 0);
        long cacheAge = System.currentTimeMillis() - cacheCreatedOn;
        boolean maxLifetimeExceeded = cacheAge > HTTPImageCache.MAX_DISK_CACHE_LIFETIME;
        
        // Size takes priority over age. Only the stale branch resets cacheCreatedOn, so after an
        // overflow purge the age keeps counting from the earlier timestamp.
        if (maxSizeExceeded)
        {
            Log.d("*** disk cache purged - OVERFLOWING");
            clearDiskCache();
        }
        else if (maxLifetimeExceeded)
        {
            Log.d("*** disk cache purged - STALE");
            clearDiskCache();
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putLong("cacheCreatedOn", System.currentTimeMillis());
            preferencesEditor.commit();
        }

        Log.d("*** disk cache path: " + getCacheDir());
        Log.d("*** disk cache size: " + curSize/1024 + "kB");
        Log.d("*** disk cache age : " + cacheAge/60000 + "m");
    }
    
    /**
     * Sums the byte length of every entry listed directly in the cache directory; the total is
     * held in an int.
     */
    private static int getDiskCacheSize()
    {
        int size = 0;
        File[] files = getCacheDir().listFiles();
        for (File file : files)
        {
            size += file.length();
        }
        return size;
    }

    /**
     * Deletes each entry listed directly in the cache directory. Memory-cache entries pointing at
     * these files are not evicted here.
     */
    private static void clearDiskCache() {
        File[] files = getCacheDir().listFiles();
        for (File file : files)
        {
            file.delete();
        }
        
        Log.d("*** disk cache cleared, files deleted: " + files.length);
    }

    /**
     * The worker threads cast context to Activity, so callers must pass an Activity. The
     * percentage argument is a divisor in calculateMaxInMemoryCacheSize, so zero would divide by
     * zero.
     */
    public HTTPImageCache(Context context, int percentageOfAvailableMemoryToUseForCaching)
    {
        Log.d("*** Starting HTTP Image caching...");
         
        this.context = context;
        cacheDir = getCacheDir();

        //Calculate the size of the cache.
        int cacheSize = calculateMaxInMemoryCacheSize(percentageOfAvailableMemoryToUseForCaching);

        // sizeOf returns the file's length at the moment of insertion, so the cache's byte total
        // follows on-disk file sizes.
        cache = new LruCache<String, File>(cacheSize)
        {
            @Override
            protected int sizeOf(String key, File value)
            {
                return (int) value.length();
            }
        };

        if (inMemoryOperationThread.getState() == Thread.State.NEW)
        {
            Log.d("111111 starting InMemoryOperationThread");
            inMemoryOperationThread.start();
        }
        if (diskDownloadingThread.getState() == Thread.State.NEW)
        {
            Log.d("222222 starting DiskDownloadingThread");
            diskDownloadingThread.start();
        }
        if (webDownloadingThread.getState() == Thread.State.NEW)
        {
            Log.d("333333 starting WebLodingThread");
            webDownloadingThread.start();
        }
    }
    
    /**
     * Divides the app's memory class, in bytes, by eight times the given value. For example, a
     * memory class of 64 MB with 1 gives 67108864 / 8 = 8388608 bytes, or 8192 KB, and with 2
     * gives 4096 KB.
     */
    private int calculateMaxInMemoryCacheSize(int percentageOfAvailableMemoryToUseForCaching)
    {
        int maxInMemoryCacheSize; //This is the maximum amount of memory (in bytes) that the cache can use. The cache class is LRU cache, so if the size exceeds maxInMemoryCacheSize, older entries will be purged.

        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        int memoryClassInBytes = 1048576 * memoryClass;
        maxInMemoryCacheSize = memoryClassInBytes / (percentageOfAvailableMemoryToUseForCaching * 8);

        Log.d("*************** Max In Memory Cache Size = " + maxInMemoryCacheSize/1024 + " KB");
        
        return maxInMemoryCacheSize;
    }

    /**
     * Uses internal storage when external storage is not mounted, else the app's external cache
     * directory. Every call also makes sure a cacheCreatedOn timestamp exists, so reading the path
     * has a preferences side effect.
     */
    private static File getCacheDir()
    {
        File cacheDir;
    
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            cacheDir = ChevronApplication.getContext().getCacheDir();
        }
        else
        {
            cacheDir = ChevronApplication.getContext().getExternalCacheDir();
        }
        
        SharedPreferences sharedPreferences = ChevronApplication.getSharedPreferences();
        long currentCreatedOn = sharedPreferences.getLong("cacheCreatedOn", 0);
        boolean createdOnNotSet = (currentCreatedOn == 0);
        if (createdOnNotSet)
        {
            SharedPreferences.Editor editor = ChevronApplication.getSharedPreferencesEditor();
            editor.putLong("cacheCreatedOn", System.currentTimeMillis());
            editor.commit();
        }
        
        return cacheDir;
    }
    
    /**
     * Rotates about the centre of the requested target size rather than the bitmap's own size, and
     * returns a new bitmap of the rotated content.
     */
    private Bitmap RotateBitmap(Bitmap source, float angle, float imageWidth, float imageHeight)
    {
          Matrix matrix = new Matrix();
          matrix.postRotate(angle,imageWidth/2,imageHeight/2);
          return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Shorthand with no rotation (angle 0) and no click listener.
     */
    public void displayScaled(ImageView imageView, int imageWidth, int imageHeight, int defaultPlaceholderResourceID)
    {
        displayScaled(imageView, imageWidth, imageHeight, defaultPlaceholderResourceID, 0);
    }

    /**
     * Shorthand with no click listener, so any listener already on the view is left as it is.
     */
    public void displayScaled(ImageView imageView, int imageWidth, int imageHeight, int defaultPlaceholderResourceID, float angle)
    {
        displayScaled(imageView, imageWidth, imageHeight, defaultPlaceholderResourceID, angle, null);
    }

    /**
     * Must be called with R.id.IMAGE_ID and R.id.IMAGE_URL tags already set on the view, since
     * both the routing and the later tag check read them. It only chooses a starting queue; the
     * threads fetch the image later.
     */
    public void displayScaled(ImageView imageView, int imageWidth, int imageHeight, int defaultPlaceholderResourceID, float angle, View.OnClickListener onClickListener)
    {        
        String imageID = (String) imageView.getTag(R.id.IMAGE_ID);
        String imageURL = (String) imageView.getTag(R.id.IMAGE_URL);
        
        if (Strings.isEmpty(imageURL))
        {
            Log.d("BLANK URL: " + imageID);
            imageView.setImageResource(defaultPlaceholderResourceID);
        }
        else
        {
            boolean found404;
            // cache404 is locked because the web thread appends to it concurrently.
            synchronized (cache404)
            {
                found404 = cache404.contains(imageID);
            }
            if (found404)
            {
                Log.d("404 HIT: " + imageID);
                imageView.setImageResource(nopic);
            }
            else
            {
                // The placeholder is shown right away so a recycled view doesn't keep its previous
                // image while the queues work.
                imageView.setImageResource(defaultPlaceholderResourceID);
                File file = cache.get(imageID);
                // A zero-length file counts as a miss, so empty cache entries fall through to the
                // disk check.
                if (file != null && file.length() > 0)
                {
                    Log.d("MEMORY HIT: " + imageID);
                    AddToInMemoryOperationQueue(imageView, true, imageWidth, imageHeight, angle, onClickListener); 
                }
                else
                {
                    // exists() alone routes to the disk stage; the disk thread then re-checks
                    // length and sends empty files on to the web stage.
                    File checkFile = new File(cacheDir, imageID);
                    boolean diskCacheHit = checkFile.exists();
                    if (diskCacheHit)
                    {
                        Log.d("DISK CHECK HIT, adding to disk queue: " + imageID);
                        AddToDiskQueue(imageView, true, imageWidth, imageHeight, angle, onClickListener);
                    }
                    else
                    {
                        AddToWebQueue(imageView, true, imageWidth, imageHeight, angle, onClickListener);
                    }
                }
            }
        }
    }
    
    /**
     * Interrupting makes a thread blocked in wait() leave through InterruptedException, and a busy
     * one stop after its current item.
     */
    public void stopAllThreads()
    {
        Log.d("*** Stopping all image loading thread...");
        inMemoryOperationThread.interrupt();
        diskDownloadingThread.interrupt();
        webDownloadingThread.interrupt();
    }

    /**
     * Only the in-memory entries are dropped; the files stay on disk, so later requests become
     * disk hits.
     */
    public void flush()
    {
        int size = cache.size();
        cache.evictAll();
        Log.d("*** Memory cache flushed containing " + size/1024 + " KB.");
    }

    /**
     * The tags are read again here, so the request records the view's current ID and URL. These
     * are compared later in displayBitmap.
     */
    private void AddToInMemoryOperationQueue(ImageView imageView, boolean isToBeScaled, int width, int height, float angle, View.OnClickListener onClickListener)
    {
        ImageViewData imageViewData = new ImageViewData(imageView, (String) imageView.getTag(R.id.IMAGE_ID), (String) imageView.getTag(R.id.IMAGE_URL), isToBeScaled, width, height, angle, onClickListener);
        // Drops any older pending request for the same view before pushing. Each view then has at
        // most one entry in this queue, and it is the latest.
        inMemoryOperationQueue.Clean(imageView);
        synchronized(inMemoryOperationQueue.imageViewsData)
        {
            inMemoryOperationQueue.imageViewsData.push(imageViewData);
            inMemoryOperationQueue.imageViewsData.notify();
        }
    }

    private void AddToDiskQueue(ImageView imageView, boolean isToBeScaled, int width, int height, float angle, View.OnClickListener onClickListener)
    {
        ImageViewData imageViewData = new ImageViewData(imageView, (String) imageView.getTag(R.id.IMAGE_ID), (String) imageView.getTag(R.id.IMAGE_URL), isToBeScaled, width, height, angle, onClickListener);
        diskDownloadingQueue.Clean(imageView);
        synchronized(diskDownloadingQueue.imageViewsData)
        {
            diskDownloadingQueue.imageViewsData.push(imageViewData);
            diskDownloadingQueue.imageViewsData.notify();
        }
    }

    private void AddToWebQueue(ImageView imageView, boolean isToBeScaled, int width, int height, float angle, View.OnClickListener onClickListener)
    {
        ImageViewData imageViewData = new ImageViewData(imageView, (String) imageView.getTag(R.id.IMAGE_ID), (String) imageView.getTag(R.id.IMAGE_URL), isToBeScaled, width, height, angle, onClickListener);
        webDownloadingQueue.Clean(imageView);
        synchronized(webDownloadingQueue.imageViewsData)
        {
            webDownloadingQueue.imageViewsData.push(imageViewData);
            webDownloadingQueue.imageViewsData.notify();
        }
    }

    /**
     * Called from worker threads. The UI update is posted to the activity's UI thread through
     * BitmapDisplayer.
     */
    private void displayBitmap(Activity activity, ImageViewData imageViewData, Bitmap bitmapToDisplay)
    {
        ImageView imageView = imageViewData.imageView;
        View.OnClickListener onClickListener = imageViewData.onClickListener;
        
        String imageID = (String) imageView.getTag(R.id.IMAGE_ID);
        // The view may have been rebound to another image while this request was in flight; then
        // its current ID differs from the one recorded at enqueue time, and the result is dropped.
        boolean tagValid = (imageID != null && imageID.equals(imageViewData.imageID));
        if (tagValid)
        {
            BitmapDisplayer bitmapDisplayer = new BitmapDisplayer(bitmapToDisplay, imageView, onClickListener);
            activity.runOnUiThread(bitmapDisplayer);
        }
        else
        {
            //this image is meant to be displayed on another imageView... possibly in the next batch.
            Log.d(imageID + " - TAG (IMAGE_ID) INVALID, DISCARDING");
        }
    }

    /**
     * Returns the full response body, or null on any IOException. The null makes the web thread
     * display nopic.
     */
    private byte[] DownloadImage(ImageViewData imageViewData)
    {
        try
        {
            InputStream inputStream = new URL(imageViewData.imageURL).openStream();
            byte[] bytes = FileUtils.inputStreamToByteArray(inputStream);
            Log.d("WEB HIT: " + imageViewData.imageID);
            return bytes;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            // Opening a URL stream throws FileNotFoundException for a missing resource such as an
            // HTTP 404, so the ID is remembered to skip future downloads.
            synchronized (cache404)
            {
                cache404.add(imageViewData.imageID);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Snapshot of one display request, carried unchanged from stage to stage when a stage
     * re-queues it.
     */
    class ImageViewData
    {
        public String imageID;
        public String imageURL;
        public ImageView imageView;
        public int imageWidth;
        public int imageHeight;
        public boolean isToBeScaled;
        public float rotateAngle;
        public View.OnClickListener onClickListener;

        public ImageViewData(ImageView imageView, String imageID, String imageURL, boolean isToBeScaled, int width, int height, float angle, View.OnClickListener onClickListener)
        {
            this.imageView = imageView;
            this.imageID = imageID;
            this.imageURL = imageURL;
            this.isToBeScaled = isToBeScaled;
            this.imageWidth = width;
            this.imageHeight = height;
            this.rotateAngle = angle;
            this.onClickListener = onClickListener;
        }
    }
    
    /**
     * Runs on the UI thread. A null bitmap shows nopic, and the listener is attached only when a
     * bitmap is shown.
     */
    class BitmapDisplayer implements Runnable 
    {
        Bitmap bitmap;
        public View.OnClickListener onClickListener;
        ImageView imageView;
    
        public BitmapDisplayer(Bitmap bitmap, ImageView imageView, View.OnClickListener onClickListener) 
        {
            this.bitmap = bitmap;
            this.imageView = imageView;
            this.onClickListener = onClickListener;
        }
    
        @Override
        public void run() 
        {
            if (bitmap != null)
            {
                imageView.setImageBitmap(bitmap); 
                if (this.onClickListener != null)
                {
                    imageView.setOnClickListener(this.onClickListener);
                }
            }
            else
            {
                imageView.setImageResource(nopic);
            }
        }
    }
    
    //#################################################################################
    // InMemoryOpQueue
    class InMemoryOperationQueue
    {
        /**
         * A Stack is popped last-in first-out, so the most recently requested view is served
         * first.
         */
        public Stack<ImageViewData> imageViewsData = new Stack<ImageViewData>();
        /**
         * Takes the shared stack's monitor so removal cannot interleave with a push or a pop.
         */
        public void Clean(ImageView imageView)
        {
            synchronized(inMemoryOperationQueue.imageViewsData)
            {
                for(int i = 0; i < imageViewsData.size();)
                {
                    ImageViewData imageViewData = imageViewsData.get(i);
                    if(imageViewData != null && imageViewData.imageView == imageView)
                    {
                        // The index is not advanced after removal, because the next element has
                        // shifted into position i.
                        imageViewsData.remove(i);
                    }
                    else
                    {
                        i++;
                    }
                }
            }
        }
    }
    
    //#################################################################################
    // DiskDownloadingQueue
    class DiskDownloadingQueue
    {
        public Stack<ImageViewData> imageViewsData = new Stack<ImageViewData>();
        public void Clean(ImageView imageView)
        {
            synchronized(diskDownloadingQueue.imageViewsData)
            {
                for(int i = 0; i < imageViewsData.size();)
                {
                    ImageViewData imageViewData = imageViewsData.get(i);
                    if(imageViewData != null && imageViewData.imageView == imageView)
                    {
                        imageViewsData.remove(i);
                    }
                    else
                    {
                        i++;
                    }
                }
            }
        }
    }

    //#################################################################################
    // WebDownloadingQueue
    class WebDownloadingQueue
    {
        public Stack<ImageViewData> imageViewsData = new Stack<ImageViewData>();
        public void Clean(ImageView imageView)
        {
            synchronized(webDownloadingQueue.imageViewsData)
            {
                for(int i = 0; i < imageViewsData.size();)
                {
                    ImageViewData imageViewData = imageViewsData.get(i);
                    if(imageViewData != null && imageViewData.imageView == imageView)
                    {
                        imageViewsData.remove(i);
                    }
                    else
                    {
                        i++;
                    }
                }
            }
        }
    }

    //#################################################################################
    // InMemoryOperationThread
    class InMemoryOperationThread extends Thread
    {
        /**
         * Daemon, so it never keeps the process alive; minimum priority keeps it behind UI work.
         */
        public InMemoryOperationThread()
        {
            this.setName("InMemoryOperationThread");
            this.setDaemon(true);
            this.setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run()
        {
            try
            {
                // Loop shape shared by all three threads: wait until the stack is non-empty, pop
                // one request under the lock, process it outside the lock, then stop if the thread
                // was interrupted.
                while(true)
                {
                    Log.d("============== IN memeory thread");
                    synchronized(inMemoryOperationQueue.imageViewsData)
                    {
                        // An if rather than a while: after a wake-up with an empty stack, the size
                        // checks below skip the item and the loop waits again.
                        if (inMemoryOperationQueue.imageViewsData.size() == 0)
                        {
                            inMemoryOperationQueue.imageViewsData.wait();
                        }
                    }
                    
                    // The first check runs without the lock, and Clean on the UI thread can empty
                    // the stack before the pop, so the check is repeated under the lock.
                    if (inMemoryOperationQueue.imageViewsData.size() != 0)
                    {
                        ImageViewData imageViewData;
                        synchronized(inMemoryOperationQueue.imageViewsData)
                        {
                            if (inMemoryOperationQueue.imageViewsData.size() == 0)
                            {
                                continue;
                            }
                            imageViewData = inMemoryOperationQueue.imageViewsData.pop();
                        }
    
                        // The activity is checked before each item, so requests left over when the
                        // activity finishes are dropped rather than displayed.
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing())
                        {
                            // The entry may have been evicted since enqueueing. A miss sends the
                            // request back to the disk stage, which registers the file again.
                            File file = cache.get(imageViewData.imageID);
                            boolean inMemoryCached = (file != null && file.length() > 0);
                        
                            if (inMemoryCached)
                            {
                                Bitmap bitmap = null;
                                boolean cacheFileCorrupted = false;
                                try
                                {
                                    // decodeStream returns null for undecodable data instead of
                                    // throwing. That null is not rotated; it reaches
                                    // BitmapDisplayer and shows nopic.
                                    FileInputStream fileInputStream = new FileInputStream(file);
                                    try
                                    {
                                        bitmap = BitmapFactory.decodeStream(fileInputStream);
                                    }
                                    finally
                                    {
                                        fileInputStream.close();
                                    }
                                    if (bitmap != null && imageViewData.rotateAngle != 0)
                                    {
                                        bitmap = RotateBitmap(bitmap, imageViewData.rotateAngle,  imageViewData.imageWidth, imageViewData.imageHeight);
                                    }
                                    Log.d("=================== displaying");
                                    displayBitmap(activity, imageViewData, bitmap);
                                }
                                catch (Exception e)
                                {
                                    cacheFileCorrupted = true;
                                    Log.d("HttpImageCache: inMemoryOperationThread -> inside catch -> file is corrupted - > adding to disk queue"); 
                                }
                                
                                // The re-queue happens outside the try so a failure to read or
                                // decode the file, such as a file deleted by clearDiskCache, is
                                // retried through the disk stage; there a zero-length result leads
                                // to a fresh download.
                                if (cacheFileCorrupted)
                                {
                                    AddToDiskQueue(imageViewData.imageView, imageViewData.isToBeScaled, imageViewData.imageWidth, imageViewData.imageHeight, imageViewData.rotateAngle, imageViewData.onClickListener);
                                }
                            }
                            else
                            {
                                // Not in memory anymore, so the disk stage re-registers the file
                                // or sends the request on to the web.
                                AddToDiskQueue(imageViewData.imageView, imageViewData.isToBeScaled, imageViewData.imageWidth, imageViewData.imageHeight, imageViewData.rotateAngle, imageViewData.onClickListener);
                            }
                        }
                        else
                        {
                            Log.d("*** not displaying image, since activity doesn't exists/is finishing");
                        }
                    }
                    if(Thread.interrupted())
                    {
                        break;
                    }
                }
    
                Log.d("InMemoryOperationThread stopped!");
            }
            catch (InterruptedException e)
            {
            }
        }
    }
    
    //#################################################################################
    // DiskDownloadingThread
    class DiskDownloadingThread extends Thread
    {
        public DiskDownloadingThread()
        {
            this.setName("DiskDownloadingThread");
            this.setDaemon(true);
            this.setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run()
        {
            try
            {
                while(true)
                {
                    synchronized(diskDownloadingQueue.imageViewsData)
                    {
                        if (diskDownloadingQueue.imageViewsData.size() == 0)
                        {
                            diskDownloadingQueue.imageViewsData.wait();
                        }
                    }
                    
                    if (diskDownloadingQueue.imageViewsData.size() != 0)
                    {
                        ImageViewData imageViewData;
                        synchronized(diskDownloadingQueue.imageViewsData)
                        {
                            if (diskDownloadingQueue.imageViewsData.size() == 0)
                            {
                                continue;
                            }
                            imageViewData = diskDownloadingQueue.imageViewsData.pop();
                        }
                        
                        Activity activity = (Activity) context;
                        if (activity == null || activity.isFinishing())
                        {
                            Log.d("*** not displaying image, since activity doesn't exists/is finishing");
                        }
                        else
                        {
                            // The file name is the image ID, which matches the name the web thread
                            // writes.
                            File file = new File(cacheDir, imageViewData.imageID);
                        
                            // length() is 0 for a missing file too, so both missing and empty
                            // files count as misses.
                            boolean diskCached = (file.length() > 0);
                            if (diskCached)
                            {
                                Log.d("DISK HIT: " + imageViewData.imageID);
                                // Registering the file lets the next displayScaled for this ID
                                // take the memory path, and may evict older entries.
                                cache.put(imageViewData.imageID, file);
                                Log.d("PUTTING INTO LRU_CACHE: " + imageViewData.imageURL + " in memory cache from disk. Total size of this cache is " + cache.size()/1024 + "KB.");
                                // Display itself happens only in the memory stage, so a disk hit
                                // always travels on to the memory queue.
                                AddToInMemoryOperationQueue(imageViewData.imageView, imageViewData.isToBeScaled, imageViewData.imageWidth, imageViewData.imageHeight, imageViewData.rotateAngle, imageViewData.onClickListener);
                            }
                            else
                            {
                                // Removes an empty leftover so later existence checks in
                                // displayScaled stop routing this ID to disk.
                                file.delete();
                                AddToWebQueue(imageViewData.imageView, imageViewData.isToBeScaled, imageViewData.imageWidth, imageViewData.imageHeight, imageViewData.rotateAngle, imageViewData.onClickListener);
                            }
                        }
                    }
                    
                    if(Thread.interrupted())
                    {
                        break;
                    }
                }

                Log.d("DiskDownloadingThread stopped!");
            }
            catch (InterruptedException e)
            {
            }
        }
    }
    //#################################################################################
    // WebDownloadingThread
    class WebDownloadingThread extends Thread
    {
        public WebDownloadingThread()
        {
            this.setName("WebDownloadingThread");
            this.setDaemon(true);
            this.setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run()
        {
            try
            {
                while(true)
                {
                    synchronized(webDownloadingQueue.imageViewsData)
                    {
                        if (webDownloadingQueue.imageViewsData.size() == 0)
                        {
                            webDownloadingQueue.imageViewsData.wait();
                        }
                    } 

                    if (webDownloadingQueue.imageViewsData.size() != 0)
                    {
                        ImageViewData imageViewData;
                        synchronized(webDownloadingQueue.imageViewsData)
                        {
                            if (webDownloadingQueue.imageViewsData.size() == 0)
                            {
                                continue;
                            }
                            imageViewData = webDownloadingQueue.imageViewsData.pop();
                        }
                        
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing())
                        {
                            // A blocking network read on this thread, so web requests are handled
                            // one at a time.
                            byte[] bytes = DownloadImage(imageViewData);
                            if (bytes == null)
                            {
                                //Image downloading failed apparently.
                                Bitmap emptyBitmap = BitmapFactory.decodeResource(activity.getResources(), nopic);
                                displayBitmap(activity, imageViewData, emptyBitmap); 
                            }
                            else
                            {
                                Bitmap bitmap;
                                if (imageViewData.isToBeScaled)
                                {
                                    // decode bounds
                                    BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                                    decodeOptions.inJustDecodeBounds = true;
                                    // With inJustDecodeBounds only the size is read and no pixels
                                    // are allocated. For data it cannot decode, outWidth and
                                    // outHeight are -1, and -1 / 2 is 0 in Java, so the loop exits
                                    // at once with scale 1.
                                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
                                    int widthTmp = decodeOptions.outWidth;
                                    int heightTmp = decodeOptions.outHeight;
                                    // Halves while both halves stay non-zero and at least the target size,
                                    // giving a power of two. For example, 2000x1500 with a 400x300
                                    // target: 1000x750 gives scale 2, 500x375 gives scale 4, then
                                    // 250 < 400 stops. inSampleSize 4 then decodes 500x375.
                                    int scaledownScale = 1;
                                    while(true)
                                    {
                                        if ((widthTmp / 2 < imageViewData.imageWidth) || (heightTmp / 2 < imageViewData.imageHeight) || (widthTmp / 2 == 0) || (heightTmp / 2 == 0))
                                        {
                                            break;
                                        }
                                        widthTmp /= 2;
                                        heightTmp /= 2;
                                        scaledownScale *= 2;
                                    }
                                
                                    // decode for real
                                    decodeOptions = new BitmapFactory.Options();
                                    // inSampleSize N decodes roughly one pixel in N per side, so
                                    // memory drops by about N squared; 4 uses about a sixteenth.
                                    decodeOptions.inSampleSize = scaledownScale;
                                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
                                }
                                else
                                {
                                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, new BitmapFactory.Options());
                                }
                            
                            
                                if(bitmap == null)
                                {
                                    Bitmap emptyBitmap = BitmapFactory.decodeResource(activity.getResources(), nopic);
                                    displayBitmap(activity, imageViewData, emptyBitmap);
                                }
                                else
                                {
                                    //If no error occured, save the file to the cache directory...
                                    try
                                    {
                                        // Overwrites any existing file for this ID. The saved
                                        // image is the downsampled bitmap re-encoded as PNG, not
                                        // the downloaded bytes.
                                        FileOutputStream out = new FileOutputStream(new File(cacheDir, imageViewData.imageID));
                                        try
                                        {
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                            out.flush();
                                        }
                                        finally
                                        {
                                            out.close();
                                        }
                                        // After a successful save the request goes through the
                                        // disk and then the memory stage, so display uses the
                                        // saved file rather than this bitmap.
                                        AddToDiskQueue(imageViewData.imageView, imageViewData.isToBeScaled, imageViewData.imageWidth, imageViewData.imageHeight, imageViewData.rotateAngle, imageViewData.onClickListener);
                                    }
                                    catch(FileNotFoundException e)
                                    {
                                        Log.d("FileNotFoundException: Unable to save image into sdcard: displaying it directly.");
                                        // When saving fails, the decoded bitmap is shown directly,
                                        // and nothing is cached for this ID.
                                        displayBitmap(activity, imageViewData, bitmap);
                                        e.printStackTrace();
                                    }
                                    catch(IOException e)
                                    {
                                        Log.d("IPOException: Unable to save image into sdcard: displaying it directly.");
                                        displayBitmap(activity, imageViewData, bitmap);
                                        e.printStackTrace();
                                    }
                                } 
                            }
                        }
                    }
                    
                    // Thread.interrupted clears the flag while reading it; an interrupt that
                    // arrives during wait() ends the thread through the catch below.
                    if(Thread.interrupted())
                    {
                        break;
                    }
                }
    
                Log.d("WebDownloadingThread stopped!");
            }
            catch (InterruptedException e)
            {
            }
        }
    }
}
