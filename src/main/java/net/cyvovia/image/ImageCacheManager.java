/*
 * Downloads remote images on one low-priority background thread and stores each one as a private
 * file named from the MD5 of its URL. The decoded bitmaps are kept in memory, keyed by that file
 * name. Callers go through requestImage, which either answers at once from memory or queues a
 * request. The worker thread drains the queue, hands each bitmap to the requesting LCCachedImage
 * and, at most every two minutes, sweeps the cache. imageCacheLock guards the bitmap map, the
 * expirable list and lastExpired, while the request queue is its own monitor for queuing, thread
 * start-up and wait/notify.
 */
package net.cyvovia.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.cyvovia.root.RootStub;

public class ImageCacheManager {

    //This is how old you want images to get before we sweep them away (two days, in seconds)
    private static final int MAX_CACHE_AGE = 60 * 60 * 48;
    //Largest cache size in bytes we'll allow before making room for new stuff
    private static final int MAX_CACHE_SIZE = 4 * 1024 * 1024;

    private static final String LOG_TAG = "ImageCacheManager";
    private static final String IMAGE_FILE_PREPEND = "img_";

    /**
     * Guards fileNameToImage, expirableFileNames and lastExpired, which both the calling threads
     * and the download thread touch.
     */
    private static final Object imageCacheLock = new Object();

    //Keep track of all known files to map their file names to the actual Bitmap in memory
    //so we're not going to disk or recreating a Bitmap ourselves.
    private static final Map<String, Bitmap> fileNameToImage = new HashMap<String, Bitmap>();

    //Keep a pointer of all image file names that expire
    private static final List<String> expirableFileNames = new LinkedList<String>();

    //The time last expired, in system millis
    private static long lastExpired = 0;
    
    static {
        synchronized (imageCacheLock) {
            // Runs at class load and decodes every file with the img_ prefix in the app files
            // directory into memory. These entries are not added to expirableFileNames, so the
            // sweep never deletes them for age or size; it only drops them if their file
            // disappears.
            final File cacheDir = RootStub.getInstance().getFilesDir();
            final File[] cacheFiles = cacheDir.listFiles(
                new FilenameFilter (){
                    public boolean accept(final File dir, final String filename) {
                        return filename.startsWith(IMAGE_FILE_PREPEND);
                    }
               }
            );
            Bitmap cacheImage;
            for (int i = 0; i < cacheFiles.length; i++) {
                cacheImage = BitmapFactory.decodeFile(cacheFiles[i].getAbsolutePath());
                fileNameToImage.put(cacheFiles[i].getName(), cacheImage);
            }
        }
    }

    /**
     * Answers from memory when it can, calling setImage on the caller's thread. Otherwise it
     * queues a download, and the result reaches cachedImage later on the download thread. A null
     * URL does nothing.
     */
    public static void requestImage(final LCCachedImage cachedImage, final URL imageUrl, final boolean expires) {        
        if (imageUrl != null) {
            final String filename = getFilename(imageUrl);
            Bitmap image = null;

            synchronized(imageCacheLock) {
                if(fileNameToImage.containsKey(filename)) {
                    image = fileNameToImage.get(filename);
                }
            }
            
            if(image != null) {
                //Already cached in memory
                cachedImage.setImage(image);
            }
            else {  //Queue a download of the image on the background thread
                final ImageDownloadRequest request =
                    new ImageDownloadRequest(imageUrl, cachedImage, expires);
                // The queue monitor also guards imageDownloadRunnable, so only one download thread
                // is created even when several callers queue at once.
                synchronized (imageDownloadRequestQueue) {
                    imageDownloadRequestQueue.add(request);

                    if (imageDownloadRunnable == null) {
                        imageDownloadRunnable = new ImageDownloadRunnable();
                        final Thread imageDownloadThread =
                            new Thread(imageDownloadRunnable, "ImageDownloadThread");
                        imageDownloadThread.setPriority(Thread.MIN_PRIORITY);
                        imageDownloadThread.start();
                    }

                    // Wakes the worker if it is in its timed wait on an empty queue. The worker
                    // checks for emptiness and waits inside this same monitor, so a request added
                    // here cannot be missed.
                    imageDownloadRequestQueue.notify();
                }
            }
        }
    }

    /** Private Helper Methods */

    private static final List<ImageDownloadRequest> imageDownloadRequestQueue =
        new LinkedList<ImageDownloadRequest>();
    private static ImageDownloadRunnable imageDownloadRunnable = null;

