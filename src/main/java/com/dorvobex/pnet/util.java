/*
 * Holds the SDK's shared state in static fields, along with the helpers its other classes call.
 * start must run first: it sets up the error log, builds the settings, config, prefs, secure and
 * app state stores, raises the start count, then calls PingScheduler.start. Until then the store
 * fields are null, so currentStartId throws, while isEnabled and isReportingEnabled answer false.
 * Every report and warn call goes to the error log under one tag, and encrypt and decrypt share
 * one key fixed when the class loads.
 */
package com.dorvobex.pnet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The SDK's static hub: its log, its stores, and the file, cipher, format and system calls of its parts.
public class util {
    private static final String REPORT_TAG = "report";

    /**
     * Created when the class loads but initialised only in start; getLogger hands out components
     * of this one log.
     */
    public static final zerr errorLog = new zerr();
    /**
     * Null until start assigns them; they are separate conf stores named settings, config, prefs
     * and secure, in that order.
     */
    public static conf settings, config, prefs, SecureStore;
    public static state appState;
    public static String buildName = null;
    public static String mode = "";

    /**
     * Callback for scan_dir, run once per entry with its directory, name, full path and the
     * caller's param; the returned int does not stop the scan.
     */
    public interface scan_cb {
        int run(String dir, String filename, String path, Object param);
    }

    // Starts the SDK: its log, its stores, this start's count and what runs from start-up.
    public static void start(Context context) {
        String pkg = context.getPackageName();
        errorLog.init(context, pkg, null, date_str() + " " + pkg + "\n", errorLog::set_ready);
        settings = new conf(context);
        config = new conf(context, "config");
        prefs = new conf(context, "prefs");
        SecureStore = new conf(context, "secure");
        appState = new state(context);
        // settings must exist before this line, since currentStartId reads it; a first start on a
        // fresh store reads 0 and saves 1, and the next start saves 2.
        settings.set(conf.START_ID, currentStartId() + 1);
        PingScheduler.start();
    }

    public static zerr.comp getLogger(String tag) {
        return errorLog.create_comp(tag);
    }

    // reports: with no report server they are written to the error log at their level
    public static void report(int level, String name, boolean force) {
        // The force flag is not consulted, so forced and normal reports are logged the same way.
        errorLog._zerr(REPORT_TAG, level, name);
    }

    public static void report(int level, String name, String info, String extra, boolean force) {
        // Parts are joined by single spaces, and a null part is written as the word null.
        errorLog._zerr(REPORT_TAG, level, name + " " + info + " " + extra);
    }

    public static void report(String name, String info) {
        errorLog._zerr(REPORT_TAG, zerr.LNOTICE, name + " " + info);
    }

    public static void reportEvent(String name, String value, String info) {
        errorLog._zerr(REPORT_TAG, zerr.LNOTICE, name + " " + value + " " + info);
    }

    public static void logCount(int level, String name, Integer count, boolean force) {
        errorLog._zerr(REPORT_TAG, level, name + " " + count);
    }

    public static void reportSetting(String store, String key, String value, String type) {
        errorLog._zerr(REPORT_TAG, zerr.LNOTICE, store + " " + key + "=" + value + " " + type);
    }

    public static boolean isReportingEnabled() {
        // False both before start and when report_settings was never stored, since getBoolean
        // falls back to false.
        return settings != null && settings.getBoolean(conf.REPORT_SETTINGS);
    }

    public static void warn(String fmt, Object arg) {
        errorLog._zerr(REPORT_TAG, zerr.LWARNING, fmt, arg);
    }

    // files
    public static boolean file_exists(String path) {
        return new File(path).exists();
    }

