/*
 * Holds one beacon's UUID, major and minor values, an rssi value, name and place texts, and a
 * coopId. Every field is set once by the constructor and only read through getters.
 */
package com.lorrelin.object;

public class BeaconObject {
    private long ibeaId;
    private String ibeaUUID;
    private String ibeaDataQueryId;
    private int ibeaMajor;
    private int ibeaMinor;
    private int ibeaRssi;
    private String ibeaName;
    private String ibeaPlace;
    private String ibeaSubplace;
    private long coopId;

    /**
     * Arguments go straight to fields with no checks, in this order: id, UUID, data query id,
     * major, minor, rssi, name, place, subplace, coopId.
     */
    public BeaconObject(long ibeaId, String ibeaUUID, String ibeaDataQueryId, int ibeaMajor, int ibeaMinor, int ibeaRssi, String ibeaName, String ibeaPlace, String ibeaSubplace, long coopId) {
        this.ibeaId = ibeaId;
        this.ibeaUUID = ibeaUUID;
        this.ibeaDataQueryId = ibeaDataQueryId;
        this.ibeaMajor = ibeaMajor;
        this.ibeaMinor = ibeaMinor;
        this.ibeaRssi = ibeaRssi;
        this.ibeaName = ibeaName;
        this.ibeaPlace = ibeaPlace;
        this.ibeaSubplace = ibeaSubplace;
        this.coopId = coopId;
    }

    /**
     * Returns ibeaId, the long passed first to the constructor, not the UUID.
     */
    public long getId() {
        return ibeaId;
    }
    public String getUUID() {
        return ibeaUUID;
    }
    public String getDataQueryId() {
        return ibeaDataQueryId;
    }
    public int getMajor() {
        return ibeaMajor;
    }
    public int getMinor() {
        return ibeaMinor;
    }
    public int getRssi() {
        return ibeaRssi;
    }
    public String getName() {
        return ibeaName;
    }
    public String getPlace() {
        return ibeaPlace;
    }
    public String getSubplace() {
        return ibeaSubplace;
    }
    public long getCoopId() {
        return coopId;
    }


}
