package com.zalnotor.utils;

/**
 * isCharsetSimilarToEnglish matches these against the end of the package name, so each suffix
 * keeps its leading dot.
 */
public class Constants {
	/**
	 * Package suffixes of the dictionaries whose other language is written in Latin letters.
	 */
	public static final String[] ENGLISH_LIKE_CHAR_SET = { ".es" };
}
