package com.ixritix.cern.rhinorhinoceros.utils;

import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The output folder is stored encoded, as the document-tree URI that the folder picker returns,
 * e.g. content://com.android.externalstorage.documents/tree/primary%3AMovies. Files and the
 * MediaRecorder need its file-system path.
 */
public class PathConvertor {

    /**
     * "primary:<folder>" is a folder of the shared storage; other volumes are mounted under /storage.
     */
    public static String getFilesDirectory(String encodedPath) {
        String[] volumeAndFolder = DocumentsContract.getTreeDocumentId(Uri.parse(encodedPath)).split(":", 2);
        File volume = volumeAndFolder[0].equals("primary")
                ? Environment.getExternalStorageDirectory() : new File("/storage", volumeAndFolder[0]);
        return new File(volume, volumeAndFolder.length > 1 ? volumeAndFolder[1] : "").getPath();
    }

    /**
     * A new file in the output folder, named by the date and time, with the format as extension.
     * The folder is made when missing.
     */
    public static String getOutputFilePath(String encodedPath, String format) {
        File folder = new File(getFilesDirectory(encodedPath));
        folder.mkdirs();
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(folder, name + "." + format).getPath();
    }
}
