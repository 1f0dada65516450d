package net.mivorio.dev715649.app992346;

/**
 * A live stream's status as its SHOUTcast v1 status page (7.html) reports it in one line:
 * current listeners, status (1 online, 0 offline), peak, maximum and unique listeners, bitrate and
 * the song title.
 */
public class StreamInfo {

	private static final StreamInfo EMPTY = new StreamInfo();

	public int currentListeners;
	public int online;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one shared "no info" instance; callers compare with it by identity. */
	public static StreamInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return this.songTitle;
	}

	/**
	 * Reads the page's line, HTML tags around it removed. The song title may hold commas. Null
	 * when the line is not a status line.
	 */
	static StreamInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		StreamInfo info = new StreamInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		info.songTitle = fields[6].trim();
		return info;
	}
}
