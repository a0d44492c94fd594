// Stand-in for the Samsung Look SDK: this machine is no Samsung device.
package com.samsung.android.sdk;

/**
 * Thrown by Slook.initialize on a device the SDK does not support; its message says why
 * ("This device is not samsung product").
 */
public class SsdkUnsupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int VENDOR_NOT_SUPPORTED = 0;

	private final int type;

	public SsdkUnsupportedException(String message, int type) {
		super(message);
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
