// One scanned app: its package, label, APK path, and for threats the description and the ignored/removed marks.
package com.lantanix.antivirus.model;

import java.io.Serializable;

/**
 * Serializable, so it can travel in Intent extras and Bundles.
 */
public class ScanInfo implements Serializable {
    String packname;
    String name;
    String filePath;
    String virus_desc;
    /**
     * isIgnored and isRemoved are strings, not booleans; IgnoredActivity asks the database for
     * rows whose ignored flag is "true".
     */
    String isIgnored;
    String isRemoved;
    /**
     * Whether the app matched a signature, kept apart from the string flags above.
     */
    boolean virus;

    public String getPackname() {
        return packname;
    }

    public void setPackname(String packname) {
        this.packname = packname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getVirus_desc() {
        return virus_desc;
    }

    public void setVirus_desc(String virus_desc) {
        this.virus_desc = virus_desc;
    }

    public String getIsIgnored() {
        return isIgnored;
    }

    public void setIsIgnored(String isIgnored) {
        this.isIgnored = isIgnored;
    }

    public String getIsRemoved() {
        return isRemoved;
    }

    public void setIsRemoved(String isRemoved) {
        this.isRemoved = isRemoved;
    }

    public boolean isVirus() {
        return virus;
    }

    public void setVirus(boolean virus) {
        this.virus = virus;
    }
}
