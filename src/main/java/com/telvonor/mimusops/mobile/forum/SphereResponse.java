/*
 * Holds one sphere reply as a forum row item: author id, pseudo, avatar URL, sexe value, text,
 * creation date string and the reply's own id. The full constructor turns a null avatar URL into
 * the text none, and the empty constructor leaves every field at its Java default.
 */
package com.telvonor.mimusops.mobile.forum;

public class SphereResponse implements FullSphereRowItem {

	private long _sphere;
	private String _pseudo;
	private String _content;
	private long _owner;
	private String _date_create;
	private String _avatar_url;
	private int _sexe;
	private long _id;

	/**
	 * The owner id comes first and the reply id last; both are long, so swapped arguments still
	 * compile.
	 */
	public SphereResponse(long id_owner, String pseudo, String avatar_url, int sexe, String content, String date_create,
			long id) {
		_pseudo = pseudo;
		_content = content;
		_owner = id_owner;
		_date_create = date_create;
		if (avatar_url != null) {
			_avatar_url = avatar_url;
		} else {
			_avatar_url = "none";
		}
		_sexe = sexe;
		_id = id;
	}

	public SphereResponse() {

	}

	@Override
	public String get_avatar_url() {
		return _avatar_url;
	}

	@Override
	public void set_avatar_url(String _avatar_url) {
		this._avatar_url = _avatar_url;
	}

	@Override
	public int get_sexe() {
		return _sexe;
	}

	@Override
	public void set_sexe(int _sexe) {
		this._sexe = _sexe;
	}

	public String get_pseudo() {
		return _pseudo;
	}

	public void set_pseudo(String _pseudo) {
		this._pseudo = _pseudo;
	}

	public String get_content() {
		return _content;
	}

	public void set_content(String _content) {
		this._content = _content;
	}

	public long get_owner() {
		return _owner;
	}

	public void set_owner(long _owner) {
		this._owner = _owner;
	}

	public String get_date_create() {
		return _date_create;
	}

	public void set_date_create(String _date_create) {
		this._date_create = _date_create;
	}

	@Override
	public int getType() {
		// A fixed 0 for every reply, where SphereComment reports 1.
		return 0;
	}

	@Override
	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public long get_sphere() {
		return _sphere;
	}

	/**
	 * _sphere is set only here, so it reads 0 until this is called.
	 */
	public void set_sphere(long _sphere) {
		this._sphere = _sphere;
	}

}
