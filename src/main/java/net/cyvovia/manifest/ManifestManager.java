package net.cyvovia.manifest;

import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import net.cyvovia.metadata.MetadataRequest;
import net.cyvovia.metadata.MetadataRequestCallback;
import net.cyvovia.root.RootStub;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Manifest Manager is responsible for the retrieval and persistence of the Manifest. 
 * It is to be used as a singleton, and every instance of a Manifest object used within 
 * the application is aquired from this class.
 */
public class ManifestManager {
    
    /** Log tag for LogCat Messages */
    private static final String LOG_TAG = "ManifestManager";
    
    /** The one and only instance of Manifest in the application */
    private static Manifest MANIFEST = null;

    /** 
     * Restrict constructing a ManifestManager. Should never go off 
     */
    @SuppressWarnings("unused")
    private ManifestManager() {}
    
    /**
     * Obtains the one and only Manifest in this Application. If the Manifest contains the 
     * key <code>newManifestUrl</code> in the configuration, then the given URL will be connected to 
     * to a Metadata Request. If the Metadata Response is a successful string, is will be persisted to 
     * disk (overwriting the current manifest.json if it exists), and scheduled to be used at the next 
     * run time of the application 
     * @return The Manifest for this application, or null if the packed in manifest cannot be read
     */
    public synchronized static Manifest getManifest() {
        // Built lazily under the class lock, so only one thread builds it. Failures return null
        // without setting MANIFEST, so the next call tries the whole read again.
        if (MANIFEST == null) {
            final String packedInManifestStr;
            try {
                final AssetManager assMan = RootStub.getInstance().getAssets();
                final InputStream packedInInput = assMan.open("manifest.json");
                try {
                    final byte[] packedInBytes = new byte[packedInInput.available()];
                    packedInInput.read( packedInBytes );
                    packedInManifestStr = new String( packedInBytes, "UTF-8" ); 
                } finally {
                    packedInInput.close();
                }
            } catch (final IOException ioe ) {
                Log.e(LOG_TAG, "getManifest", ioe);
                return null;
            }
            final Manifest packedInManifest;
            try {
                // The packed-in manifest is always parsed, even when a disk copy exists. Its
                // config is the base for the merge, and the whole manifest is the fallback when
                // the disk copy is invalid.
                packedInManifest = ManifestReader.readManifest( packedInManifestStr );
            } catch ( final ManifestException me ) {
                Log.e(LOG_TAG, "getManifest", me);
                return null;
            }
            final JSONObject packedInConfig = packedInManifest.getConfig();
            
            // If there is a manifest.json file in the android cache directory, then use 
            // that manifest, with its config merged over the packed in config
            final String diskManifestStr = readManifestContentsFromDisk();
            if (diskManifestStr != null) {
                try {
                    final Manifest diskManifest = ManifestReader.readManifest(diskManifestStr);
                    final JSONObject diskConfig = diskManifest.getConfig();
                    // Disk keys overwrite packed-in keys, and keys found only in the packed-in
                    // config are kept. For example, packed {appId:"A", station:"X"} merged with
                    // disk {station:"Y"} gives {appId:"A", station:"Y"}.
                    final Iterator<String> iter = diskConfig.keys();
                    while( iter.hasNext() ) {
                        final String key = iter.next();
                        try {
                            packedInConfig.put( key, diskConfig.get(key));
                        } catch (final JSONException jsone){
                            // Will not go off
                        }
                    }
                    // Only the config is merged. The disk manifest's tab items, displayables and
                    // selectors are used as they are.
                    diskManifest.setConfig(packedInConfig);
                    MANIFEST = diskManifest;
                } catch (final ManifestException me) {
                    Log.w(LOG_TAG, "getManifest", me);
                    // An unparseable or invalid disk manifest falls back to the packed-in one. The
                    // file is left in place and is parsed again on the next process start.
                    MANIFEST = packedInManifest;
                }
            } else {
                MANIFEST = packedInManifest;
            }
            
            // Read from the merged config, so a disk manifest can change or add the URL. A missing
            // key gives null and no request is made.
            final String newManifestUrl = MANIFEST.getConfig().optString("newManifestUrl", null);
            if (newManifestUrl != null) {
                try {
                    // The request runs once per process, after MANIFEST is already set. A new
                    // manifest it saves only takes effect on the next process start.
                    new ManifestRequest(new URL(newManifestUrl), MANIFEST).request();
                } catch (final MalformedURLException murle){
                    Log.w(LOG_TAG, "getManifest", murle);
                }
            }
        }
        return MANIFEST;
    }
    
