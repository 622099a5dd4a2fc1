// Stand-in for the 3DEXPERIENCE platform service (see README): reads change-log history data,
// one "key=value" line each.
package com.matrixone.plmql.cmd.history;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class CommonHistoryDataReader {
    private final InputStream in;

    public CommonHistoryDataReader(InputStream in) {
        this.in = in;
    }

    public HashMap<String, String> getInformations() throws IOException {
        HashMap<String, String> informations = new HashMap<>();
        for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                informations.put(line.substring(0, equals), line.substring(equals + 1));
            }
        }
        return informations;
    }
}
