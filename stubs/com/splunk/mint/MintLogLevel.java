// Stand-in for Splunk Mint's MintLogLevel: each level carries its android.util.Log priority.
package com.splunk.mint;

import android.util.Log;

public enum MintLogLevel {
	Debug(Log.DEBUG), Error(Log.ERROR), Info(Log.INFO), Verbose(Log.VERBOSE), Warning(Log.WARN);

	final int priority;

	MintLogLevel(int priority) {
		this.priority = priority;
	}
}
