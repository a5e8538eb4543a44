package com.telvonor.mimusops.mobile.models;

import com.google.api.client.util.Maps;

import java.sql.Date;
import java.util.List;
import java.util.Map;

/**
 * Un utilisateur de la plateform
 */
public class ImsUser {

    private long _userKey = 0L;
    private String _email = "none";
    private String _password = "none";
    private int _sexe = -1;
    /**
     * java.sql.Date, whose toString() gives the yyyy-mm-dd form used for "birthday".
     */
    private Date _date_naissance = null;
    private int _age = -1;
    private String _pseudo = "none";
    private String _first_name = "none";
    private String _last_name = "none";
    private String _avatar_url = "none";
    private String _banniere_url = "none";
    private int _profil_type = -1;
    private int _level = -1;
    private String _description = "none";
    /**
     * Profiles are private by default.
     */
    private boolean isPrivate = true;
    private long nb_followers = 0;
    /**
     * Null until set. The getter returns this same list object, so changes made through it affect
     * this user.
     */
    private List<Long> _disabledNotif;

    private int _id;

    /**
     * Constructeur
     */
    public ImsUser() {
        // The low 28 bits of the clock give 0 to 268,435,455. Users created in the same
        // millisecond share this id.
        _id = (int) (System.currentTimeMillis() & 0xfffffffL);
    }

    /**
     * @return the _profil_type
     */
    public int get_profil_type() {
        return _profil_type;
    }

