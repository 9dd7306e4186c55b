package de.quavatra.realtime.app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Buffers the log messages that are sent to the Log class.
 */
public class LogCatBuffer implements Log.LogExtension
{
    /**
     * Pairs with Log.E so a failed attempt to open up the dump file's permissions is reported
     * through the same Log class.
     */
    private static final String TAG = LogCatBuffer.class.getName();
    
    private static final int LINES_OF_LOG = 200000;    
    
    private int linesOfLog;
    
    private static LogCatBuffer instance = null;
    
    private Queue<String> logCatContents;
    
    private DateFormat dateFormatter = new SimpleDateFormat(
            "MM-dd HH:mm:ss.SSS");
    
    /**
     * Constructs a new {@link LogCatBuffer} instance.
     * @param linesOfLog The number of lines in this buffer. After the line
     *  capacity is reached, the oldest log line is discarded.
     */
    private LogCatBuffer(int linesOfLog)
    {
        this.linesOfLog = linesOfLog;
        logCatContents = new ConcurrentLinkedQueue<String>();
    }

    /**
     * Initializes the {@link LogCatBuffer} instance. A valid instance should
     * always be returned once this method was called please.
     * @return The {@link LogCatBuffer} instance.
     */
    public static LogCatBuffer init()                                
    {
        // Each call replaces any earlier instance, so lines buffered by the previous one are no
        // longer reachable through getInstance().
        instance = new LogCatBuffer(LINES_OF_LOG);
        return instance;
    }
    
    /**
     * @return The {@link LogCatBuffer} instance. It could be null if the 
     * instance was not initializes with {@link #init()} beforehand.
     */
    public static LogCatBuffer getInstance()
    {
        return instance;
    }
    
    @Override
    public void onLog(int priority, String tag, String msg, Throwable tr)
    {
        // msg and tr may each be null and then contribute nothing; the newline between them
        // appears only when both are present.
        Date date = new Date();
        
        // e.g. 12-10 11:14:00.045 12124 W/LambdaDemoActivity: timeRange
        String logLine = formatDate(date) + " " + 
                android.os.Process.myPid() + " " +
                Log.acronymForPriority(priority) + "/" +
                tag + 
                ": " + 
                (null != msg ? msg : "") +
                (null != msg && null != tr ? "\n" : "") + 
                (null != tr ? Log.getStackTraceString(tr) : "");
        
        logCatContents.add(logLine);
        
        // The new line is added before trimming, so with one caller at a time the queue holds at
        // most linesOfLog lines and drops the oldest first.
        if (logCatContents.size() > linesOfLog)
        {
            logCatContents.poll();
        }
    }
    
    private String formatDate(Date date)
    {
        synchronized (dateFormatter)
        {
            return dateFormatter.format(date);
        }
    }
    
    @Override
    public String toString()
    {
        // Grows as the buffered lines are appended.
        StringBuilder result = new StringBuilder();
        
        for (String line : logCatContents)
        {
            result.append(line).append("\n");
        }
        
        return result.toString();
    }
    
    /**
     * Dumps the log messages to a file.
     * @param filePath The path + filename. E.g. /mu/mu.txt
     * @throws IOException
     */
    public void toFile(String filePath) throws IOException
    {
        File file = new File(filePath);
        // An existing file at this path is overwritten, not appended to.
        FileOutputStream fileOutStream = new FileOutputStream(file);
        
        try
        {
            for (String line : logCatContents)
            {
                // Encodes with the platform default charset; lines are separated by a single '\n'.
                fileOutStream.write(line.getBytes());
                fileOutStream.write('\n');
            }
        }
        finally
        {
            fileOutStream.close();
        }
        // Grants read access to all users, not only the owner; a failure is only logged and the
        // dump is still kept.
        boolean making_logs_globally_readable = file.setReadable(true, false); 
        if (!making_logs_globally_readable) {
        	if (Log.E) Log.e(TAG, "toFile() - Cannot make log file globally readable.");    	
        }
    }
}
