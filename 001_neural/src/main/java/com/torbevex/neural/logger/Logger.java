package com.torbevex.neural.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Logger of the engine. Log methods and log files are inherited and used by
 * all the derivative classes.
 */
public class Logger {

    //"magic numbers"
    private static final long m_lNONE = 0x00000000L;
    private static final long m_lMAX = 0x40000000L;
    private static final long m_lWATCH_INDEX = 0x00000010L;
    private static final long m_lWATCH_LOCAL = 0x00000040L;
    private static final long m_lWATCH_GLOBAL = 0x00000100L;
    private static final long m_lEXITING = 0x00000400L;
    private static final long m_lENTERING = 0x00001000L;
    private static final long m_lDEBUG = 0x00004000L;
    private static final long m_lINFO = 0x00010000L;
    private static final long m_lWARNING = 0x00040000L;
    private static final long m_lERROR = 0x00100000L;
    private static final long m_lFATAL = 0x00400000L;
    private static final long m_lTHROW = 0x01000000L;
    private static final long m_lEXCLUSIVE = 0x40000000L;
    /**
     * The default mask works out to 0x41550000 (EXCLUSIVE, THROW, FATAL, ERROR, WARNING and INFO).
     * The verbose mask adds DEBUG, giving 0x41554000. Each level uses its own bit, so isWritable
     * can test membership with a single AND.
     */
    private static final long m_lDEFAULT_LOG_LEVEL = (m_lEXCLUSIVE | m_lTHROW | m_lFATAL |
            m_lERROR | m_lWARNING | m_lINFO);
    private static final long m_lVERBOSE_LOG_LEVEL = (m_lDEFAULT_LOG_LEVEL |
            m_lDEBUG);
    private static final String m_sWATCH_INDEX_MESSAGE = "WATCH_I";
    private static final String m_sWATCH_LOCAL_MESSAGE = "WATCH_L";
    private static final String m_sWATCH_GLOBAL_MESSAGE = "WATCH_G";
    private static final String m_sEXITING_MESSAGE = "RETURN ";
    private static final String m_sENTERING_MESSAGE = " ENTRY ";
    private static final String m_sDEBUG_MESSAGE = " DEBUG ";
    private static final String m_sINFO_MESSAGE = " INFO  ";
    private static final String m_sWARNING_MESSAGE = "WARNING";
    private static final String m_sERROR_MESSAGE = " ERROR ";
    private static final String m_sFATAL_MESSAGE = " FATAL ";
    private static final String m_sTHROWING_MESSAGE = " THROW ";
    private static final String m_sEXCLUSIVE_MESSAGE = "EXCLUSIVE";
    private static final String m_sALL_MESSAGE = "  ALL  ";
    private static final String m_sHEADER_MESSAGE = "<<<<<<<<<<<< NEURAL " +
            "LOGGING SYSTEM >>>>>>>>>>>>";
    /**
     * 50 MiB is 52,428,800 bytes and 60 MiB is 62,914,560 bytes. Both products are computed in int
     * and fit without overflow.
     */
    public static final long m_lDEFAULT_LOG_LIMIT = 50 * 1024 * 1024;
    public static final long m_lFATAL_LOG_LIMIT = 60 * 1024 * 1024;
    public static final int m_iMAX_LOG_FILES = 30;
    /**
     * A single static lock shared by every logger instance. Parent and child loggers append to the
     * same file, so this keeps their lines from interleaving. It also means writes to different
     * files are serialised.
     */
    private static Object m_loggerSynch = new Object();
    private static boolean m_bVerbose = false;
    private static long m_lLimit = m_lDEFAULT_LOG_LIMIT;
    private static long m_lFatalLimit = m_lFATAL_LOG_LIMIT;
    private String m_sLogFile;
    private String m_sName;
    private SimpleDateFormat m_oSimpleDateFormat;
    private SimpleDateFormat m_oZipDateFormat;

