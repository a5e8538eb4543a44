/*
 * Maps an integer code to a tracker constant that carries an XML resource id from R.xml. Both
 * lookups scan the cached constant array in declaration order and return null when no code
 * matches.
 */
package com.telvonor.mimusops.mobile.enumerates;

import com.telvonor.mimusops.mobile.R;

public enum GoogleTrackerType
{
	APP_TRACKER(0, R.xml.app_tracker),
	GLOBAL_TRACKER(1, R.xml.global_tracker),


	;

	private final int _code;
	private final int _tracker_xml_id;

	GoogleTrackerType(int code, int tracker_xml_id)
	{
		this._code = code;
		this._tracker_xml_id = tracker_xml_id;
	}

	public int get_code()
	{
		return this._code;
	}

	public int get_tracker_xml_id() {
		return _tracker_xml_id;
	}

	private static final GoogleTrackerType []_enumTable = GoogleTrackerType.class.getEnumConstants();

	public static GoogleTrackerType resolveType(int typeCode)
	{
		for (GoogleTrackerType mt : _enumTable) {
			if (mt.get_code() == typeCode) {
				return mt;
			}
		}
		return null;
	}

	/**
	 * Only a code that some constant holds reaches the switch, so 0 gives "APP_TRACKER", 1 gives
	 * "GLOBAL_TRACKER", and any other code returns null.
	 */
	public static String resolveTypeToString(int typeCode) {
		for (GoogleTrackerType mt : _enumTable) {
			if (mt.get_code() == typeCode) {
				switch (typeCode) {
					case 0:
						return "APP_TRACKER";
					case 1:
						return "GLOBAL_TRACKER";
					default:
						return "TYPE UNKNOW";
				}
			}
		}
		return null;
	}
}
