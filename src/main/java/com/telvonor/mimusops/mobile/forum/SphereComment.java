/*
 * Holds one sphere comment as a forum row item: author id, pseudo, avatar URL, sexe value, text,
 * creation date string and a SphereType. The full constructor stores a null avatar URL as the text
 * none, and the empty constructor leaves every field at its Java default.
 */
package com.telvonor.mimusops.mobile.forum;

import com.telvonor.mimusops.mobile.enumerates.SphereType;

public class SphereComment implements FullSphereRowItem {

	private long _id;
	private long _owner;
	private String _content;
	private String _date_create;
	private String _pseudo;
	private String _avatar_url;
	private int _sexe;
	private SphereType _sphereType;

	public SphereComment() {

	}

	public SphereComment(long id_owner, String pseudo, String avatar_url, int sexe, String content, String date_create,
			SphereType type) {
		_owner = id_owner;
		_content = content;
		_date_create = date_create;
		_pseudo = pseudo;
		// For objects built this way, the avatar getter returns none instead of null.
		if (avatar_url != null) {
			_avatar_url = avatar_url;
		} else {
			_avatar_url = "none";
		}
		_sexe = sexe;
		_sphereType = type;
	}

	public long get_id() {
		return _id;
	}

	public long get_owner() {
		return _owner;
	}

	public void set_owner(long _owner) {
		this._owner = _owner;
	}

	public String get_avatar_url() {
		return _avatar_url;
	}

	public void set_avatar_url(String _avatar_url) {
		this._avatar_url = _avatar_url;
	}

	public int get_sexe() {
		return _sexe;
	}

	public void set_sexe(int _sexe) {
		this._sexe = _sexe;
	}

	public String get_content() {
		return _content;
	}

	public void set_content(String _content) {
		this._content = _content;
	}

	public String get_date_create() {
		return _date_create;
	}

	public void set_date_create(String _date_create) {
		this._date_create = _date_create;
	}

	public String get_pseudo() {
		return _pseudo;
	}

	public void set_pseudo(String _pseudo) {
		this._pseudo = _pseudo;
	}

	/**
	 * A fixed 1 for every comment, where SphereResponse reports 0.
	 */
	@Override
	public int getType() {
		return 1;
	}

}
