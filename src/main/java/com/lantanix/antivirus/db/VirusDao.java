// Virus signatures: assets/virus_signatures.txt, one "md5<TAB>description" a line, read once.
package com.lantanix.antivirus.db;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Keeps the signatures in a static map filled on the first lookup and reused for the life of the
 * process.
 */
public class VirusDao {
    private static HashMap<String, String> signatures;

    /**
     * Synchronized so that concurrent first calls load the file only once. After a read error the
     * map keeps the lines read so far and is never reloaded.
     */
    private static synchronized HashMap<String, String> getSignatures(Context context) {
        if (signatures == null) {
            HashMap<String, String> map = new HashMap<>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("virus_signatures.txt")));
                String line;
                while ((line = reader.readLine()) != null) {
                    int tab = line.indexOf('\t');
                    // The key is the text before the first tab; the value is everything after it.
                    map.put(line.substring(0, tab), line.substring(tab + 1));
                }
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            signatures = map;
        }
        return signatures;
    }

    public static boolean IsVirus(String md5, Context context) {
        // An exact, case-sensitive key match, so the hash must be in the same case as in the file.
        return getSignatures(context).containsKey(md5);
    }

    public static String getVirusDesc(String md5, Context context) {
        return getSignatures(context).get(md5);
    }
}