    /**
     * Members constructor.
     * @param sName
     * Root name of this logger.
     * @param sFileName
     * Complete path of the log file as String.
     * @param Parent
     * When it is <> null a sub-logger named sName it created, otherwise the
     * logger is a root.
     */
    public Logger(String sName, String sFileName, Logger Parent) {


        // Every failure during construction is swallowed, so a constructor never throws. A
        // half-built logger may be left without a name or file.
        try {

            m_oSimpleDateFormat = new SimpleDateFormat("dd MMM yyyy, HH.mm.ss" +
                    ".SSS");
            m_oZipDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // A root logger owns its file. Constructing one rotates any existing file at that path
            // into a zip and starts a fresh log.
            if (Parent == null) {

                //m_s LogFile member is initialized.
                m_sName = sName;
                // A null or empty file name puts the logger in console-only mode, where WriteLog
                // and ResetLogFile do nothing.
                if ((sFileName != null) && (sFileName.length() > 0)) {

                    m_sLogFile = sFileName;
                }
                else {

                    //m_s LogFile is nulled and the system console is used to
                    //publish the log in this case.
                    m_sLogFile = null;
                }
                // Keeps at most m_iMAX_LOG_FILES (30) zips of the log after
                // rotation. This runs only when a root logger is constructed, not when the limit
                // is reached.
                ResetLogFile(m_iMAX_LOG_FILES);
            }
            else {

                //Shares the parent log file.
                m_sLogFile = Parent.m_sLogFile;
                //Refresh logger name.
                m_sName = null;
                // A child name is joined to its parent's as "parent/child". An empty or null child
                // name leaves the child without a name, even when the parent has one.
                if ((sName != null) && (sName.length() > 0)) {

                    if (Parent.m_sName != null) {

                        //Prefixes the parent logger name.
                        m_sName = Parent.m_sName + "/" + sName;
                    }
                    else {

                        //Just init m_sName.
                        m_sName = sName;
                    }
                }
            }
        } catch (Throwable Ex) {


            //No exception is thrown when the log is not built properly.
        }
    }

    /**
     * Root logger with no name, writing to sFileName. The file is rotated on construction.
     */
    public Logger(String sFileName) {

        this(null, sFileName, null);
    }

    /**
     * Child logger that shares Parent's file and prefixes Parent's name. With a null Parent it
     * becomes a root logger in console-only mode.
     */
    public Logger(String sName, Logger Parent) {

        this(sName, null, Parent);
    }

    /**
     * Root logger with no name and no file, so output goes to the console only.
     */
    public Logger() {

        this(null, null, null);
    }

