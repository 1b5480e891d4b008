/*
 * Static helpers that pick storage locations for downloads and close streams without throwing.
 * Each location prefers external storage when it is mounted and otherwise falls back to
 * app-private directories, reading the context from MyApplication.appContext. getTmpDir holds the
 * partial .tmp files and getFileDir gives default save paths.
 */
package com.quamevio.dair.net.download;

import android.content.Context;
import android.os.Environment;

import com.quamevio.dair.MyApplication;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

class DownLoadUtils {

    private DownLoadUtils(){

    }

    /**
     * Ignores null and swallows IOException, so it can sit in finally blocks without replacing an
     * earlier exception.
     */
    static void IOSafeClose(Closeable closeable){
        try {
            if (closeable != null){
                closeable.close();
            }
        }catch (IOException e){
        }
    }

    /**
     * When mounted, uses the app's external files dir, or a path built under external storage if
     * that is null; otherwise the internal files dir. The directory is created if absent.
     */
    static File getFilePackage(){
        File fileRoot;
        Context context = MyApplication.appContext;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            fileRoot = context.getExternalFilesDir(null);
            if (fileRoot == null){
                String filePRoot = "/Android/data/" + context.getPackageName() + "/" + "files";
                fileRoot = new File(Environment.getExternalStorageDirectory().getPath() + filePRoot);
            }
        }else {
            fileRoot = context.getFilesDir();
        }

        if (!fileRoot.exists()){
            fileRoot.mkdirs();
        }
        return fileRoot;
    }

    /**
     * Same choice as getFilePackage, except that the fallback path ends in "temp" and the
     * unmounted case uses the cache dir.
     */
    static File getTmpDir(){
        File tmpDir;
        Context context = MyApplication.appContext;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            tmpDir = context.getExternalFilesDir(null);
            if (tmpDir == null){
                String tmpRoot = "/Android/data/" + context.getPackageName() + "/" + "temp";
                tmpDir = new File(Environment.getExternalStorageDirectory().getPath() + tmpRoot);
            }
        }else {
            tmpDir = context.getCacheDir();
        }
        if (!tmpDir.exists()){
            tmpDir.mkdirs();
        }
        return tmpDir;
    }

    /**
     * Returns a path only; the file itself is not created. The "DAirFolder" at the external
     * storage root is used when it exists or can be made.
     */
    static File getFileDir(String fileName){
        File finalFile;
        Context context = MyApplication.appContext;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "DAirFolder");
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            // If a plain file holds that name, it is deleted so the folder can be created in its
            // place.
            if (fileDir.isFile()) {
                fileDir.delete();
                fileDir.mkdirs();
            }
            // If the folder still cannot be made, the app's external files dir or a "download"
            // path under external storage is used instead.
            if (!fileDir.exists()) {
                fileDir = context.getExternalFilesDir(null);
                if (fileDir == null) {
                    String fRoot = "/Android/data/" + context.getPackageName() + "/" + "download";
                    fileDir = new File(Environment.getExternalStorageDirectory().getPath() + fRoot);
                }
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
            }
            finalFile = new File(fileDir, fileName);
        } else {
            finalFile = new File(context.getCacheDir(), fileName);
        }
        return finalFile;
    }
}