    public static boolean move_file(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    public static boolean rename_file(File file, String to) {
        return file.renameTo(new File(to));
    }

    public static boolean delete_file(File file) {
        return file.delete();
    }

    public static boolean mkdirs(String path) {
        return new File(path).mkdirs();
    }

    public static String get_files_dir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * A missing path or a plain file makes File.list return null, so no callback runs; entries
     * come in whatever order the file system gives.
     */
    public static void scan_dir(String dir, scan_cb cb, Object param) {
        String[] names = new File(dir).list();
        if (names == null) return;
        for (String name : names) cb.run(dir, name, new File(dir, name).getPath(), param);
    }

    /**
     * Deletes depth first, because a directory can only be removed once it is empty; nothing is
     * returned, so leftovers show only by checking the path afterwards.
     */
    public static void rm_dir(String path) {
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) rm_dir(f.getPath());
                else f.delete();
            }
        }
        new File(path).delete();
    }

    /**
     * Reads the whole file into memory; the stream is closed even when a read fails.
     */
    public static byte[] readFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        }
    }

    /**
     * Replaces any existing file at path; only the output stream is closed here, so in stays open
     * for the caller to close.
     */
    public static void writeFile(String path, InputStream in) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }

    // cipher: AES, a random IV before the data, Base64 text
    private static final SecretKeySpec KEY = new SecretKeySpec(Arrays.copyOf(digest("SHA-256", util.class.getName()), 16), "AES");

    /**
     * The key is the first 16 bytes of the SHA-256 of this class's full name, so moving or
     * renaming util changes it and text written before becomes unreadable. Each call draws a fresh
     * 16-byte IV, so the same text encrypts differently each time. For example, a 5-byte text pads
     * to 16 bytes, giving 32 bytes with the IV and 44 Base64 characters.
     */
    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
            byte[] data = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, 16 + data.length);
            System.arraycopy(data, 0, out, 16, data.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Undoes encrypt: trim drops the newline that EncryptedFileWriter adds, the first 16 decoded
     * bytes become the IV and the rest is decrypted. Input shorter than 16 bytes makes
     * IvParameterSpec throw IllegalArgumentException, and damaged text usually fails in doFinal.
     */
    public static String decrypt(String text) throws GeneralSecurityException {
        byte[] in = Base64.decode(text.trim(), Base64.NO_WRAP);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, 16));
        return new String(c.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }

    // the text of a file's bytes, or null when it has none
    public static String decode(byte[] data) {
        return data == null || data.length == 0 ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hash_str(String text) {
        StringBuilder sb = new StringBuilder();
        // Lower-case hex of the SHA-1 digest, always 40 characters, because each of the 20 bytes
        // gives two digits; a negative byte such as -1 prints as ff.
        for (byte b : digest("SHA-1", text)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public static String date_str() {
        // The English locale keeps the digits ASCII whatever the device language; the time is the
        // device's local time, with milliseconds.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
    }

    // compares dotted versions part by number; a missing version is the oldest
    public static int compareVersions(String a, String b) {
        // Null sorts before any version and two nulls are equal. Parts are compared as numbers, so
        // 1.10 is newer than 1.9. A missing or non-numeric part counts as 0, so 1.0 equals 1. A
        // numeric part too large for int throws NumberFormatException.
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(versionPart(x, i), versionPart(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i) {
        return i < parts.length && parts[i].matches("\\d+") ? Integer.parseInt(parts[i]) : 0;
    }

    /**
     * Picks the largest unit that fits: 500 gives 500ms, 1500 gives 1s with the remainder dropped,
     * 61000 gives 1m1s, and 3725000 gives 1h2m with the seconds dropped; a negative value gets a
     * leading minus.
     */
    public static String formatDuration(long ms) {
        long s = Math.abs(ms) / 1000;
        String sign = ms < 0 ? "-" : "";
        if (s == 0) return sign + Math.abs(ms) + "ms";
        if (s < 60) return sign + s + "s";
        if (s < 3600) return sign + s / 60 + "m" + s % 60 + "s";
        return sign + s / 3600 + "h" + s / 60 % 60 + "m";
    }

    public static String formatNumber(int n, int width) {
        // Zero-pads n to width digits, so 7 with width 3 gives 007; a wider n is printed in full.
        return String.format(Locale.ENGLISH, "%0" + width + "d", n);
    }

    public static String formatSize(long bytes) {
        // Uses 1024-based steps with one decimal: 1000 gives 1000B, 1536 gives 1.5KB and 3145728
        // gives 3.0MB.
        if (Math.abs(bytes) < 1024) return bytes + "B";
        if (Math.abs(bytes) < 1048576) return String.format(Locale.ENGLISH, "%.1fKB", bytes / 1024.0);
        return String.format(Locale.ENGLISH, "%.1fMB", bytes / 1048576.0);
    }

    // system
    public static boolean is_debug_package(String pkg) {
        // Null gives false; only a name ending in .debug counts.
        return pkg != null && pkg.endsWith(".debug");
    }

    public static boolean isEnabled(String name) {
        // Reads a boolean setting by its raw name; this is false before start or when the setting
        // was never stored.
        return settings != null && settings.getBoolean(name, false);
    }

    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // bytes this app received and sent
    public static long getDataUsage() {
        // Sums the bytes received and sent since boot under this app's UID; where the device does
        // not count per UID, each call returns TrafficStats.UNSUPPORTED (-1), so the sum can be
        // -2.
        return TrafficStats.getUidRxBytes(Process.myUid()) + TrafficStats.getUidTxBytes(Process.myUid());
    }

    // no battery tracking while the system saves power
    public static boolean isTrackingDisabled(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }

    public static int currentStartId() {
        // Throws NullPointerException before start, because settings is still null; a store that
        // has never been started reads 0.
        return settings.getInt(conf.START_ID);
    }

    public static String getPackagePrefix() {
        return util.class.getPackage().getName();
    }

    // the ids kept in the settings, or new ones where there are none
    public static int resolveGuuid(Context context, int current) {
        // Keeps a positive id; otherwise it draws one from 1 to Integer.MAX_VALUE - 1, since
        // nextInt(MAX_VALUE - 1) gives 0 to MAX_VALUE - 2 before the +1.
        return current > 0 ? current : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
    }

    public static long resolveLastSeen(Context context, long current) {
        return current;
    }

    public static String resolveGuid(Context context, String current) {
        // Keeps a non-empty id; null or empty yields a new random UUID string of 36 characters.
        return current != null && !current.isEmpty() ? current : UUID.randomUUID().toString();
    }

    public static String resolveSid(Context context, String current) {
        // Follows the same rule as resolveGuid, so a missing session id also becomes a fresh
        // random UUID.
        return resolveGuid(context, current);
    }
}