    /**
     * Convert an integer level in the correspondent String.
     * @param lLevel
     * Level to be converted.
     * @return
     * If the conversion is possible it returns the String corresponding to
     * lLevel otherwise it returns null.
     */
    protected String lLevelTosLevel(long lLevel) {

        try {

            // Matches single levels only. A combined mask or m_lNONE returns null.
            if (lLevel == m_lDEBUG) {

                return m_sDEBUG_MESSAGE;
            }
            else {

                if (lLevel == m_lINFO) {

                    return m_sINFO_MESSAGE;
                }
                else {

                    if (lLevel == m_lWARNING) {

                        return m_sWARNING_MESSAGE;
                    }
                    else {

                        if (lLevel == m_lERROR) {

                            return m_sERROR_MESSAGE;
                        }
                        else {

                            if (lLevel == m_lFATAL) {

                                return m_sFATAL_MESSAGE;
                            }
                            else {

                                if (lLevel == m_lTHROW) {

                                    return m_sTHROWING_MESSAGE;
                                }
                                else
                                if (lLevel == (m_lWATCH_INDEX)) {

                                    return m_sWATCH_INDEX_MESSAGE;
                                }
                                else
                                if (lLevel == m_lWATCH_LOCAL) {

                                    return m_sWATCH_LOCAL_MESSAGE;
                                }
                                else
                                if (lLevel == m_lWATCH_GLOBAL) {

                                    return m_sWATCH_GLOBAL_MESSAGE;
                                }
                                else
                                if (lLevel == m_lEXITING) {

                                    return m_sEXITING_MESSAGE;
                                }
                                else
                                if (lLevel == m_lENTERING) {

                                    return m_sENTERING_MESSAGE;
                                }
                                else
                                if (lLevel == m_lEXCLUSIVE) {

                                    return m_sEXCLUSIVE_MESSAGE;
                                }
                                else {

                                    return null;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable Ex) {

            return null;
        }
    }

    /**
     * Convert a String level in the correspondent integer level.
     * @param sLevel
     * String to be converted.
     * @return
     * If the conversion is possible it returns the level corresponding to
     * sLevel otherwise it returns m_lNONE.
     */
    protected long sLevelTolLevel(String sLevel) {

        // The comparison ignores case but not spaces, so "DEBUG" does not match " DEBUG " and
        // returns m_lNONE. sLevel must not be null, because nothing here catches the resulting
        // exception.
        if (sLevel.equalsIgnoreCase(m_sWATCH_INDEX_MESSAGE)) {

            return m_lWATCH_INDEX;
        }
        else
        if (sLevel.equalsIgnoreCase(m_sWATCH_LOCAL_MESSAGE)) {

            return m_lWATCH_LOCAL;
        }
        else
        if (sLevel.equalsIgnoreCase(m_sWATCH_GLOBAL_MESSAGE)) {

            return m_lWATCH_GLOBAL;
        }
        else
        if (sLevel.equalsIgnoreCase(m_sEXITING_MESSAGE)) {

            return m_lEXITING;
        }
        else
        if (sLevel.equalsIgnoreCase(m_sENTERING_MESSAGE)) {

            return m_lENTERING;
        }
        else
        if (sLevel.equalsIgnoreCase(m_sDEBUG_MESSAGE)) {

            return m_lDEBUG;
        }
        else
        if (sLevel.equalsIgnoreCase(m_sINFO_MESSAGE)) {

            return m_lINFO;
        }
        else
        if (sLevel.equalsIgnoreCase(m_sWARNING_MESSAGE)) {

            return m_lWARNING;
        }
        else
        if (sLevel.equalsIgnoreCase(m_sERROR_MESSAGE)) {

            return m_lERROR;
        }
        else
        if (sLevel.equalsIgnoreCase(m_sFATAL_MESSAGE)) {

            return m_lFATAL;
        }
        else
        if (sLevel.equalsIgnoreCase(m_sTHROWING_MESSAGE)) {

            return m_lTHROW;
        }
        else
        if (sLevel.equalsIgnoreCase(m_sEXCLUSIVE_MESSAGE)) {

            return m_lEXCLUSIVE;
        }
        else {

            return m_lNONE;
        }
    }

    /**
     * Checks whether a message must be saved into the default log file
     * or not.
     * @param lLevel
     * Severity level of the message to be saved.
     * @return
     * True if the message must be saved otherwise false.
     */
    protected static boolean isWritable(long lLevel) {

        // A level passes only when every bit it carries lies inside the active mask, so a
        // combination of levels is writable only if all of them are. DEBUG (0x4000) masked with
        // the default mask gives 0, so it is written only in verbose mode. m_lNONE (0) always
        // passes.
        if (m_bVerbose == true) {

            return ((lLevel & m_lVERBOSE_LOG_LEVEL) == lLevel);
        }
        else {

            return ((lLevel & m_lDEFAULT_LOG_LEVEL) == lLevel);
        }
    }

    /**
     * Get a string with the complete path where the log file is saved.
     * @return
     * A string with the complete path where the log file is saved or null
     * in case of console mode.
     */
    public String getPath() {

        String sLogPath = null;
        File oLogFile = null;

        try {

            // Returns the directory holding the log file. The result is null in console mode or
            // when the path has no parent component.
            synchronized (m_loggerSynch) {

                //Checks whether a file is used or not.
                if (m_sLogFile != null) {

                    oLogFile = new File(m_sLogFile);
                    if (oLogFile != null) {

                        sLogPath = oLogFile.getParent();
                    }
                }
                oLogFile = null;
            }
        } catch (Throwable Ex) {


            oLogFile = null;
        }
        return sLogPath;
    }

    /**
     * Saves into the log file some log information only if a log file is
     * available. The write procedure checks that the maximum allowed limit
     * is not exceeded, otherwise the write is not performed.
     * Maximum size is given from log limit members. Every log it is
     * performed in append mode.
     * @param lLevel
     * Severity level of the message to be printed and saved.
     * @param sbMessage
     * String buffer with the message to be saved into log file.
     */
    protected void WriteLog(long lLevel, StringBuffer sbMessage) {
        File oLogFile = null;
        BufferedWriter oBufferedWriter = null;
        long lLimit;

        try {
            synchronized (m_loggerSynch) {
                //Checks whether a file is used or not.
                if (m_sLogFile != null) {
                    // A FATAL bit anywhere in lLevel selects the fatal limit. With the defaults,
                    // fatal messages keep being appended between 50 MiB and 60 MiB, after ordinary
                    // messages have stopped.
                    if ((lLevel & m_lFATAL) == m_lFATAL) {

                        lLimit = m_lFatalLimit;
                    }
                    else {

                        lLimit = m_lLimit;
                    }
                    oLogFile = new File(m_sLogFile);
                    if (oLogFile != null) {
                        // The size is checked before writing, so the file can end up one message
                        // past the limit. A limit of 0 or less disables the check. A missing file
                        // reports length 0 and is recreated by the append-mode open.
                        if ((lLimit <= 0) ||
                                (oLogFile.length() <= lLimit)) {

                            //Try opening the file with APPEND property on.
                            oBufferedWriter =
                                    new BufferedWriter(new OutputStreamWriter(
                                    new FileOutputStream(m_sLogFile,
                                    true), "UTF-8"));
                            if (oBufferedWriter != null) {
                                oBufferedWriter.write(sbMessage.toString());
                                // Every line ends in CRLF, whatever the platform's line separator
                                // is.
                                oBufferedWriter.write('\r');
                                oBufferedWriter.write('\n');
                                oBufferedWriter.flush();
                                oBufferedWriter.close();
                            }
                        }
                    }
                    oLogFile = null;
                    oBufferedWriter = null;
                }
            }
        } catch (Throwable Ex) {

            try { if (oBufferedWriter != null) oBufferedWriter.close(); } catch (Throwable e) {}
            oLogFile = null;
            oBufferedWriter = null;
        }
    }

    /**
     * Composes the log information, saves it if a log file is available
     * and the level is writable, and prints it in console.
     * @param lLevel
     * Severity level of the message to be printed and saved.
     * @param sMessage
     * String to be saved.
     * @param Thrown
     * Previous thrown throwable if any.
     */
    protected void Publish(long lLevel, String sMessage, Throwable Thrown) {

        Calendar oRightNow;
        StringBuffer sbMessage = new StringBuffer();

        try {

            if (sbMessage != null) {

                // EXCLUSIVE messages get no timestamp, level tag or logger name. Only sMessage and
                // any stack trace are emitted.
                if (lLevel != m_lEXCLUSIVE) {

                    oRightNow = Calendar.getInstance();
                    //Add time-stamp; the formatter is not thread safe, and the threads of an agent
                    //share its logger.
                    synchronized (m_oSimpleDateFormat) {
                        sbMessage.append(m_oSimpleDateFormat.format(oRightNow.
                                getTime()));
                    }
                    sbMessage.append(" - ");
                    // A level that lLevelTosLevel does not know yields null, which StringBuffer
                    // appends as the text "null".
                    sbMessage.append(lLevelTosLevel(lLevel));
                    // Pads the prefix with spaces up to 30 characters, and only when it is shorter
                    // than that. With a three-letter month the timestamp is 25 characters, so the
                    // timestamp plus " - " plus a 7-character tag already reaches 35 and nothing
                    // is added.
                    for (int iCnt = sbMessage.length(); iCnt < 30; iCnt++) {

                        sbMessage.append(' ');
                    }
                    sbMessage.append(" - ");
                    //Adds logger name if any.
                    if (m_sName != null) {

                        sbMessage.append(m_sName);
                        sbMessage.append(" - ");
                    }
                }
                //Add 'sMessage' if any.
                if (sMessage != null) {

                    sbMessage.append(sMessage);
                }
                //Checks whether something was thrown or not before.
                if (Thrown != null) {
                    // The stack trace follows the message after a single space. A failure while
                    // formatting it is dropped, and the message is published without the trace.
                    try {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        Thrown.printStackTrace(pw);
                        sbMessage.append(" " + sw.getBuffer().toString());
                        sw.close();
                        pw.close();
                        sw = null;
                        pw = null;
                    } catch (Throwable Ex) {
                    }
                }
                //Writes the composed log only if it is allowed to print
                //the related level.
                if (isWritable(lLevel)) {

                    // The file is written only for writable levels. The console line below is
                    // printed for every level, whatever the verbose setting.
                    WriteLog(lLevel, sbMessage);
                }
                //Prints log message anyhow in console.
                System.out.println(sbMessage.toString());
                sbMessage = null;
                sMessage = null;
            }
        } catch (Throwable Ex) {

            sMessage = null;
        }
    }

    /**
     * If after log rotation the number of log files is greater than
     * iMaxFiles, all the exceeding files are deleted starting from the
     * older ones.
     * @param inputFile
     * .LOG file to take the main part of the final name of the zipped file.
     * @param iMaxFiles
     * maximum allowed of zipped log files.
     */
    protected void ZipLogCleaner(File inputFile, int iMaxFiles) {

        String sFileName = null;
        String sOutputFileName = null;
        File oFileToDelete = null;
        File[] oFilesList = null;
        boolean bAdd;
        Vector oOrdinatedFilesList = null;

        try {

            oFileToDelete = new File(inputFile.getParent());
            if ((oFileToDelete != null) && (oFileToDelete.isDirectory())) {

                //Gets all the files into the directory.
                oFilesList = oFileToDelete.listFiles();
                //Init oOrdinatedFilesList.
                oOrdinatedFilesList = new Vector();

                sFileName = inputFile.getName();
                // Strips only the last extension: "engine.log" gives "engine". A name starting
                // with a dot, or with no dot at all, is kept whole.
                int cnt = sFileName.lastIndexOf('.');
                if (cnt > 0) {

                    sOutputFileName = sFileName.substring(0, cnt);
                }
                else {

                    sOutputFileName = sFileName;
                }
                //Collect all the files o interest, ordinated respect date
                //from the most recent to the oldest.
                for (int iLength = 0; iLength < oFilesList.length; iLength++) {

                    // Only the zips made by ZipLogFile, base_yyyyMMddHHmmss.zip, count toward
                    // the limit.
                    if (oFilesList[iLength].getName().matches(
                            Pattern.quote(sOutputFileName) + "_\\d{14}\\.zip")) {

                        bAdd = false;
                        int iOrdinatedLength = oOrdinatedFilesList.size();
                        for (int iCnt = 0; iCnt < iOrdinatedLength; iCnt++) {

                            File oElement = (File) oOrdinatedFilesList.
                                    elementAt(iCnt);
                            // Insertion sort, newest first. A file with the same timestamp as an
                            // existing entry goes ahead of it.
                            if (oFilesList[iLength].lastModified() >=
                                    oElement.lastModified()) {

                                //Add the file respecting the date time.
                                oOrdinatedFilesList.add(iCnt, oFilesList[iLength]);
                                bAdd = true;
                                break;
                            }
                        }
                        if (bAdd == false) {

                            //Anyway add it.
                            oOrdinatedFilesList.add(oFilesList[iLength]);
                        }
                    }
                }
                //Now delete al the exceeding files.
                for (int iCnt = (oOrdinatedFilesList.size() - 1);
                        iCnt >= iMaxFiles;
                        iCnt--) {

                    // The list is kept newest first, so every index from iMaxFiles upward is an
                    // older file. With 32 matches and iMaxFiles 30, indices 31 and 30 are deleted.
                    // An iMaxFiles of 0 or less deletes every match.
                    File oElement = (File) oOrdinatedFilesList.elementAt(iCnt);
                    oElement.delete();
                }
            }
        } catch (Throwable Ex) {
        } finally {

            try {

                if (oOrdinatedFilesList != null) {

                    oOrdinatedFilesList.removeAllElements();
                }
            } catch (Throwable Ex) {
            }
            sFileName = null;
            sOutputFileName = null;
            oFileToDelete = null;
            oFilesList = null;
            oOrdinatedFilesList = null;
        }
    }

    /**
     * Zips the inputFile producing a .ZIP file into the same directory oj
     * the input one.
     * @param inputFile
     * .LOG file to be compressed into a .ZIP one.
     * @return
     * True if the .ZIP file was made.
     */
    protected boolean ZipLogFile(File inputFile) {

        byte[] buf = null;
        String sFileName = null;
        String sOutputFileName = null;
        FileInputStream in = null;
        ZipOutputStream out = null;
        Calendar oRightNow = null;

        try {

            sFileName = inputFile.getName();
            int cnt = sFileName.lastIndexOf('.');
            if (cnt > 0) {

                sOutputFileName = sFileName.substring(0, cnt);
            }
            else {

                sOutputFileName = sFileName;
            }
            oRightNow = Calendar.getInstance();
            in = new FileInputStream(inputFile.getAbsolutePath());
            // The archive is named base_yyyyMMddHHmmss.zip in the log's directory. For example,
            // "engine.log" becomes "engine_" followed by the 14-digit stamp and ".zip". Two
            // rotations within the same second produce the same name, and the second overwrites
            // the first.
            out = new ZipOutputStream(
                    new FileOutputStream(inputFile.getParent() +
                    File.separator + sOutputFileName + "_" +
                    m_oZipDateFormat.format(oRightNow.getTime()) + ".zip"));
            buf = new byte[1024];
            out.setLevel(6);
            // The single entry keeps the original file name, so unzipping restores a file called,
            // for example, "engine.log".
            out.putNextEntry(new ZipEntry(inputFile.getName()));
            int len;
            // read returns -1 at end of stream, so the loop stops there.
            while ((len = in.read(buf)) > 0) {

                out.write(buf, 0, len);
            }
            in.close();
            out.closeEntry();
            out.close();
            in = null;
            out = null;
            buf = null;
            sFileName = null;
            sOutputFileName = null;
            oRightNow = null;
            return true;
        } catch (Throwable Ex) {

            try { if (in != null) in.close(); } catch (Throwable e) {}
            try { if (out != null) out.close(); } catch (Throwable e) {}
            in = null;
            out = null;
            buf = null;
            sFileName = null;
            sOutputFileName = null;
            oRightNow = null;
        }
        return false;
    }

    /**
     * If exists makes a back up of the actual log file into a .zip
     * file with the actual date in the name respect to .log pattern
     * of the original log file.
     * Removes the older files if the remaining are more than
     * iMaxFiles.
     * Then creates a new log file containing only the header.
     * @param iMaxFiles
     * maximum allowed of zipped log files.
     */
    protected void ResetLogFile(int iMaxFiles) {

        File oLogFile = null;
        File oLogDir = null;
        byte[] bycrlf = new byte[2];
        FileOutputStream oFileOutputStream = null;

        //Initialize crlf bytes.
        bycrlf[0] = (byte) '\r';
        bycrlf[1] = (byte) '\n';
        try {

            if (m_sLogFile != null) {

                // Absolute, so a plain file name has the working directory as its folder.
                oLogFile = new File(m_sLogFile).getAbsoluteFile();
                //Creates log path if it not present.
                oLogDir = new File(oLogFile.getParent());
                oLogDir.mkdirs();
                // Order matters here. The log is deleted only once it is zipped, so its content
                // survives; a log that could not be zipped is kept and the header is appended
                // to it. The cleaner counts only the archives.
                if (oLogFile.exists()) {

                    //Back up old log, then removes old one.
                    if (ZipLogFile(oLogFile))
                        oLogFile.delete();
                    //Clean oldest exceeding files.
                    ZipLogCleaner(oLogFile, iMaxFiles);
                }
                // Without the append flag this creates the file, so each rotation starts from the
                // header alone.
                oFileOutputStream = new FileOutputStream(oLogFile, oLogFile.exists());
                if (oFileOutputStream != null) {

                    // The header is written with the platform default charset, while WriteLog
                    // appends in UTF-8. Two CRLF pairs leave a blank line after the header.
                    oFileOutputStream.write(m_sHEADER_MESSAGE.getBytes());
                    oFileOutputStream.write(bycrlf);
                    oFileOutputStream.write(bycrlf);
                    oFileOutputStream.flush();
                    oFileOutputStream.close();
                }
            }
        } catch (Throwable Ex) {

            try { if (oFileOutputStream != null) oFileOutputStream.close(); } catch (Throwable e) {}
            bycrlf = null;
            oLogFile = null;
            oLogDir = null;
            oFileOutputStream = null;
        }
    }

    /**
     * Dummy init method.
     */
    public void init() {
    }

    /**
     * Members setter for limit dimensions of the log file. Set negative or
     * 0 values to not use a fixed limit.
     * @param lLimit
     * maximum length of the log file beyond which messages are no longer
     * saved.
     * @param lFatalLimit
     * maximum length to can be reached if a fatal error happens.
     */
    public synchronized static void SetLimit(long lLimit, long lFatalLimit) {

        // These limits are static, so they apply to every logger instance. Values of 0 or less
        // turn the corresponding check off in WriteLog.
        m_lLimit = lLimit;
        m_lFatalLimit = lFatalLimit;
    }

    /**
     * Members setter for verbose mode.
     * @param bVerbose
     * Enable Max'Log Level or release standard log level.
     */
    public synchronized static void SetVerbose(boolean bVerbose) {

        m_bVerbose = bVerbose;
    }

    /**
     * Method to set the logger name with'out removing what was already set
     * before by parents. It is especially useful when an object extends
     * a logger and want to set a name to it without removing the name set
     * by superclasses.
     * @param sName
     * String with name to be added to the logger.
     */
    public void SetName(String sName) {
        int iIndex;
        String sTmp = null;

        try {
            //remove last entry before append the new one replacing it.
            if (m_sName != null) {

                //remove last entry of the end of the string.
                iIndex = m_sName.lastIndexOf("/");
                // Only the segment after the final "/" is replaced. "root/child" followed by
                // SetName("x") gives "root/x". A name with no "/", or one only at position 0, is
                // replaced completely.
                if (iIndex > 0) {

                    sTmp = m_sName.substring(0, iIndex + 1);
                    m_sName = sTmp + sName;
                    sTmp = null;
                }
                else {

                    m_sName = sName;
                }
            }
            else {

                m_sName = sName;
            }
        } catch (Throwable Ex) {
        }
    }

    /**
     * Member Getter for logger name.
     * @return
     * String with name of the logger.
     */
    public String GetName() {

        return m_sName;
    }

    /**
     * Prints log message at the EXCLUSIVE level, striping out log line
     * header.
     * @param sMessage
     * String to be printed and saved to log.
     */
    public void LogExclusive(String sMessage) {

        Publish(m_lEXCLUSIVE, sMessage, null);
    }

    /**
     * Prints log message at the THROW level with the stack trace of Thrown.
     * @param sMessage
     * String to be printed and saved to log.
     * @param Thrown
     * Exception thrown or null if no exception.
     */
    public void LogThrown(String sMessage, Throwable Thrown) {

        Publish(m_lTHROW, sMessage, Thrown);
    }

    /**
     * Prints log message at the FATAL level.
     * @param sMessage
     * String to be printed and saved to log.
     */
    public void LogFatal(String sMessage) {

        Publish(m_lFATAL, sMessage, null);
    }

    /**
     * Prints log message at the ERROR level.
     * @param sMessage
     * String to be printed and saved to log.
     */
    public void LogError(String sMessage) {

        Publish(m_lERROR, sMessage, null);
    }

    /**
     * Prints log message at the WARNING level.
     * @param sMessage
     * String to be printed and saved to log.
     */
    public void LogWarning(String sMessage) {

        Publish(m_lWARNING, sMessage, null);
    }

    /**
     * Prints log message at the INFO level.
     * @param sMessage
     * String to be printed and saved to log.
     */
    public void LogInfo(String sMessage) {

        Publish(m_lINFO, sMessage, null);
    }

    /**
     * Prints log message at the DEBUG level.
     * @param sMessage
     * String to be printed and saved to log.
     */
    public void LogDebug(String sMessage) {

        Publish(m_lDEBUG, sMessage, null);
    }

    /**
     * Prints log message for entering inside a method.
     * @param sMessage
     * String to be printed and saved to log.
     */
    public void Entering(String sMessage) {

        Publish(m_lENTERING, sMessage, null);
    }

    /**
     * Prints log message for exiting from a method.
     * @param sMessage
     * String to be printed and saved to log.
     */
    public void Exiting(String sMessage) {

        Publish(m_lEXITING, sMessage, null);
    }
}
