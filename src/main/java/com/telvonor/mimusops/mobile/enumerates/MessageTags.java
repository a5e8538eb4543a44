/*
 * Holds eight tag strings; each literal such as "\\000\\" is a backslash, three digits and a
 * backslash, not a control character.
 */
package com.telvonor.mimusops.mobile.enumerates;

public enum MessageTags
{
	TAG_START("\\000\\"),
	TAG_ID("\\001\\"),
	TAG_TYPE("\\002\\"),
	TAG_SIZE_DATA("\\003\\"),
	TAG_DATA_END("\\004\\"),
	TAG_SIZE_BYTE("\\005\\"),
	TAG_BYTE_END("\\006\\"),
	TAG_END("\\007\\")
	;

	private final String _code;

	MessageTags(String code)
	{
		this._code = code;
	}



	public String get_code()
	{
		return _code;
	}


}
