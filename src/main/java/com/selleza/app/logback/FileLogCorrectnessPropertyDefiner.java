package com.selleza.app.logback;

import ch.qos.logback.core.PropertyDefinerBase;

import java.io.File;

/**
 * Logback property that yields "true" or "false" depending on whether file logging can be used.
 */
public class FileLogCorrectnessPropertyDefiner extends PropertyDefinerBase {

    private String logDirPath;

    public FileLogCorrectnessPropertyDefiner() {}

    public FileLogCorrectnessPropertyDefiner(String logDirPath) {
        this.logDirPath = logDirPath;
    }

    public String getLogDirPath() {
        return logDirPath;
    }

    public void setLogDirPath(String logDirPath) {
        this.logDirPath = logDirPath;
    }
    
    @Override
    public String getPropertyValue() {
        return booleanAsStr(isFileLogCorrect());
    }

    /**
     * Checks whether the log directory is writable and the log file is either
     * missing or a writable file.
     *
     * @return true if file logging can be used
     */
    public boolean isFileLogCorrect() {
        try {
            // A null logDirPath makes File throw, which the catch turns into false.
            File logDir = new File(logDirPath);
            File logFile = new File(logDir, "selleza.log");
            return logDirIsWritable(logDir) && logFileIsWritableOrMissing(logFile);
        } catch(Exception e) {
            // any failure means file logging is not usable
            return false;
        }
    }

    private boolean logFileIsWritableOrMissing(File logFile) {
        // An existing non-regular file, such as a directory named selleza.log, makes this false.
        return !logFile.exists() || (logFile.exists() && logFile.isFile() && logFile.canWrite());
    }

    private boolean logDirIsWritable(File logDir) {
        return logDir.isDirectory() && logDir.canWrite();
    }

}
