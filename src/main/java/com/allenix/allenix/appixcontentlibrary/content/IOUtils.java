package com.allenix.allenix.appixcontentlibrary.content;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import okhttp3.ResponseBody;

/**
 * Helper class to provide IO functionality
 */
public class IOUtils {
    private static final String TAG = "IOUtils";
    private static final String ERR_RENAME_FAIL = "could not rename temporary file";
    private static final String ERR_NO_UTF8 = "UTF-8 not supported";

    /**
     * Unpacks a given ZIP archive to the provided location
     * @param path The directory to which we want to unpack the files to
     * @param zipPath  The path to the downloaded ZIP file
     * @return true if the unpacking was successful
     */
    static boolean unpackZip(String path, String zipPath) {
        Log.d(TAG, "Unpack zip " + zipPath + " to path " + path);
        InputStream is;
        ZipInputStream zis = null;
        try {
            is = new FileInputStream(zipPath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            // One buffer is reused for every entry; only the first count bytes of each read are
            // written.
            byte[] buffer = new byte[1024];
            int count;

            // Entries must resolve inside the target directory, otherwise they could escape it (path traversal)
            String canonicalPath = new File(path).getCanonicalPath();
            while ((ze = zis.getNextEntry()) != null) {
                File destinationFile = new File(path, ze.getName());

                // Appending the separator makes a sibling directory that merely shares the prefix
                // fail: with target "/data/out", an entry resolving to "/data/out2/x" is rejected.
                if (!destinationFile.getCanonicalPath().startsWith(canonicalPath + File.separator)) {
                    throw new ZipException("Illegal name: " + ze.getName());
                }

                // If we are dealing with a directory the destination Directory will represent the
                // destinationFile, otherwise is the Directory that destinationFile is in.
                File destinationDirectory = ze.isDirectory() ? destinationFile : destinationFile.getParentFile();

                //Ensure destinationDirectory exists
                if (!(destinationDirectory.isDirectory() || destinationDirectory.mkdirs())) {
                    throw new FileNotFoundException("Failed to ensure directory :" + destinationDirectory.getAbsolutePath());
                }
                // no need to write the file out if it's a zip directory
                if (ze.isDirectory()) {
                    continue;
                }

                // Try-with-resources closes each output file before the next entry is read, even
                // when writing fails.
                try (
                        FileOutputStream fileOutputStream = new FileOutputStream(destinationFile);
                ) {
                    // read returns -1 at the end of the current entry, not the end of the archive.
                    while ((count = zis.read(buffer)) != -1) {
                        // We write to the file whatever the zip input stream has read in
                        fileOutputStream.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
            }
            zis.close();
        } catch (Exception e) {
            Log.e(TAG, "Could not extract zip : " + e.getMessage());
            e.printStackTrace();
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException ignore) {
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Creates a new folder at the given location and parents if not already existing
     * @param folderName that is to be created
     * @return true if the folder has been created or already exists
     */
    static boolean createFolder(String folderName) {
        File file = new File(folderName);
        if (!file.exists()) {
            Log.d(TAG, "Create folder " + folderName);
            return file.mkdirs();
        }
        return true;
    }

    /**
     * Delete the file at the given location, returns false if file not present
     * @param filePath the location of the file
     * @return true if file has been deleted
     */
    static boolean deleteFile(String filePath) {
        File file = new File(filePath);
        if(file.exists()) {
            Log.d(TAG, "Delete file " + filePath);
            return file.delete();
        }
        return false;
    }

    /**
     * Recursive and depth-first, so children are removed before their directory. The delete
     * results are ignored, so a failure is not reported.
     */
    static void deleteFolder(File target) {
        Log.d(TAG, "Delete folder " + target);
        if(target.isDirectory()) {
            for(File file : target.listFiles()) {
                deleteFolder(file);
            }
        }
        target.delete();
    }

    /**
     * Checks if a directory at given location exists
     * @param folderPath  path of the directory
     * @return true if the directory exists
     */
    static boolean directoryExists(String folderPath) {
        File file = new File(folderPath);
        return file.exists() && file.isDirectory();
    }


    /**
     * Writes InputStream of a response to disk (needed for UFC content packages)
     * @param body The ResponseBody from a Retrofit2 call
     * @param downloadPath The location where to write the data to disk
     * @return true when the writing was successful
     */
    static boolean writeResponseBodyToDisk(ResponseBody body, String downloadPath) {
        return writeResponseBodyToDisk(body, downloadPath, null);
    }

    /**
     * Writes InputStream of a response to disk (needed for UFC content packages)
     * @param body The ResponseBody from a Retrofit2 call
     * @param downloadPath The location where to write the data to disk
     * @param downloadProgressListener The download progress listener, notifies when new download
     *                                 percentage is available
     * @return true when the writing was successful
     */
    static boolean writeResponseBodyToDisk(ResponseBody body, String downloadPath,
                                            EventManager.DownloadProgressListener downloadProgressListener) {
        try {
            Log.i(TAG, "File to download to: " + downloadPath);
            File fileOut = new File(downloadPath);

            if (fileOut.exists()) fileOut.delete();

            byte data[] = new byte[4096];
            long contentLength = body.contentLength();
            long total = 0;
            int count;
            InputStream input = null;
            OutputStream output = null;
            try {
                input = body.byteStream();
                output = new FileOutputStream(fileOut);
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    total += count;
                    Log.d(TAG, "File download progress: " + total + " of " + contentLength);
                    // An unknown length (-1) gives no percentage.
                    if (downloadProgressListener != null && contentLength > 0) {
                        // Multiplying before dividing keeps precision in long arithmetic: 100 *
                        // 2048 / 8192 = 25, while 2048 / 8192 * 100 would give 0.
                        int progress = (int) (100 * total / contentLength);
                        downloadProgressListener.onProgressUpdated(progress);
                    }
                }

                output.flush();
                Log.i(TAG, "Downloaded: " + downloadPath);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A missing source is only logged and the method returns normally; stream errors propagate as
     * IOException.
     */
    public static void copyFile(String sourcePath, String destinationDirectory, String fileName) throws IOException {
        File source = new File(sourcePath); // Your source file
        File destDir = new File(destinationDirectory); // Your destination directory
        if (!destDir.exists()) {
            destDir.mkdirs(); // Create the destination directory if it doesn't exist
        }
        File destFile = new File(destDir, fileName); // Your destination file

        Log.e("Destination", "File: "+destFile.getAbsolutePath());
        if (source.exists()) {
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(destFile)) {

                byte[] buffer = new byte[1024];
                int length;
                // read never returns 0 for a non-empty buffer, so the loop ends only at -1.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            }

        }else{
            Log.e("Source", "Source file does not exist");
        }
    }

    /**
     * Moves a file from one path to another.
     * @param from the start file path
     * @param to the target path of the file
     */
    static void moveFile(String from, String to) {
        Log.w(TAG, "Move " + from + " to " + to);
        File fromFile = new File(from);
        File toFile = new File(to);

        // on Android the rename function which is available on java.io.File cannot move files between
        // directories where one is application storage and the other external or internal storage
        if (!fromFile.renameTo(toFile)) {
            Log.w(TAG, "Could not move " + from + " to " + to);
        }
    }

    /**
     * Turns the given InputStream into a String, expects the content to be UTF-8.
     * @param inputStream the InputStream to be closed automatically
     * @return the contents of the stream as a String
     * @throws IOException when the InputStream cannot be read properly or is not UTF-8 encoded
     */
    public static String toString(InputStream inputStream) throws IOException {
        final char[] buffer = new char[1024];
        StringBuilder out = new StringBuilder();
        // Closing the reader also closes the given InputStream.
        try (Reader in = new InputStreamReader(inputStream, "UTF-8")) {
            int read;
            do {
                read = in.read(buffer, 0, buffer.length);
                // A read of 0 appends nothing; the loop stops only when read returns -1.
                if (read>0) {
                    out.append(buffer, 0, read);
                }
            } while (read>=0);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, ERR_NO_UTF8, e);
            // The cause is logged, but callers receive a plain IOException without it.
            throw new IOException(ERR_NO_UTF8);
        }
        return out.toString();
    }
}
