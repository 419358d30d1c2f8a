// Stand-in for the jiuan SDK's BP control: only a type named by BP5Fragment's unused ConnectedDevice; no run gives it anything.
package com.jiuan.android.sdk.bp.bluetooth;

public class BPControl {
}
