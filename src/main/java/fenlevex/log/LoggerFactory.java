package fenlevex.log;

import fenlevex.Config;
import fenlevex.Configuration;
import fenlevex.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
*   로그 채널 설정. The defaults print sys, info, warn and err to the console. startup reads one
*   entry per channel under /logger: print="false" silences it, file="..." writes it to that file
*   (relative to the configuration directory) instead of the console. Entries other than the seven
*   Logger channels are reached through getLoggerWriter.
*/
public final class LoggerFactory
{
    private final static String[] CHANNELS = { "sys", "info", "debug", "warn", "err", "packet", "dummy" };
    /**
     * Off by default; the other four channels print to the console.
     */
    private final static List<String> SILENT = Arrays.asList("debug", "packet", "dummy");

    // Not synchronized: startup and close run in turn from CoreApplication, and a lock here could
    // deadlock with the initialisation of Logger, which calls console.
    private static volatile Map<String, LoggerWriter> writers = new HashMap<String, LoggerWriter>();
    private static volatile List<PrintStream> files = new ArrayList<PrintStream>();

    private LoggerFactory() {
    }

    public static void startup(Configuration conf) throws IOException {
        LogFormat format = new NormalLogFormat();
        Map<String, LoggerWriter> map = getDefaults(format);
        Map<String, PrintStream> streams = new HashMap<String, PrintStream>();

        // Without a /logger entry the defaults stay, and apply still closes the files of an
        // earlier startup.
        if (conf.getConfigObject("/logger") != null) {
            for (String name : conf.getChildString("/logger")) {
                Config c = Configuration.lookup("/logger/" + name);
                String fileName = c.getString("file");
                PrintStream out = null;
                if (StringUtil.hasLength(fileName)) {
                    File f = new File(fileName);
                    // A relative name is resolved against the configuration directory, e.g.
                    // log/app.log lands in <config dir>/log/app.log.
                    if (!f.isAbsolute())
                        f = new File(conf.getConfigDirPath(), fileName);
                    // The canonical path makes "a.log" and "./a.log" share one stream.
                    String path = f.getCanonicalPath();
                    // Channels naming the same file share one stream.
                    out = streams.get(path);
                    if (out == null) {
                        f.getParentFile().mkdirs();
                        // Append mode keeps lines of earlier runs; autoflush pushes out each line,
                        // which ends in a newline, as soon as it is written.
                        out = new PrintStream(new FileOutputStream(f, true), true, conf.getTargetEncoding());
                        streams.put(path, out);
                    }
                }
                // Only the exact text "false" silences a channel, even one with a file. A name
                // outside the seven channels is reached only through getLoggerWriter.
                map.put(name, new LoggerWriter(name, !"false".equals(c.getString("print")), out, format));
            }
        }
        apply(map, new ArrayList<PrintStream>(streams.values()));
    }

    /**
    *   Closes the log files and puts the console defaults back.
    */
    public static void close() {
        console();
    }

    static void console() {
        apply(getDefaults(new NormalLogFormat()), new ArrayList<PrintStream>());
    }

    /**
    *   The writer of a channel, or null when there is no such channel.
    */
    public static LoggerWriter getLoggerWriter(String name) {
        return writers.get(name);
    }

    private static Map<String, LoggerWriter> getDefaults(LogFormat format) {
        Map<String, LoggerWriter> map = new HashMap<String, LoggerWriter>();
        for (String name : CHANNELS)
            map.put(name, new LoggerWriter(name, !SILENT.contains(name), null, format));
        return map;
    }

    private static void apply(Map<String, LoggerWriter> map, List<PrintStream> newFiles) {
        Logger.sys = map.get("sys");
        Logger.info = map.get("info");
        Logger.debug = map.get("debug");
        Logger.warn = map.get("warn");
        Logger.err = map.get("err");
        Logger.packet = map.get("packet");
        Logger.dummy = map.get("dummy");
        // writers and files are replaced whole, never changed in place, so other threads see
        // either the old set or the new one.
        writers = map;
        List<PrintStream> oldFiles = files;
        files = newFiles;
        // Old files close only after the channels have switched; a stream shared by several
        // channels is listed once, so it is closed once.
        for (PrintStream s : oldFiles)
            s.close();
    }
}
