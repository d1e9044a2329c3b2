/*
 * Converts between the one-based integer codes for stream types and repeat modes and their names,
 * and turns codes into zero-based ordinals; parseRepeatMode is the inverse of repeatModeName.
 */
package app.audio.cache;

public final class StreamTypes {
	/**
	 * Holds the codes 1 through 8 in order, which copyCodes copies from.
	 */
	public static final int[] codes = {1, 2, 3, 4, 5, 6, 7, 8};

	public static String streamTypeName(int type) {
		switch (type) {
			case 1:
				return "UNKNOWN";
			case 2:
				return "LIVE";
			case 3:
				return "DIRECT_PLAY";
			case 4:
				return "CACHED";
			case 5:
				return "STREAMED_NATIVE";
			case 6:
				return "STREAMED_TRANSCODED";
			default:
				// Throwing null raises a NullPointerException, so any code outside 1 to 6 fails
				// here.
				throw null;
		}
	}
	
	public static String repeatModeName(int repeatMode) {
		switch (repeatMode) {
			case 1:
				return "OFF";
			case 2:
				return "SINGLE";
			case 3:
				return "ALL";
			default:
				throw null;
		}
	}

	public static int toOrdinal(final int state) {
		// Example: state 3 gives ordinal 2; zero throws a NullPointerException.
		if (state == 0) throw null;
		return state-1;
	}
	
	public static int parseRepeatMode(String repeatMode) {
		if (repeatMode == null) {
			throw new NullPointerException("Name is null");
		}
		if (repeatMode.equals("OFF")) {
			return 1;
		}
		if (repeatMode.equals("SINGLE")) {
			return 2;
		}
		// Matching is case-sensitive, so "off" is rejected too.
		if (!repeatMode.equals("ALL")) {
			throw new IllegalArgumentException("No enum constant com.garsavia.audioplayer.Playlist.RepeatMode."
					.concat(repeatMode));
		}
		return 3;
	}
	
	public static int[] copyCodes(final int size) {
		final int[] array = new int[size];
		// A size of 3 gives {1, 2, 3}; a size above 8 makes arraycopy throw, and a negative size
		// fails at the array allocation.
		System.arraycopy(codes, 0, array, 0, size);
		return array;
	}
}