    /**
     * @param _type
     *            the _profil_type to set
     */
    public void set_profil_type(int _type) {
        this._profil_type = _type;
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
     * @return the _first_name
     */
    public String get_first_name() {
        return _first_name;
    }

    /**
     * @param _first_name
     *            the _first_name to set
     */
    public void set_first_name(String _first_name) {
        this._first_name = _first_name;
    }

    /**
     * @return the _last_name
     */
    public String get_last_name() {
        return _last_name;
    }

    /**
     * @param _last_name
     *            the _last_name to set
     */
    public void set_last_name(String _last_name) {
        this._last_name = _last_name;
    }

    /**
     * @return the _userKey
     */
    public long get_userKey() {
        return _userKey;
    }

    /**
     * @param _userKey
     *            the _userKey to set
     */
    public void set_userKey(long _userKey) {
        this._userKey = _userKey;
    }

    /**
     * @return the _email
     */
    public String get_email() {
        return _email;
    }

    /**
     * @param _email
     *            the _email to set
     */
    public void set_email(String _email) {
        this._email = _email;
    }

    /**
     * @return the _password
     */
    public String get_password() {
        return _password;
    }

    /**
     * @param _password
     *            the _password to set
     */
    public void set_password(String _password) {
        this._password = _password;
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
     * @return the _date_naissance
     */
    public Date get_date_naissance() {
        return _date_naissance;
    }

    /**
     * @param _date_naissance
     *            the _date_naissance to set
     */
    public void set_date_naissance(Date _date_naissance) {
        this._date_naissance = _date_naissance;
    }

    /**
     * @return the _age
     */
    public int get_age() {
        return _age;
    }

    /**
     * @param _age
     *            the _age to set
     */
    public void set_age(int _age) {
        this._age = _age;
    }

    /**
     * @return the _level
     */
    public int get_level() {
        return _level;
    }

    /**
     * @param _level
     *            the _level to set
     */
    public void set_level(int _level) {
        this._level = _level;
    }

    /**
     * Return the user unique id
     * 
     * @return
     */
    public int get_id() {
        return _id;
    }

    /**
     * @return the _description
     */
    public String get_description() {
        return _description;
    }

    /**
     * @param _description
     *            the _description to set
     */
    public void set_description(String _description) {
        this._description = _description;
    }

    /**
     * Construction d'un objet contenu pour Backend
     * 
     * @return
     */
    public Map<String, String> getContentMap(boolean result_mode) {

        // Email, password, names, description, privacy and follower count are not included.
        Map<String, String> mapContent = Maps.newHashMap();

        mapContent.put("pk", String.valueOf(_userKey));
        mapContent.put("pseudo", _pseudo);
        mapContent.put("type", String.valueOf(_profil_type));
        mapContent.put("sexe", String.valueOf(_sexe));
        mapContent.put("level", String.valueOf(_level));

        // _date_naissance must be set before this call, because toString() is called on it
        // unguarded.
        mapContent.put("birthday", _date_naissance.toString());

        // Only null or empty URLs are skipped, so the default "none" is still sent unless the
        // field has been cleared.
        if (_avatar_url != null && _avatar_url.length() > 0)
            mapContent.put("avatar_url", _avatar_url);

        if (_banniere_url != null && _banniere_url.length() > 0)
            mapContent.put("banniere_url", _banniere_url);

        return mapContent;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("ID:");
        sb.append(_id);
        sb.append("|");
        sb.append("PK:");
        sb.append(_userKey);

        sb.append("|");
        sb.append("PSEUDO:");
        sb.append(_pseudo);

        sb.append("|");
        sb.append("FIRSTNAME:");
        sb.append(_first_name);

        sb.append("|");
        sb.append("LASTNAME:");
        sb.append(_last_name);

        sb.append("|");
        sb.append("SEXE:");
        sb.append(_sexe);

        sb.append("|");
        sb.append("BIRTH_DAY:");
        // Unlike getContentMap, this tolerates a missing birth date.
        if (_date_naissance != null) {
            sb.append(_date_naissance.toString());
        } else {
            sb.append("none");
        }

        sb.append("|");
        sb.append("AGE:");
        sb.append(_age);

        sb.append("|");
        sb.append("MAIL:");
        sb.append(_email);

        sb.append("|");
        sb.append("PASSWORD:");
        // The password itself is never written, since this text goes to logs.
        sb.append("****");

        // Profile types 0, 1 and 2 print USER, COMMERCIAL and INSTITUTION. Any other value,
        // including the default -1, adds no TYPE entry. For type 0, pseudo and level are printed
        // twice.
        switch (_profil_type) {
        case 0:

            sb.append("|");
            sb.append("TYPE:USER");

            sb.append("|");
            sb.append("PSEUDO:");
            sb.append(_pseudo);

            sb.append("|");
            sb.append("LEVEL:");
            sb.append(_level);

            break;

        case 1:

            sb.append("|");
            sb.append("TYPE:COMMERCIAL");

            break;

        case 2:

            sb.append("|");
            sb.append("TYPE:INSTITUTION");

            break;
        }

        sb.append("|");
        sb.append("DESCRIPTION:");
        sb.append(_description);

        sb.append("|");
        sb.append("LEVEL:");
        sb.append(_level);

        sb.append("|");
        sb.append("AVATAR:");
        sb.append(_avatar_url);

        sb.append("|");
        sb.append("BANNIERE:");
        sb.append(_banniere_url);

        return sb.toString();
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

    /**
     * @return the 'url of banniere'
     */
    public String get_banniere_url() {
        return _banniere_url;
    }

    /**
     * @param _banniere_url the url of banniere to set
     */
    public void set_banniere_url(String _banniere_url) {
        this._banniere_url = _banniere_url;
    }

    /**
     * @return the isPrivate
     */
    public boolean isPrivate() {
        return isPrivate;
    }

    /**
     * @param isPrivate the isPrivate to set
     */
    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    /**
     * @return the list of users disabled receive notif
     */
    public List<Long> get_disabledNotif() {
        return _disabledNotif;
    }

    /**
     * @param _disabledNotif the list of _disabledNotif to set
     */
    public void set_disabledNotif(List<Long> _disabledNotif) {
        this._disabledNotif = _disabledNotif;
    }

    /**
     * Set number of followers
     * @param nb_followers
     */
    public void set_nb_followers(long nb_followers) {
        this.nb_followers = nb_followers;
    }

    /**
     * @return the number of followers
     */
    public long get_nb_followers() {
        return nb_followers;

    }

}
