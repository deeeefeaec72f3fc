package com.quanetra.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.zip.ZipInputStream;

/**
 * Provides utility methods for working with files and file I/O.
 *
 */
public class FileUtils {

    private static final int EOF = -1;
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    /**
     *
     * Returns a byte array representing the given input stream's data.
     *
     * @param in the stream to read data from
     * @return a byte array containing the stream's data
     */
    public static byte[] inputStreamToByteArray(final InputStream in) {
        // Returns null on IOException. The input stream is closed here in either case.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] byeArray = null;
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        try {
            for (int read = 0; (read = in.read(buffer)) != EOF;)
                out.write(buffer, 0, read);
            byeArray = out.toByteArray();
        } catch (IOException e) {
            Log.d("FileUtils: IOException in converting inputStreamToByteArray");
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
        return byeArray;
    }

    /**
     * Copies the file from the source path to the target path.
     *
     * @param fromPath
     * @param toPath
     * @throws IOException
     */
    public static void copy(String fromPath, String toPath) throws IOException {
        try (InputStream in = new FileInputStream(new File(fromPath))) {
            // An existing file at toPath is overwritten.
            write(in, toPath);
        }
    }

    /**
     * Writes the rest of the stream to the file at toPath. The stream is left open for the
     * caller to close.
     */
    private static void write(InputStream in, String toPath) throws IOException {
        try (OutputStream out = new FileOutputStream(toPath)) {
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            for (int read = 0; (read = in.read(buffer)) != EOF; )
                out.write(buffer, 0, read);

            out.flush();
        }
    }

    /**
     * Moves the file from the source path to the target path, and deletes the
     * file from the original folder.
     *
     * @param fromPath
     * @param toPath
     * @throws IOException
     */
    public static void move(String fromPath, String toPath) throws IOException {
        File file = new File(fromPath);
        // renameTo can fail, for example across mount points. The fallback copies and then deletes
        // the source, ignoring the delete result.
        boolean renamed = file.renameTo(new File(toPath));
        if (!renamed) {
            copy(fromPath, toPath);
            file.delete();
        }
    }

    public static void unzip(InputStream inputStream, String toPath) throws IOException {
        try (ZipInputStream in = new ZipInputStream(inputStream)) {
            // Only the first zip entry is extracted, into the single file at toPath. For an archive
            // with no entries, read returns -1 at once and an empty file is written.
            in.getNextEntry();
            write(in, toPath);
        }
    }

    /**
     * Takes the text after the last slash and collapses each run of non-word characters into one
     * underscore, e.g. "a/b/my-img.png" gives "my_img_png". Returns the literal string "null" when
     * there is nothing to use.
     */
    public static String parseURLForImageName(String imageURL) {
        String imageName = "null";
        if (imageURL != null && imageURL.trim().length() > 0) {
            int lastSlash = imageURL.lastIndexOf('/');
            String filename = imageURL.substring(lastSlash + 1);
            if (filename != null && filename.trim().length() > 0)
                imageName = filename.trim().replaceAll("\\W+", "_");
        }
        return imageName;
    }

    public static String getMd5Hash(String input) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Input is encoded with the platform default charset.
            byte[] digest = md.digest(input.getBytes());
            // Signum 1 keeps the digest positive. toString then drops leading zeros, which the
            // loop below restores.
            BigInteger bigInt = new BigInteger(1, digest);
            result = bigInt.toString(16);
            // pad with leading zeros to 32 hex digits
            while (result.length() < 32) result = "0" + result;
        } catch (NoSuchAlgorithmException e) {
        }
        // Returns null if MD5 is unavailable.
        return result;
    }

    public static void recordLogs() {
        // Runs on its own thread until the process output ends. It truncates log.txt in external
        // storage.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File outputFile = new File(Environment.getExternalStorageDirectory(), "log.txt");
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    OutputStreamWriter osw = new OutputStreamWriter(fos);
                    try {
                        int id = android.os.Process.myPid();
                        String filter = "logcat grep \"(" + id + ")\"";
                        Process process = Runtime.getRuntime().exec(filter);
                        BufferedReader bufferedReader = new BufferedReader(
                                                                           new InputStreamReader(process.getInputStream()), 1024);
                        String logLine;

                        while ((logLine = bufferedReader.readLine()) != null) {
                            if (logLine.length() == 0) {
                                continue;
                            }
                            if (logLine.contains("UALib"))
                                continue;

                            // Skips UALib lines and keeps only lines containing this process id, each
                            // prefixed with the current date.
                            if (logLine.contains(String.valueOf(id))) {
                                String dataToSave = new Date() + "  " + logLine;
                                osw.append(dataToSave + "\n");
                            }
                        }
                    } finally {
                        osw.close();
                        fos.close();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
