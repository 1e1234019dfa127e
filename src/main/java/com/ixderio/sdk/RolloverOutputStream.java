package com.ixderio.sdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/*
 * Specialized OutputStream which loops between several log files:
 * - If the current log file reaches its maximum allowed size, starts to write to a new log file
 * - If there would be more than NB_LOG_FILES log files, the oldest ones are deleted
 *
 * Note that the switch between the log files is done immediately in write() calls.
 */
final class RolloverOutputStream extends OutputStream
{
    /*
     * Factory method.
     * Returns a PrintStream using the best capabilities of the JVM.
     */
    static PrintStream createPrintStream(final PrintStream stdout, final File firstLogFile) throws IOException
    {
        // With only one file allowed there is no rollover, so the file is simply overwritten.
        if (NB_LOG_FILES <= 1)
        {
            final PrintStream out = new PrintStream(new FileOutputStream(firstLogFile));
            stdout.println("Ixderio logging to \"" + firstLogFile + "\" using default locale.");
            return out;
        }
        
        // Parse log filename
        final String filename = firstLogFile.getName();
        final String basename;
        final String ext;
        // Basename keeps the trailing dot and ext keeps its leading dot. For "app.log" that gives
        // "app." and ".log", so files are named like "app.1700000000000.log". For "app" it gives
        // "app." with no ext, so files are named like "app.1700000000000".
        final int dotIdx = filename.lastIndexOf('.');
        if (dotIdx < 0)
        {
            basename = filename + '.';
            ext = "";
        }
        else
        {
            basename = filename.substring(0, dotIdx + 1);
            ext = filename.substring(dotIdx);
        }
        // Make sure that there are no more than NB_LOG_FILES in the folder
        final LogFilenameFilter filter = new LogFilenameFilter(basename, ext);
        final File parent = firstLogFile.getParentFile();
        final File folder = parent == null ? new File(".") : parent;
        // The return value is ignored because accept() always rejects; the matching files are
        // collected inside the filter instead.
        folder.listFiles(filter);
        final ArrayList logFiles = filter.itsLogFiles;
        // This sorts newest first, so index 0 is the most recent file.
        Collections.sort(logFiles, LOG_FILE_COMPARATOR);
        if (logFiles.size() > NB_LOG_FILES)
        {
            // Files are sorted newest first, so delete the older ones at the end
            for (int i = logFiles.size(); --i >= NB_LOG_FILES;)
            {
                ((LogFile) logFiles.remove(i)).itsFile.delete();
            }
        }
        
        // Get rid of log files which would be too big
        final long total = (long) NB_LOG_FILES * LOG_FILE_SIZE;
        long size = 0;
        boolean deleteTheRest = false;
        final ArrayList files = new ArrayList();
        for (int i = 0, len = logFiles.size(); i < len; ++i)
        {
            final LogFile logFile = (LogFile) logFiles.get(i);
            final long newSize = size + logFile.itsFile.length();
            // Once one file would push the running total past the budget, that file and every
            // older one are deleted, so only a run of the newest files survives.
            if (deleteTheRest || newSize > total)
            {
                logFile.itsFile.delete();
                deleteTheRest = true;
            }
            else
            {
                size = newSize;
                files.add(logFile.itsFile);
            }
        }
        // Create the print stream in the same folder as the first potential log file
        final RolloverOutputStream rolloverOutputStream = new RolloverOutputStream(folder, basename, ext, files);
        String charset;
        PrintStream out;
        try
        {
            // Autoflush is on, so each println reaches the file and size accounting without
            // waiting for an explicit flush.
            out = new PrintStream(rolloverOutputStream, true, "UTF-8");
            charset = "UTF-8.";
        }
        catch (final UnsupportedEncodingException uee)
        {
            // If no UTF-8, rely on the default locale
            out = new PrintStream(rolloverOutputStream, true);
            charset = "default locale.";
        }
        stdout.println("Ixderio logging to \"" + basename + '*' + ext + "\" using " + charset);
        return out;
    }

    // OutputStream implementation
    // ------------------------------------------------------------------------------------

    public void write(int b) throws IOException
    {
        itsOutput.write(b);
        if (itIsStdout)
        {
            return;
        }
        ++itsSize;
        // The check runs after the write, so a file can exceed LOG_FILE_SIZE by up to one write's
        // length before rolling over.
        if (itsSize > LOG_FILE_SIZE)
        {
            openNextFile();
        }
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        itsOutput.write(b, off, len);
        if (itIsStdout)
        {
            return;
        }
        // Once the stream is on stdout, nothing is counted and it never rolls back to a file.
        itsSize += len;
        if (itsSize > LOG_FILE_SIZE)
        {
            openNextFile();
        }
    }

    public void flush() throws IOException
    {
        itsOutput.flush();
    }

    public void close() throws IOException
    {
        itsOutput.close();
    }

    // Implementation
    // ------------------------------------------------------------------------------------

    private RolloverOutputStream(final File dir, final String basename, final String ext, final ArrayList oldLogFiles) throws IOException
    {
        itsDir = dir;
        itsBasename = basename;
        itsExt = ext;
        itsOldLogFiles = oldLogFiles;
        openFile();
    }

