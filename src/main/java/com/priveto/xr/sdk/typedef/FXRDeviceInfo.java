/*
 * Read-only snapshot of a glasses device's properties: type code, firmware version, date, display,
 * audio, brightness, sensor state, id and field of view, all read through getters. The outer
 * constructor is private, the nested TIME and FOV constructors are package-private, and there are
 * no setters, so code outside this package can only read instances it is handed, such as the one
 * passed to onDeviceInfoResponseArrived.
 */
package com.priveto.xr.sdk.typedef;

public class FXRDeviceInfo {
    public static class TIME {
        public int year;
        public int month;
        public int day;
        TIME(){

        }
    }

    public static class FOV {
        public float horizontalLeft;
        public float horizontalRight;
        public float verticalUp;
        public float verticalDown;
        FOV(){}
    }

    /**
     * Compare these against GetDeviceType().
     */
    public static final byte DEVICE_NEXTVIEWPRO = 0x20;
    public static final byte DEVICE_ARIES = 0x21;
    public static final byte DEVICE_ARIES1p5_SEEYA = 0x22;
    public static final byte DEVICE_ARIES1p5_SONY = 0x23;
    public static final byte DEVICE_ARIES1p8 = 0x24;
    public static final byte DEVICE_TAURUS = 0x30;

    private FXRDeviceInfo() {

    }

    public byte GetDeviceType() {
        return deviceType;
    }

    public int GetFirmwareVersion() {
        return firmwareVersion;
    }


    /**
     * Returns the stored TIME object itself, not a copy, so changing its year, month or day also
     * changes this info.
     */
    public TIME GetTime(){
        return time;
    }

    public boolean GetDpStatus(){
        return dpStatus;
    }
    public boolean GetWakeup() {return wakeUp;}
    /**
     * Reads the sideBySide field: the getter's name differs from the field it returns.
     */
    public boolean GetDisplayMode() {return sideBySide;}
    public boolean GetWhisper() {return whisper;}

    public int GetCurVolume(){
        return volume;
    }
    public int GetMaxVolume(){
        return maxVolume;
    }
    public int GetCurLuminance(){
        return luminance;
    }
    public int GetMaxLuminance(){
        return maxLuminance;
    }

    public String GetDeviceID() { return glassesId; }

    /**
     * Returns the held FOV object directly. Its four fields give the left, right, up and down
     * extents separately, so a view that is not symmetric can be represented.
     */
    public FOV GetFov(){
        return fov;
    }
    public int GetPanelFrameRate(){ return frameRate; }

    public boolean GetPSensorState(){ return psensorState; }

    public boolean GetMuteModeState() {return muteMode;}
    private byte deviceType;

    private int firmwareVersion;

    private String manufacturer;

    private String glassesId;

    private TIME time;

    private boolean dpStatus;

    private boolean wakeUp;

    private boolean sideBySide;

    private boolean whisper;

    private boolean psensorState;
    private boolean psensorValid;

    private boolean lsensorValid;

    private boolean gsensorValid;

    private boolean msensorValid;
    private boolean muteMode;
    private int volume;
    private int maxVolume;
    private int luminance;
    private int maxLuminance;
    private int frameRate;
    private FOV fov;
}
