/*
 * Maps a channel id string to a channel enum and falls back to the default, so the lookup never
 * returns null.
 */
package com.priviren.xcloud.type;

/**
 * Market channel the app was installed from; the value is sent as "access" with the start-up
 * statistics.
 */
public enum ChannelType {
	CHANNEL_DEFAULT("default");

	private String value;

	private ChannelType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * Matches the channel id ignoring case; an empty or unknown id gives CHANNEL_DEFAULT.
	 */
	public static ChannelType getChannelType(String value) {
		if (value != null) {
			for (ChannelType channelType : ChannelType.values()) {
				// The id is trimmed before the case-insensitive compare, so " DEFAULT " matches;
				// the stored values therefore must not carry spaces of their own.
				if (channelType.getValue().equalsIgnoreCase(value.trim())) {
					return channelType;
				}
			}
		}
		return CHANNEL_DEFAULT;
	}
}
