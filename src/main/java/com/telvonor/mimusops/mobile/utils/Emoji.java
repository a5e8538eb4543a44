package com.telvonor.mimusops.mobile.utils;

/**
 * Turns emoji cheat codes typed as text (":)", "<3"...) into their Unicode emoji.
 */
public class Emoji {

	/** Cheat code and its emoji. Longer codes come before the shorter ones they contain. */
	private static final String[][] CHEAT_CODES = {
			{":-)", "\uD83D\uDE0A"},
			{":)", "\uD83D\uDE0A"},
			{":-D", "\uD83D\uDE03"},
			{":D", "\uD83D\uDE03"},
			{";-)", "\uD83D\uDE09"},
			{";)", "\uD83D\uDE09"},
			{":-(", "\uD83D\uDE1E"},
			{":(", "\uD83D\uDE1E"},
			{":-P", "\uD83D\uDE1B"},
			{":P", "\uD83D\uDE1B"},
			{":'(", "\uD83D\uDE22"},
			{":-O", "\uD83D\uDE2E"},
			{":O", "\uD83D\uDE2E"},
			{"<3", "\u2764"}
	};

	public Emoji() {
	}

	/**
	 * @param text a text, may be null
	 * @return the text with each cheat code replaced by its emoji, "" for null
	 */
	public static String stringByReplacingEmojiFromCheatCodesToUnicode(String text) {
		if (text == null)
			return "";
		for (String[] code : CHEAT_CODES) {
			text = text.replace(code[0], code[1]);
		}
		return text;
	}
}
