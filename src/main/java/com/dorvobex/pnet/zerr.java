/*
 * Buffers, writes and rotates an app's log file, and also sends messages to Android logcat in
 * debug or test mode. Callers go through _zerr, usually via a tagged comp. It drops anything less
 * severe than LNOTICE, builds a dated line, keeps the last 50 lines in memory and hands the line
 * to printf. Until set_ready has run and a header is set, printf holds lines in a memory buffer.
 * After that, the header and buffered lines go out first, then each new line, all on one
 * background thread that appends to the file and rotates it at 2 MiB. init sets the log file and
 * the archive directory these writes depend on.
 */
package com.dorvobex.pnet;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class zerr {

    // the low 4 bits of a level hold the severity, bits 8..15 hold flags
    private static final int LEMERG = 0;
    public static final int LPANIC = 0x00000200;
    public static final int LALERT = 1;
    public static final int LCRIT = 2;
    public static final int LERR = 3;
    public static final int LWARNING = 4;
    public static final int LNOTICE = 5;
    public static final int LINFO = 6;
    public static final int LDEBUG = 7;

    private static final int LSEVERITY_MASK = 0x0000000F;

    public static final int LDOEXIT = 0x00000200; // throw after logging if set
    public static final int LCONSOLE = 0x00000100;
    /**
     * Combines a flag and a severity: 0x200 | 2 = 0x202, which passes the severity check as LCRIT
     * and then makes _zerr throw after logging.
     */
    public static final int LEXIT = LDOEXIT | LCRIT;
    public static final int LDOCANCEL = 0x00000400;
    public static final int LDOPASS = 0x00001000;
    public static final int LDOFLUSH = 0x00002000;
    public static final int LLONGMSG = 0x00000800;

    private static final int LFLAGS_MASK = 0x0000FF00;

    /**
     * Receives one argument, the first 7 characters of the app-name hash, and builds both the live
     * and the rotated file names.
     */
    private String m_filename_fmt = StringDecoder.decode(218, "");

    /**
     * Guards the file writer, rotation, init and the recent-lines list; it is public, so outside
     * code can synchronize with these.
     */
    public final Object m_lock = new Object();

    private boolean m_is_debug = false;
    private boolean m_is_test = false;
    private boolean m_is_release = false;
    /**
     * Static, so every instance shares it; destroy_file_writer clears it and set_ready sets it.
     */
    private static boolean m_ready = false;

    private FileWriter m_fw;
    private File m_file;
    private String m_path;
    private String m_app_name;
    private String m_dir;
    /**
     * One worker thread runs every appendToLog, so lines reach the file in submission order and
     * off the caller's thread.
     */
    private final ExecutorService m_ex = Executors.newSingleThreadExecutor();
    private String m_hdr;
    private boolean m_hdr_written = false;
    /**
     * Lines held until logging is ready; guarded by its own monitor rather than m_lock.
     */
    private final ArrayList<String> m_membuf_arr = new ArrayList<>();

    /**
     * Last 50 trimmed lines for get_recent_logs; changed only under m_lock.
     */
    private volatile ArrayList<String> m_logs = new ArrayList<>();

    /**
     * Indexed by severity 0 to 7, so the entry order must match LEMERG through LDEBUG; str2level
     * maps labels back to indexes.
     */
    private static final String[] severity_str = {
            StringDecoder.decode(6, ""),
            StringDecoder.decode(-74, ""),
            StringDecoder.decode(4, ""),
            StringDecoder.decode(147, ""),
            StringDecoder.decode(851, ""),
            StringDecoder.decode(109, ""),
            StringDecoder.decode(375, ""),
            StringDecoder.decode(3, ""),
    };

    /**
     * Scan callback: a matching file is moved to m_path + filename with no separator added, so
     * m_path must end in one for the file to land inside it. Returns 0 whether or not the name
     * matches.
     */
    private int moveMatchingFile(String regex, String dir, String filename, String path, Object param) {
        try {
            if (!filename.matches(regex)) return 0;
            util.move_file(path, m_path + "" + filename);
        } catch (ZerrException ignored) {
        }
        return 0;
    }

    private void appendToLog(String msg) {
        synchronized (m_lock) {
            try {
                FileWriter fw = get_file_writer();
                if (fw != null) {
                    fw.write(msg);
                    fw.flush();
                }
            } catch (IOException ignored) {
            }

            // rotate the log once it reaches 2 MiB
            if (m_file.length() < 2 * 1024 * 1024) {
                return;
            }

            // Closing the writer clears m_ready, so lines logged from other threads during
            // rotation wait in the memory buffer instead of being queued.
            destroy_file_writer();

            // The full file becomes an archive under m_path, named by the same format plus a
            // suffix; if m_path does not exist, the file is deleted. The next append reopens a
            // writer on m_file.
            if (m_path != null && util.file_exists(m_path)) {
                util.rename_file(m_file, new StringBuilder().append(get_log_filename(m_path, m_app_name)).append(StringDecoder.decode(225, "")).toString());
            } else {
                util.delete_file(m_file);
            }
            // Re-enables direct writes; buffered lines are flushed by the next printf.
            set_ready();
        }
    }

    /**
     * Only severities 0 to 5 (LEMERG to LNOTICE) pass. Flag bits are masked off, so 0x202 passes
     * as 2, while LINFO and LDEBUG lines are dropped.
     */
    private static boolean check(int log_mask) {
        try {
            int severity = get_severity(log_mask);
            if (severity <= LNOTICE) return true;
        } catch (ZerrException ignored) {
        }

        return false;
    }

    private void destroy_file_writer() {
        m_ready = false;
        synchronized (m_lock) {
            destroy_file_writer(m_fw, true);
            m_fw = null;
        }
    }

    /**
     * Returns the full printed stack trace, causes included; null gives an empty string.
     */
    public static String e2s(Throwable e) {
        if (e == null) return "";
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            return sw.toString();
        } catch (ZerrException e2) {
            return null;
        }
    }

    /**
     * The header is written once per instance, ahead of the first line. The buffer is then written
     * in order and cleared.
     */
    private void flush_membuf() {
        synchronized (m_membuf_arr) {
            if (!m_hdr_written) {
                m_hdr_written = true;
                write(m_hdr);
            }
            if (m_membuf_arr.size() < 1)
                return;
            for (String m : m_membuf_arr) write(m);
            m_membuf_arr.clear();
        }
    }

    /**
     * Opens the writer on first use and reuses it until destroy_file_writer clears it; stays null
     * if opening failed.
     */
    private FileWriter get_file_writer() {
        if (m_fw == null) m_fw = get_file_writer(m_file);
        return m_fw;
    }

    private static int get_flags(int log_mask) {
        return log_mask & LFLAGS_MASK;
    }

    private String get_log_filename() {
        try {
            return get_log_filename(m_app_name);
        } catch (ZerrException e) {
            return null;
        }
    }

    /**
     * Example: if the hash of app_name starts with abcdef0, the format receives abcdef0 and the
     * result is log_dir directly followed by the formatted name.
     */
    private String get_log_filename(String log_dir, String app_name) {
        try {
            StringBuilder s = new StringBuilder();
            s.append(log_dir);
            s.append(String.format(m_filename_fmt, util.hash_str(app_name).substring(0, 7)));
            return s.toString();
        } catch (ZerrException e) {
            return null;
        }
    }

    private static int get_severity(int log_mask) {
        return log_mask & LSEVERITY_MASK;
    }

    /**
     * Only records the folder and the File object; no file is created here.
     */
    private void init_log_file(String folder) {
        try {
            m_dir = folder;
            m_file = new File(get_log_filename());
        } catch (ZerrException ignored) {
        }
    }

    private static String level2severity_str(int level) {
        try {
            return severity_str[get_severity(level)];
        } catch (ZerrException e) {
            return null;
        }
    }

    /**
     * Expects a bare severity. LEMERG and LALERT have no branch and are not sent to logcat; LCRIT
     * goes to Log.wtf.
     */
    private static void log(String TAG, int level, String message) {
        try {
            if (level == LDEBUG) {
                Log.d(TAG, message);
            } else if (level == LINFO || level == LNOTICE) {
                Log.i(TAG, message);
            } else if (level == LWARNING) {
                Log.w(TAG, message);
            } else if (level == LERR) {
                Log.e(TAG, message);
            } else if (level == LCRIT) {
                Log.wtf(TAG, message);
            }
        } catch (ZerrException ignored) {
        }
    }

    /**
     * Creates two subdirectories of the app's files directory and returns the files directory
     * itself.
     */
    private static String mkdir(Context context) {
        String files_dir = util.get_files_dir(context);
        util.mkdirs(new StringBuilder().append(files_dir).append(StringDecoder.decode(36, "")).toString());
        util.mkdirs(new StringBuilder().append(files_dir).append(StringDecoder.decode(5, "")).toString());
        return files_dir;
    }

    /**
     * Moves each file in from whose name matches regex into m_path, then deletes from when
     * remove_from is set.
     */
    private void move_log_files(String from, String regex, boolean remove_from) {
        util.scan_dir(from, (dir, filename, path, param) -> {
            return moveMatchingFile(regex, dir, filename, path, param);
        }, null);
        if (remove_from)
            util.rm_dir(from);
    }

    /**
     * Lines go to the writer thread only when logging is ready and a header exists; otherwise they
     * wait in memory.
     */
    private void printf(String msg) {
        try {
            if (m_ready && m_hdr != null) {
                flush_membuf();
                write(msg);
            } else
                write_membuf(msg);
        } catch (ZerrException ignored) {
        }
    }

    /**
     * Reverse of level2severity_str: returns the index of an exact label match, or -1 if no label
     * matches.
     */
    private static int str2level(String severity_str_) {
        try {
            for (int i = 0; i < severity_str.length; i++)
                if (severity_str[i].equals(severity_str_)) return i;

        } catch (ZerrException ignored) {
            return 0;
        }
        return -1;
    }

    private void write(String msg) {
        try {
            m_ex.submit(() -> {
                appendToLog(msg);
            });

        } catch (ZerrException ignored) {
        }
    }

    private void write_membuf(String msg) {
        synchronized (m_membuf_arr) {
            m_membuf_arr.add(msg);
        }
    }

    /**
     * Returns -1 both when the line is dropped and when it is logged. If the LDOEXIT flag is set,
     * the call instead ends with a RuntimeException after the line has been queued and stored.
     */
    public int _zerr(String tag_str, int level, String message) {
        if (!check(level)) {
            return -1;
        }

        String prefix = tag_str;
        if (m_is_debug || m_is_test) {
            // In debug or test mode the tag gains the thread name, and the line also goes to
            // logcat with the flags stripped from its level.
            prefix = String.format(StringDecoder.decode(1739, ""), tag_str, Thread.currentThread().getName());
            log(prefix, get_severity(level), message);
        }

        StringBuilder line = new StringBuilder();
        line.append(util.date_str());
        // Layout: date, prefix, severity label, a separator, then the message.
        line.append(" ").append(prefix).append(" ").append(level2severity_str(level)).append(StringDecoder.decode(-18, "")).append(message);
        String final_line = line.toString();

        // The file copy ends in a newline; the in-memory copy is trimmed instead.
        printf(line.append("\n").toString());

        synchronized (m_lock) {
            // Drops the oldest entry so that at most 50 lines are kept.
            if (m_logs.size() >= 50) {
                m_logs.remove(0);
            }
            m_logs.add(final_line.trim());
        }

        if ((get_flags(level) & LDOEXIT) != 0) {
            throw new RuntimeException(StringDecoder.decode(6, "") + prefix + " " + message);
        }

        return -1;
    }

    /**
     * Formats with Locale.ENGLISH, so numbers look the same on any device. If args is null,
     * msg_fmt is logged as is. A call with no extra arguments binds to the plain overload instead.
     */
    public int _zerr(String tag_str, int level, String msg_fmt, Object... args) {
        try {
            return _zerr(tag_str, level, args != null ? String.format(Locale.ENGLISH, msg_fmt, args) : msg_fmt);
        } catch (ZerrException ignored) {
        }
        return 0;
    }

    public comp create_comp(String tag_str) {
        try {
            return new comp(tag_str);
        } catch (ZerrException ignored) {
        }
        return null;
    }

    /**
     * A null writer does nothing; otherwise it flushes if asked, then closes, and any IOException
     * is swallowed.
     */
    public void destroy_file_writer(FileWriter fw, boolean flush) {
        if (fw == null)
            return;
        try {
            if (flush) {
                fw.flush();
            }
            fw.close();
        } catch (IOException ignored) {
        }
    }


    public File get_file() {
        return m_file;
    }

    /**
     * Test mode appends plain text; otherwise an EncryptedFileWriter is used. On IOException the
     * error goes to logcat and null is returned, so appendToLog skips the write.
     */
    public FileWriter get_file_writer(File file) {
        FileWriter fw = null;
        try {
            if (m_is_test)
                fw = new FileWriter(file, true);
            else
                fw = new EncryptedFileWriter(file);
        } catch (IOException e) {
            log(m_app_name, LERR, String.format(StringDecoder.decode(1, ""), file.getName(), e2s(e)));
        }

        return fw;
    }

    public String get_log_filename(String app_name) {
        try {
            return get_log_filename(m_dir, app_name);
        } catch (ZerrException e) {
            return null;
        }
    }

    public String get_path() {
        return m_path;
    }

    /**
     * Joins up to 50 recent lines with newlines, holding m_lock so the list cannot change during
     * the join.
     */
    public String get_recent_logs() {
        synchronized (m_lock) {
            return TextUtils.join("\n", m_logs);
        }
    }

    public void init(Context context, String app_name, String old_log_path, String hdr, Runnable on_init) {
        synchronized (m_lock) {
            String pack_name = context.getPackageName();
            boolean is_debug = m_is_test || util.is_debug_package(pack_name);

            m_app_name = app_name;
            m_hdr = hdr;
            String files_dir = mkdir(context);
            // Sets m_file, which must happen before any append.
            init_log_file(new StringBuilder().append(files_dir).append(StringDecoder.decode(10, "")).toString());

            if (on_init != null)
                on_init.run();

            // on_init may call set_ready; if logging is ready by then, the header and buffered
            // lines are queued now.
            if (m_ready) {
                flush_membuf();
            }

            // The archive directory defaults to a folder under the files directory; the migration
            // below runs only when an old log path is given.
            m_path = new StringBuilder().append(files_dir).append(StringDecoder.decode(163, "")).toString();
            if (old_log_path == null) return;
            String old_path = new StringBuilder().append(old_log_path).append(StringDecoder.decode(4, "")).toString();
            String new_path;
            // Debug builds archive into a different folder under old_log_path and also pull
            // matching files from old_path, leaving that folder in place; other builds archive
            // into old_path itself.
            if (is_debug) {
                new_path = new StringBuilder().append(old_log_path).append(StringDecoder.decode(93, "")).toString();
            } else {
                new_path = old_path;
            }

            m_path = new_path;
            util.mkdirs(new_path);
            // Moves matching files out of one of the folders mkdir created, then deletes that
            // folder.
            move_log_files(new StringBuilder().append(files_dir).append(StringDecoder.decode(5, "")).toString(), StringDecoder.decode(38, ""), true);
            if (is_debug && util.file_exists(old_path)) {
                move_log_files(old_path, StringDecoder.decode(735, ""), false);
            }

        }
    }

    /**
     * Affects later file names, such as the next rotation's archive, but not m_file, which init
     * has already fixed.
     */
    public void set_filename_fmt(String format) {
        try {
            m_filename_fmt = format;
        } catch (ZerrException ignored) {
        }
    }

    /**
     * Turns on thread-name tags and logcat output, and raises comp debug lines to LNOTICE.
     */
    public void set_is_debug(boolean is_debug) {
        try {
            m_is_debug = is_debug;
        } catch (ZerrException ignored) {
        }
    }

    public void set_is_release(boolean is_release) {
        try {
            m_is_release = is_release;
        } catch (ZerrException ignored) {
        }
    }

    /**
     * Also makes get_file_writer use a plain appending writer, and makes init take the debug path
     * branch.
     */
    public void set_is_test(boolean is_test) {
        try {
            m_is_test = is_test;
        } catch (ZerrException ignored) {
        }
    }

    public void set_ready() {
        m_ready = true;
    }

    /**
     * Closes the writer and clears m_ready, so later lines are held in memory.
     */
    public void uninit() {
        destroy_file_writer();
    }

    /**
     * Tagged front end bound to its enclosing zerr instance, so its debug level follows that
     * instance's flags.
     */
    public class comp {
        public String m_tag;

        public comp(String tag) {
            m_tag = tag != null ? tag : "";
        }

        /**
         * LDEBUG would fail check, so debug lines are recorded only when test or debug mode maps
         * them to LNOTICE.
         */
        private int get_debug_level() {
            if (m_is_test || m_is_debug)
                return LNOTICE;

            return LDEBUG;
        }

        public void debug(String msg) {
            _zerr(m_tag, get_debug_level(), msg);
        }

        public void debug(String msg, Object... args) {
            _zerr(m_tag, get_debug_level(), msg, args);
        }

        public void err(String msg) {
            try {
                _zerr(m_tag, LERR, msg);
            } catch (ZerrException ignored) {
            }
        }

        public void err(String msg, Object... args) {
            try {
                _zerr(m_tag, LERR, msg, args);
            } catch (ZerrException ignored) {
            }
        }

        /**
         * The stack trace text becomes the message; a null throwable logs an empty message.
         */
        public void err(Throwable e) {
            _zerr(m_tag, LERR, e2s(e));
        }

        public void notice(String msg) {
            _zerr(m_tag, LNOTICE, msg);
        }

        public void notice(String msg, Object... args) {
            _zerr(m_tag, LNOTICE, msg, args);
        }

        public String tag() {
            return m_tag;
        }

        public void warn(String msg) {
            try {
                _zerr(m_tag, LWARNING, msg);
            } catch (ZerrException ignored) {
            }
        }

        public void warn(String msg, Object... args) {
            _zerr(m_tag, LWARNING, msg, args);
        }
    }
}
