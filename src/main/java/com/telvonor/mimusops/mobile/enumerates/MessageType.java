/*
 * Maps integer message codes to constants that carry a servlet name and a method name, with linear
 * lookups over a cached constant array. resolveType returns the constant for a code, and
 * resolveTypeToString returns a fixed name string; both return null when nothing matches. Several
 * constants carry empty strings for both names, so callers reading them get "" rather than null.
 */
package com.telvonor.mimusops.mobile.enumerates;

/**
 * Les différentes type de message possible
 */

public enum MessageType
{
	TYPE_HELLO(0, "account", "POST"),

	TYPE_ACK(1, "", ""),
	TYPE_SPHERE(2, "sphere", "POST"),
	TYPE_POSITION(3, "", ""),
	TYPE_COMMENTAIRE(4, "forum", "POST"),
	TYPE_SCAN_COUNTER(5, "", ""),
	TYPE_SCAN_BLOCK(6, "", ""),
	TYPE_SCAN_MAP(7, "scan", "GET"),

	TYPE_LOGIN(8, "login", "GET"),
	TYPE_RESPONSE(9, "", ""),
	TYPE_NOTIFICATION(10, "", ""),
	TYPE_GET_NOTIFICATION(11, "scan", "GET"),
	TYPE_GET_FULL_SPHERE(12, "sphere", "GET"),
	TYPE_GET_COMMENT(13, "forum", "GET"),
	TYPE_JOIN_SPHERE(14, "", ""),
	TYPE_MY_POST_SPHERE(15, "sphere", "GET"),
	TYPE_MY_JOIN_SPHERE(16, "", ""),
	TYPE_GET_USER_PROFILE(17, "account", "GET"),
	TYPE_UPDATE_PROFILE(18, "account", "PUT"),
	TYPE_GET_SHORT_SPHERE(19, "sphere", "GET"),
	TYPE_GET_SHORT_SPHERE_LIST(19, "sphere", "GET"),
	TYPE_REMOVE_SPHERE(20, "sphere", "DELETE"),
	TYPE_ADD_LIKE(24, "sphere", "PUT"),
	TYPE_ASK_SUB(25, "account", "POST"),
	TYPE_GET_SUB(26, "account", "GET"),
	TYPE_DELETE_SUB(27, "account", "DELETE"),
	TYPE_GET_SUB_POST(28, "sphere", "GET"),
	TYPE_ACCEPT_FOLLOWERS(29, "account", "PUT"),
	TYPE_GET_FOLLOWERS(30, "account", "GET"),
	TYPE_DELETE_FOLLOWERS(31, "account", "DELETE"),

	TYPE_CHECK(98, "check", "GET"),
	TYPE_QUIT(99, "login", "GET"),
	TYPE_FATAL_ERROR_SYSTEM(400, "", ""),
	TYPE_UNAUTHORIZED_ERROR_SYSTEM(401, "", ""),

	/**
	 * TYPE_MEDIA is declared after codes 98 to 401 although its code is 21; lookups scan in
	 * declaration order, so position only matters when codes repeat.
	 */
	TYPE_MEDIA(21, "media", "POST"),
	;


	private final int _code;
	private final String _servletName;
	/**
	 * The method name is GET, POST, PUT or DELETE, or empty for types such as TYPE_ACK and
	 * TYPE_POSITION.
	 */
	private final String _methodName;

	MessageType(int code, String _servletName, String _methodName)
	{
		this._code = code;
		this._servletName = _servletName;
		this._methodName = _methodName;
	}

	public int get_code()
	{
		return this._code;
	}

	public String get_ServletName() {
		return _servletName;
	}

	public String get_methodName() {
		return _methodName;
	}

	/**
	 * Filled once at class initialisation, after the constants exist, in declaration order; both
	 * lookups scan it linearly from the first constant.
	 */
	private static final MessageType []_enumTable = MessageType.class.getEnumConstants();

	/**
	 * Returns the first match in declaration order, or null for an unknown code. Code 19 appears
	 * twice, so 19 gives TYPE_GET_SHORT_SPHERE and TYPE_GET_SHORT_SPHERE_LIST is never returned.
	 */
	public static MessageType resolveType(int typeCode)
	{
		for (MessageType mt : _enumTable) {
			if (mt.get_code() == typeCode) {
				return mt;
			}
		}
		return null;
	}


	/**
	 * Returns a name only for codes 0 to 20 and 99. A known code without a case, such as 21 for
	 * TYPE_MEDIA or 98 for TYPE_CHECK, hits the default break. The loop then finds no further
	 * match, and the method returns null, as it does for unknown codes.
	 */
	public static String resolveTypeToString(int typeCode) {
		for (MessageType mt : _enumTable) {
			if (mt.get_code() == typeCode) {
				switch (typeCode) {
					case 0:
						return "TYPE_HELLO";
					case 1:
						return "TYPE_ACK";
					case 2:
						return "TYPE_SPHERE";
					case 3:
						return "TYPE_POSITION";
					case 4:
						return "TYPE_COMMENTAIRE";
					case 5:
						return "TYPE_SCAN_COUNTER";
					case 6:
						return "TYPE_SCAN_BLOCK";
					case 7:
						return "TYPE_SCAN_MAP";
					case 8:
						return "TYPE_LOGIN";
					case 9:
						return "TYPE_RESPONSE";
					case 10:
						return "TYPE_NOTIFICATION";
					case 11:
						return "TYPE_GET_NOTIFICATION";
					case 12:
						return "TYPE_GET_FULL_SPHERE";
					case 13:
						return "TYPE_GET_COMMENT";
					case 14:
						return "TYPE_JOIN_SPHERE";
					case 15:
						return "TYPE_MY_POST_SPHERE";
					case 16:
						return "TYPE_MY_JOIN_SPHERE";
					case 17:
						return "TYPE_GET_USER_PROFILE";
					case 18:
						return "TYPE_UPDATE_PROFILE";
					case 19:
						return "TYPE_GET_SHORT_SPHERE";
					case 20:
						return "TYPE_REMOVE_SPHERE";
					case 99:
						return "TYPE_QUIT";
					default:
						break;
				}
			}
		}
		return null;
	}
}
