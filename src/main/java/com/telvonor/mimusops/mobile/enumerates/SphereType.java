/*
 * Maps codes -1 to 5 to colour-named constants that carry a drawable id, looking codes up linearly
 * in a cached constant array and returning null for any other code.
 */
package com.telvonor.mimusops.mobile.enumerates;

import com.telvonor.mimusops.mobile.R;

public enum SphereType {
	TYPE_NONE(-1, -1),
	TYPE_GREEN(0, R.drawable.picto_expression_avis),
	TYPE_BLUE(1, R.drawable.picto_petites_annonces),
	TYPE_PINK(2, R.drawable.picto_rencontre_convivialitee),
	/**
	 * TYPE_YELLOW, TYPE_RED and TYPE_PURPLE, like TYPE_NONE, store -1 as picto, so get_picto
	 * returns -1 for them rather than an R.drawable id.
	 */
	TYPE_YELLOW(3, -1),
	TYPE_RED(4, -1),
	TYPE_PURPLE(5, -1),
	;
    private final int _code;
	private final int _picto;

	SphereType(int code, int iconId)
	{
		this._code = code;
		this._picto = iconId;
	}

	public int get_code()
	{
		return this._code;
	}

	public int get_picto() {
		return _picto;
	}

	private static final SphereType []_enumTable = SphereType.class.getEnumConstants();

	public static SphereType resolveType(int typeCode)
	{
		for (SphereType mt : _enumTable) {
			if (mt.get_code() == typeCode) {
				return mt;
			}
		}
		return null;
	}

	/**
	 * Every one of the seven constants has a case, so for example 3 gives "TYPE_YELLOW", and only
	 * codes outside -1 to 5 return null.
	 */
	public static String toString(int typeCode) {
		for (SphereType mt : _enumTable) {
			if (mt.get_code() == typeCode) {
				switch (mt) {
					case TYPE_NONE:return "TYPE_NONE";
					case TYPE_GREEN:return "TYPE_GREEN";
					case TYPE_YELLOW:return "TYPE_YELLOW";
					case TYPE_BLUE:return "TYPE_BLUE";
					case TYPE_RED:return "TYPE_RED";
					case TYPE_PINK:return "TYPE_PINK";
					case TYPE_PURPLE:return "TYPE_PURPLE";
					default:break;
				}
			}
		}
		return null;
	}
}
