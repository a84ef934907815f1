/*
 * Unlike the SDK's builder, addTestDevice here records nothing.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's ad request (the SDK is not served by the registry). The stand-in
 * AdView serves no ads, so a request carries nothing.
 */
public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {
		public Builder addTestDevice(String device_id) { return this; }

		public AdRequest build() { return new AdRequest(); }
	}
}
