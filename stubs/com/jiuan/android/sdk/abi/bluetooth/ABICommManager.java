// Stand-in for the jiuan SDK's ABI manager: abiControl is set by the ABI_Driver stand-in when a run's CardioLab is found.
package com.jiuan.android.sdk.abi.bluetooth;

public class ABICommManager {

	public static Object abiControl;
}
