// Stand-in for the lifesense vibration/voice setting (orphan DeviceCoupler only; read back with Gson).
package com.lifesense.ble.bean;

public class VibrationVoice {
}
