/*
 * Holds one item of sphere content: its keys, title, short and full content, data type, an opened
 * flag and a local id taken from the clock. The two content setters remove newline characters
 * before storing text, and toString builds a pipe-separated line whose fields depend on the data
 * type's code.
 */
package com.telvonor.mimusops.mobile.models;

import com.telvonor.mimusops.mobile.enumerates.SphereDataType;

/**
 * Donnée pour une sphere
 * 
 */
public class ImsSphereData {

	/**
	 * Stored and returned exactly as given; no range of values is checked here.
	 */
	private int _isOpened;
	private long _sphereDataKey = 0L;
	private long _ownerKey = 0L;
	private String _title = "...";
	private String _short_content = "...";
	private String _full_content = "...";
	/**
	 * toString calls get_code() on this field, so it must not be null when toString runs.
	 */
	private SphereDataType _data_type = SphereDataType.TYPE_NONE;
	private int _id;

	/**
	 * @return the _isOpened
	 */
	public int get_isOpened() {
		return _isOpened;
	}

	/**
	 * @param _isOpened
	 *            the _isOpened to set
	 */
	public void set_isOpened(int _isOpened) {
		this._isOpened = _isOpened;
	}

	/**
	 * Constructeur
	 */
	public ImsSphereData() {
		// The mask keeps the low 28 bits of the millisecond clock, so the id is always between 0
		// and 268435455 and repeats about every 74.5 hours; two objects made in the same
		// millisecond get the same id.
		_id = (int) (System.currentTimeMillis() & 0xfffffffL);
	}

	/**
	 * Return id of the data
	 * 
	 * @return
	 */
	public int get_id() {
		return _id;
	}

	/**
	 * @return the _dataKey
	 */
	public long get_sphereDataKey() {
		return _sphereDataKey;
	}

	/**
	 * @param _dataKey
	 *            the _dataKey to set
	 */
	public void set_sphereDataKey(long _dataKey) {
		this._sphereDataKey = _dataKey;
	}

	/**
	 * @return the _ownerKey
	 */
	public long get_ownerKey() {
		return _ownerKey;
	}

	/**
	 * @param _ownerKey
	 *            the _ownerKey to set
	 */
	public void set_ownerKey(long _ownerKey) {
		this._ownerKey = _ownerKey;
	}

	/**
	 * @return the _title
	 */
	public String get_title() {
		return _title;
	}

	/**
	 * @param _title
	 *            the _title to set
	 */
	public void set_title(String _title) {
		this._title = _title;
	}

	/**
	 * @return the _short_content
	 */
	public String get_short_content() {
		return _short_content;
	}

	/**
	 * @param _short_content
	 *            the _short_content to set
	 */
	public void set_short_content(String _short_content) {

		// Splitting on "\n" and then joining the pieces drops every line feed, so "a\nb" is stored
		// as "ab", and "a\r\nb" keeps its "\r" as "a\rb". A null argument throws
		// NullPointerException.
		String[] lines = _short_content.split("\n");
		if (lines.length > 0) {
			StringBuffer buff = new StringBuffer(512);
			for (String line : lines) {
				buff.append(line);
			}
			this._short_content = buff.toString();
		} else {
			// Reached only when the input is empty or made only of line feeds, because split drops
			// trailing empty strings: "\n\n" splits to no elements and is stored unchanged.
			this._short_content = _short_content;
		}
	}

	/**
	 * @return the _full_content
	 */
	public String get_full_content() {
		return _full_content;
	}

	/**
	 * @param _full_content
	 *            the _full_content to set
	 */
	public void set_full_content(String _full_content) {

		// Same newline removal as set_short_content, with the same edge cases.
		String[] lines = _full_content.split("\n");
		if (lines.length > 0) {
			StringBuffer buff = new StringBuffer(512);
			for (String line : lines) {
				buff.append(line);
			}
			this._full_content = buff.toString();
		} else {
			this._full_content = _full_content;
		}
	}

	/**
	 * @return the _data_type
	 */
	public SphereDataType get_data_type() {
		return _data_type;
	}

	/**
	 * @param _data_type
	 *            the _data_type to set
	 */
	public void set_data_type(SphereDataType _data_type) {
		this._data_type = _data_type;
	}

	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();
		sb.append("ID:");
		sb.append(_id);
		sb.append("|");
		sb.append("PK:");
		sb.append(_sphereDataKey);
		sb.append("|");
		sb.append("SPHERE:");
		// The owner key is printed under the SPHERE label.
		sb.append(_ownerKey);
		sb.append("|");
		sb.append("TYPE:");

		// Only codes 0 to 3 add a type label and content fields, and only code 0 also prints the
		// title; any other code leaves nothing after "TYPE:".
		switch (_data_type.get_code()) {
		case 0:
			sb.append("TYPE_TEXT_ONLY");

			sb.append("|");
			sb.append("TITLE:");
			sb.append(_title);

			sb.append("|");
			sb.append("SHORT_CONTENT:");
			sb.append(_short_content);

			sb.append("|");
			sb.append("FULL_CONTENT:");
			sb.append(_full_content);
			break;

		case 1:
			sb.append("TYPE_PICTURE_ONLY");

			sb.append("|");
			sb.append("SHORT_CONTENT:");
			sb.append(_short_content);

			sb.append("|");
			sb.append("FULL_CONTENT:");
			sb.append(_full_content);
			break;

		case 2:
			sb.append("TYPE_SHORT_PICTURE_LONG_TEXT");

			sb.append("|");
			sb.append("SHORT_CONTENT:");
			sb.append(_short_content);

			sb.append("|");
			sb.append("FULL_CONTENT:");
			sb.append(_full_content);
			break;

		case 3:
			sb.append("TYPE_SHORT_TEXT_LONG_PICTURE");

			sb.append("|");
			sb.append("SHORT_CONTENT:");
			sb.append(_short_content);

			sb.append("|");
			sb.append("FULL_CONTENT:");
			sb.append(_full_content);
			break;
		}

		return sb.toString();
	}

}