    /**
     * Returns the manifest contents found on disk, null will be returned if the file is not there or 
     * cannot be read
     * @return The manifest contents found inside the manifest.json file in the Android cache directory, 
     * or null of the file cannot be found or the contents cannot be read
     */
    private static String readManifestContentsFromDisk() {
        final File cacheDir = RootStub.getInstance().getCacheDir();
        // Must match the path built in writeManifestContentsToDisk, or a downloaded manifest will
        // never be found.
        final File manifestFile = new File( cacheDir.getAbsolutePath() + File.separatorChar + "manifest.json" );
        String contents;
        if (manifestFile.exists()) {
            Log.i(LOG_TAG, "readManifestContentsFromDisk: manifest.json found");
            try {
                final FileInputStream fis = new FileInputStream(manifestFile);
                try {
                    final byte[] inputBuff = new byte[fis.available()];
                    fis.read( inputBuff );
                    contents = new String( inputBuff, "UTF-8" );
                } finally {
                    fis.close();
                }
            } catch ( final IOException ioe ) {
                Log.w(LOG_TAG, "readManifestContentsFromDisk", ioe);
                contents = null;
            }
        } else {
            Log.i(LOG_TAG, "readManifestContentsFromDisk: No manifest.json found");
            contents = null;
        }
        return contents;
    }
    
    /**
     * Writes the given manifest contents to the manifest.json file in the Android Cache directory
     * @param manifestContents The contents to write to the manifest.json file
     */
    private static void writeManifestContentsToDisk(final String manifestContents) {
        final File cacheDir = RootStub.getInstance().getCacheDir();
        final File manifestFile = new File( cacheDir.getAbsolutePath() + File.separatorChar + "manifest.json" );
        if (manifestFile.exists()){
            // Any existing file is removed first, so a shorter response leaves no old bytes
            // behind.
            manifestFile.delete();
        }
        try {
            manifestFile.createNewFile();
            final FileOutputStream fos = new FileOutputStream(manifestFile);
            try {
                final byte[] outputBuff = manifestContents.getBytes();
                fos.write( outputBuff );
            } finally {
                fos.close();
            }
        } catch ( final IOException ioe ){
            Log.w(LOG_TAG, "writeManifestContentsToDisk", ioe);
        }
    }
    
    /**
     * Callback for a Manifest Metadata Request 
     */
    private static class ManifestRequest implements MetadataRequestCallback {
        
        /** The url to request */
        private URL url;
        
        /** The manifest to obtain metadata from */
        private Manifest manifest;
        
        /**
         * Constructs a new ManifestRequest around the given url and manifest
         * @param url The url that will be requested
         * @param manifest The manifest to obtain metadata from
         */
        public ManifestRequest(final URL url, final Manifest manifest){
            this.url = url;
            this.manifest = manifest;
        }
        
        /**
         * Request the given url in this Manifest Request with metadata parameters
         */
        public void request() {
            try {
                // Keys and values are paired by index, so both arrays must keep the same order and
                // length.
                final String[] paramKeys = {"appId", "codeVersion", "systemVersion", "model", "manifestVersion", "station"};
                final String[] paramVals = {
                        manifest.getConfig().optString("appId", "NONE"), 
                        RootStub.getInstance().getPackageManager().getPackageInfo(RootStub.getInstance().getPackageName(), PackageManager.GET_META_DATA).versionName,
                        Integer.toString(Build.VERSION.SDK_INT),
                        Build.MODEL,
                        manifest.getConfig().optString("manifestVersion", "NONE"),
                        manifest.getConfig().optString("station", "NONE")
                };
                final MetadataRequest request = new MetadataRequest(url, paramKeys, paramVals, this);
                request.request();
                
            } catch ( final PackageManager.NameNotFoundException nnfe ){
                // Will not go off
                Log.e(LOG_TAG, "request", nnfe);
                // Handled like a failed metadata request, which is a no-op.
                notGotMetadata();
            }
        }
        
        /**
         * Metadata request was successful, so we take the response string and persist to disk
         */
        @Override
        public void gotMetadata(final String metadataResponse) {
            // The response is saved without validation. It is only checked by readManifest at the
            // next start, which falls back to the packed-in manifest if it is invalid.
            writeManifestContentsToDisk(metadataResponse);
        }
        
        /**
         * A failed request leaves any existing disk manifest untouched.
         */
        @Override
        public void notGotMetadata() {
            // Its fine to do nothing with metadata request failure
        }
    }
    
    
}