    private void openNextFile() throws IOException
    {
        try
        {
            // Closing errors are swallowed so that a bad close never prevents opening the next
            // file.
            if (itsOutput != null)
            {
                itsOutput.close();
            }
        }
        catch (final Throwable t)
        {
            // Ignored
        }
        finally
        {
            itsOutput = null;
        }
        try
        {
            openFile();
        }
        catch (final Throwable t)
        {
            // Reverts to stdout
            itIsStdout = true;
            itsOutput = System.out;
        }

        // The count restarts even after a stdout fallback. It is unused there but stays
        // consistent.
        itsSize = 0;
    }

    private void openFile() throws IOException
    {
        // Make sure that the filename is not the same as any already existing
        long timestamp = System.currentTimeMillis();
        File file = null;
        boolean opened = false;
        // Up to 100 consecutive millisecond values are tried when a file with the current
        // timestamp already exists. After that, IOException is thrown.
        for (int i = 0; i < 100; ++i)
        {
            final String filename = itsBasename + timestamp + itsExt;
            file = new File(itsDir, filename);
            if (!file.exists())
            {
                // Open file
                itsOutput = new FileOutputStream(file);

                // Delete older files, so that at most NB_LOG_FILES remain with the new one
                for (int j = itsOldLogFiles.size(); --j >= NB_LOG_FILES - 1;)
                {
                    ((File) itsOldLogFiles.remove(j)).delete();
                }

                // Add file at its correct sorting position
                itsOldLogFiles.add(0, file);
                
                // Mark as opened
                opened = true;
                break;
            }
            ++timestamp;
        }
        if (!opened)
        {
            throw new IOException("Unable to open a new log file.");
        }
    }

    // Parameters
    // ------------------------------------------------------------------------------------

    private static final int NB_LOG_FILES;
    private static final int LOG_FILE_SIZE;
    static
    {
        // The count is clamped to 1..1000, with a default of 10.
        NB_LOG_FILES = Math.max(1, Math.min(1000, Integer.getInteger("com.ixderio.sdk.log.count", 10).intValue()));
        // The value is read in KiB, with a minimum of 100. The default of 1024 gives 1048576 bytes
        // per file.
        LOG_FILE_SIZE = Math.max(100, Integer.getInteger("com.ixderio.sdk.log.size", 1024).intValue()) * 1024;
    }
    
    // Implementation
    // ------------------------------------------------------------------------------------

    private final ArrayList itsOldLogFiles;
    private final File itsDir;
    private final String itsBasename;
    private final String itsExt;
    private OutputStream itsOutput;
    private int itsSize;
    private boolean itIsStdout;
    
    private static final class LogFilenameFilter implements FilenameFilter
    {
        LogFilenameFilter(final String basename, final String ext)
        {
            itsBasename = basename;
            // An empty ext is stored as null, which means the name needs no suffix check.
            itsExt = ext.length() == 0 ? null : ext;
        }

        public boolean accept(final File dir, final String name)
        {
            // Check name starts with the basename
            if (!name.startsWith(itsBasename))
            {
                return false;
            }

            // Generate the 'timestamp' part of the name, using the ext suffix, if defined
            final String s;
            if (itsExt == null)
            {
                s = name.substring(itsBasename.length());
            }
            else
            {
                // Check enough size
                if (name.length() <= itsBasename.length() + itsExt.length())
                {
                    return false;
                }
                // Check name ends with the ext suffix
                if (!name.endsWith(itsExt))
                {
                    return false;
                }
                s = name.substring(itsBasename.length(), name.length() - itsExt.length());
            }

            // Parse the 'timestamp'
            final long timestamp;
            try
            {
                // Names whose middle part is not a long are not treated as log files and are left
                // alone.
                timestamp = Long.parseLong(s);
            }
            catch (final NumberFormatException nfe)
            {
                return false;
            }
            // Matches are recorded here and false is still returned, so the list lives only in
            // itsLogFiles.
            itsLogFiles.add(new LogFile(dir, name, timestamp));
            return false;
        }

        private final ArrayList itsLogFiles = new ArrayList();

        private final String itsBasename;
        private final String itsExt;
    }
    
    private static final class LogFile
    {
        LogFile(final File dir, final String name, final long timestamp)
        {
            itsFile = new File(dir, name);
            itsTimestamp = timestamp;
        }

        public String toString()
        {
            return Long.toString(itsTimestamp) + " -- " + itsFile;
        }

        private final File itsFile;
        private final long itsTimestamp;
    }

    private static class LogFileComparator implements Comparator
    {
        public int compare(final Object o1, final Object o2)
        {
            // This is a descending order, so a larger timestamp sorts first.
            if (((LogFile) o1).itsTimestamp > ((LogFile) o2).itsTimestamp)
            {
                return -1;
            }
            if (((LogFile) o1).itsTimestamp < ((LogFile) o2).itsTimestamp)
            {
                return +1;
            }
            return 0;
        }
    }
    
    private static final Comparator LOG_FILE_COMPARATOR = new LogFileComparator();
}
