/*
 * Holds the outcome of one scan as three text values: a time, a virus-found value and a count of
 * files scanned. They are read and written through plain accessors, and the class is Serializable
 * so the whole result can be written out or passed along.
 */
package com.lantanix.antivirus.model;

import java.io.Serializable;

public class LastScanResult implements  Serializable{
    String time;
    String virusFound ;
    String noFilesScanned;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getVirusFound() {
        return virusFound;
    }

    public void setVirusFound(String virusFound) {
        this.virusFound = virusFound;
    }

    public String getNoFilesScanned() {
        return noFilesScanned;
    }

    public void setNoFilesScanned(String noFilesScanned) {
        this.noFilesScanned = noFilesScanned;
    }
}
