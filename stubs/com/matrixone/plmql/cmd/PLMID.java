// Stand-in for the 3DEXPERIENCE platform service (see README): a PLM identifier "pid|lid|mid|type".
package com.matrixone.plmql.cmd;

public class PLMID {
    private final String[] parts;

    public PLMID(String text) {
        parts = (text + "|||").split("\\|", -1);
    }

    public String getPid() {
        return parts[0];
    }

    public String getLid() {
        return parts[1];
    }

    public String getMid() {
        return parts[2];
    }

    public String getTypeName() {
        return parts[3];
    }
}
