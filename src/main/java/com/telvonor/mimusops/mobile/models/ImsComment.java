package com.telvonor.mimusops.mobile.models;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Comment on a sphere, carrying the author's pseudo, sexe and avatar. Keys stay 0 and _sexe stays
 * -1 until set.
 */
public class ImsComment {

	private long _commentKey = 0L;
	private long _sphereKey = 0L;
	private long _ownerKey = 0L;
	private String _pseudo = null;
	private int _sexe = -1;
	private String _avatar_url = null;
	private String _contenu = null;
	private Date _date_create = null;
	private int _id;

	/**
	 * Constructeur
	 */
	public ImsComment() {
		// The mask keeps the low 28 bits of the clock, so _id is in 0 to 268,435,455 and is never
		// negative. It repeats about every 3.1 days, and two comments created in the same
		// millisecond share it. It is not sent in getContentMap.
		_id = (int) (System.currentTimeMillis() & 0xfffffffL);
	}

	/**
	 * @return the _commentKey
	 */
	public long get_commentKey() {
		return _commentKey;
	}

	/**
	 * @param _commentKey
	 *            the _commentKey to set
	 */
	public void set_commentKey(long _commentKey) {
		this._commentKey = _commentKey;
	}

	/**
	 * @return the _sphereKey
	 */
	public long get_sphereKey() {
		return _sphereKey;
	}

	/**
	 * @param _sphereKey
	 *            the _sphereKey to set
	 */
	public void set_sphereKey(long _sphereKey) {
		this._sphereKey = _sphereKey;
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
	 * @return the _pseudo
	 */
	public String get_pseudo() {
		return _pseudo;
	}

	/**
	 * @param _pseudo
	 *            the _pseudo to set
	 */
	public void set_pseudo(String _pseudo) {
		this._pseudo = _pseudo;
	}

	/**
	 * @return the _sexe
	 */
	public int get_sexe() {
		return _sexe;
	}

	/**
	 * @param _sexe
	 *            the _sexe to set
	 */
	public void set_sexe(int _sexe) {
		this._sexe = _sexe;
	}

	/**
	 * @return the _contenu
	 */
	public String get_contenu() {
		return _contenu;
	}

	/**
	 * @param _contenu
	 *            the _contenu to set
	 */
	public void set_contenu(String _contenu) {
		this._contenu = _contenu;
	}

	/**
	 * @return the _date_create
	 */
	public Date get_date_create() {
		return _date_create;
	}

	/**
	 * @param _date_create
	 *            the _date_create to set
	 */
	public void set_date_create(Date _date_create) {
		this._date_create = _date_create;
	}

	/**
	 * @return the _id
	 */
	public int get_id() {
		return _id;
	}

	/**
	 * @return the _avatar_url
	 */
	public String get_avatar_url() {
		return _avatar_url;
	}

	/**
	 * @param _avatar_url
	 *            the _avatar_url to set
	 */
	public void set_avatar_url(String _avatar_url) {
		this._avatar_url = _avatar_url;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ID:");
		sb.append(_id);
		sb.append("|");
		sb.append("PK:");
		sb.append(_commentKey);
		sb.append("|");
		sb.append("USER:");
		sb.append(_ownerKey);
		sb.append("|");
		sb.append("SPHERE:");
		sb.append(_sphereKey);
		sb.append("|");
		sb.append("PSEUDO:");
		sb.append(_pseudo);
		sb.append("|");
		sb.append("SEXE:");
		sb.append(_sexe);
		sb.append("|");
		sb.append("AVATAR_URL:");
		sb.append(_avatar_url);
		sb.append("|");
		sb.append("CONTENU:");
		sb.append(_contenu);

		// The date part is appended only when a date is set, so toString works on a fresh comment.
		if (_date_create != null) {
			sb.append("|");
			sb.append("DATE_CREATE:");
			sb.append(_date_create.toString());
		}

		return sb.toString();
	}

	/**
	 * Construction d'un objet contenu pour Backend
	 * 
	 * @return
	 */
	public Map<String, String> getContentMap() {
		// _date_create must be set before this call, because its toString() is called unguarded.
		// _pseudo and _contenu may go in as null values. The avatar URL and the local _id are not
		// included.
		Map<String, String> mapContent = new HashMap<String, String>();
		mapContent.put("pk", String.valueOf(_commentKey));
		mapContent.put("owner", String.valueOf(_ownerKey));
		mapContent.put("sphere", String.valueOf(_sphereKey));
		mapContent.put("pseudo", _pseudo);
		mapContent.put("sexe", String.valueOf(_sexe));
		mapContent.put("contenu", _contenu);
		mapContent.put("date_create", (_date_create).toString());

		return mapContent;
	}

}