    /**
     * Builds img_ followed by the MD5 of the URL's string form in hex, so the same URL always maps
     * to the same file name. Each byte is masked with 0xFF to get 0 to 255 before hex conversion.
     * For example, byte -16 becomes 240 and appends "f0", while byte 10 appends just "a".
     */
    private static String getFilename(final URL imageUrl) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException nsae) {
            //This better exist at this point
        }
        digest.update(imageUrl.toString().getBytes());

        StringBuffer filenameBuff =
            new StringBuffer(ImageCacheManager.IMAGE_FILE_PREPEND.length() + 19);
        filenameBuff.append(ImageCacheManager.IMAGE_FILE_PREPEND);
        final byte[] digestBytes = digest.digest();
        for (int i = 0; i < digestBytes.length; i++) {
            filenameBuff.append(Integer.toHexString(digestBytes[i] & 0xFF));
        }

        return filenameBuff.toString();
    }

    /**
     * Plain holder for one queued download: the URL, the image object to notify, and whether the
     * saved file may later be swept.
     */
    private static class ImageDownloadRequest {
        public URL requestURL;
        public LCCachedImage cachedImage;
        public boolean expires;

        public ImageDownloadRequest(final URL aRequestURL, final LCCachedImage aCachedImage,
                                    final boolean aExpires) {
            requestURL = aRequestURL;
            cachedImage = aCachedImage;
            expires = aExpires;
        }
    }

    /**
     * Worker loop with no exit. Each pass takes at most one request, may then sweep, and waits up
     * to one minute if the queue is empty.
     */
    private static class ImageDownloadRunnable implements Runnable {

        public void run() {
            ImageDownloadRequest request;

            while(true) {

                request = null;
                
                synchronized(imageDownloadRequestQueue) {
                    if(imageDownloadRequestQueue.size() > 0) {
                        // The request is removed under the queue lock but processed outside it, so
                        // callers can keep queuing during a slow download.
                        request = imageDownloadRequestQueue.remove(0);
                    }
                }

                if(request != null) {

                    try {
                        final String filename = getFilename(request.requestURL);

                        // Checked again because an earlier queued request for the same URL may
                        // already have stored this file.
                        Bitmap image = null;
                        synchronized(imageCacheLock) {
                            if(fileNameToImage.containsKey(filename)) {
                                image = fileNameToImage.get(filename);
                            }
                        }

                        //Doesn't exist, lets create it
                        if(image == null) { 
                            // openFileOutput writes into the same files directory the static block
                            // scans, with MODE_PRIVATE access.
                            final FileOutputStream fos =
                                RootStub.getInstance().openFileOutput(filename, Context.MODE_PRIVATE);
                            try {
                                final URLConnection connection = request.requestURL.openConnection();
                                // Both timeouts are 120000 milliseconds: two minutes for
                                // connecting and two minutes for each blocking read.
                                connection.setConnectTimeout(120000);
                                connection.setReadTimeout(120000);

                                final InputStream imageFileInput = connection.getInputStream();
                                try {
                                    int readByte;
                                    // Copies one byte per read call until the stream returns -1 at
                                    // end of data.
                                    while((readByte = imageFileInput.read()) != -1) {
                                        fos.write(readByte);
                                    }
                                }
                                finally {
                                    imageFileInput.close();
                                }
                            }
                            finally {
                                fos.close();
                            }

                            // Decodes from the file just written, not from the network stream. If
                            // decodeFile returns null, that null is still stored and delivered.
                            image = BitmapFactory.decodeFile(
                                RootStub.getInstance().getFileStreamPath(filename).getAbsolutePath()
                            );

                            synchronized(imageCacheLock) {
                                fileNameToImage.put(filename, image);
                                // Only expirable downloads join the list, which makes them the
                                // only candidates for deletion by age or size.
                                if (request.expires == true) {
                                    expirableFileNames.add(filename);
                                }
                            }
                        }
    
                        // Runs on the download thread; LCImage.setImage posts the view update to
                        // the UI thread itself.
                        request.cachedImage.setImage(image);
                    }
                    catch(final IOException ioe) {
                        // A failure for one request is logged and the loop moves on. The requester
                        // keeps whatever image it already had.
                        Log.w(LOG_TAG, "ImageDownloadRunnable", ioe);
                    }
                }


                synchronized(imageCacheLock) {
                    // Sweeps at most once every two minutes (1000 * 60 * 2 = 120000 ms), measured
                    // from the end of the last sweep.
                    if ((lastExpired + (1000 * 60 * 2)) < System.currentTimeMillis()) {

                        //Lets figure out how much space each file is taking up and delete some stuff
                        long cacheSize = 0;
                        //Convert the MAX_CACHE_AGE to milliseconds since lastModify is as well
                        final long ageTimeOut = (System.currentTimeMillis() - (MAX_CACHE_AGE * 1000L));
                        File file;
                        // Iterator.remove lets entries be dropped from the map during the walk
                        // without a ConcurrentModificationException.
                        Iterator<Map.Entry<String, Bitmap>> iter =
                            fileNameToImage.entrySet().iterator();
                        while(iter.hasNext()) {
                            final Map.Entry<String, Bitmap> entry = iter.next();
                            file = RootStub.getInstance().getFileStreamPath(entry.getKey());

                            //Doesn't exist anymore, it's no longer contained in the cache
                            if(!file.exists()) {
                                expirableFileNames.remove(entry.getKey());
                                iter.remove();
                            }
                            //Too old, kill it
                            else if(file.lastModified() < ageTimeOut &&
                                    expirableFileNames.contains(entry.getKey()))
                            {
                                file.delete();
                                expirableFileNames.remove(entry.getKey());
                                iter.remove();
                            }
                            //Still valid, count its size
                            else {
                                // Non-expirable files land here too, so they count toward the size
                                // limit even though the trim below cannot delete them.
                                cacheSize += file.length();
                            }
                        }

                        //Old expirable images are gone now; delete the oldest expirable images
                        //until we're back under MAX_CACHE_SIZE
                        while(cacheSize > MAX_CACHE_SIZE && expirableFileNames.size() > 0) {
                            final String fileName = expirableFileNames.remove(0);
                            file = RootStub.getInstance().getFileStreamPath(fileName);
                            // The size is read before the delete, since a deleted file reports
                            // length 0.
                            cacheSize -= file.length();
                            file.delete();
                        }
                        lastExpired = System.currentTimeMillis();
                    }
                }

                try {
                    synchronized(imageDownloadRequestQueue) {
                        if (imageDownloadRequestQueue.size() == 0) {
                            // Waits up to one minute. A notify from requestImage ends the wait
                            // early, and the timeout lets the sweep run even when no new requests
                            // arrive.
                            imageDownloadRequestQueue.wait(1000 * 60);
                        }
                    }
                }
                catch (final InterruptedException ie) { }
            }
        }
    }
}
