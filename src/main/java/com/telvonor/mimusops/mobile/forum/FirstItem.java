/*
 * Holds the data of one sphere row in the forum list: author pseudo, avatar, sexe, content,
 * creation date, view and time counters, time left, media url and mime type, like flag, sphere
 * type and open state. All values arrive through the constructor and can be replaced later through
 * setters, with no validation or parsing.
 */
package com.telvonor.mimusops.mobile.forum;

import com.telvonor.mimusops.mobile.enumerates.SphereType;

public class FirstItem implements FullSphereRowItem {
    private String _pseudo;
    private String _content;
    private long _owner;
    private String _date_create;
    /**
     * Counters, time left and media details are kept as the strings passed in; nothing here parses
     * or formats them.
     */
    private String _nbView, _nbTime,_time_left,_media_url,_mime;
    private boolean _liked;
    private long _key; //sphere id
    private SphereType _type;
    private String _avatar_url;
    private int _sexe;

    /**
     * The constructor always overwrites this default with its own argument, so false only holds
     * until construction finishes.
     */
    private boolean _open_state=false;

    /**
     *
     * @return sphere ID
     */
    @Override
    public long get_id() {
        // Returns the same field as get_key, so the row id and the sphere id are one value.
        return _key;//return sphere id
    }

    public SphereType get_type() {
        return _type;
    }

    public void set_type(SphereType _type) {
        this._type = _type;
    }

    public long get_key() {
        return _key;
    }

    public void set_key(long _key) {
        this._key = _key;
    }

    public boolean is_liked() {
        return _liked;
    }

    public void set_liked(boolean _liked) {
        this._liked = _liked;
    }

    public String get_nbTime() {
        return _nbTime;
    }

    public void set_nbTime(String _nbTime) {
        this._nbTime = _nbTime;
    }

    /**
     * getNbView/setNbView and get_nbView/set_nbView read and write the same field, so either pair
     * gives the same result.
     */
    public String getNbView() {
        return _nbView;
    }

    public void setNbView(String _nbView) {
        this._nbView = _nbView;
    }

    /**
     * Both sphere_id and _owner are long, so swapping them at a call site compiles without error.
     */
    public FirstItem(long sphere_id, long _owner, String _pseudo, String avatar_url, int sexe, String _content, String _date_create, String _nbTime, String _nbView, String _time_left, String _media, String _mime, boolean _liked
    , SphereType type
    , boolean _open_state) {
        this._pseudo = _pseudo;
        this._content = _content;
        this._owner = _owner;
        this._date_create = _date_create;
        this._nbView = _nbView;
        this._nbTime = _nbTime;
        this._time_left = _time_left;
        this._media_url = _media;
        this._mime = _mime;
        this._liked = _liked;
        this._key = sphere_id;//here we have sphere id
        this._type = type;
        set_open_state(_open_state);
        // A null avatar_url becomes "none", so get_avatar_url returns a non-null value right after
        // construction.
        if (null != avatar_url)
            this._avatar_url = avatar_url;
        else
            this._avatar_url = "none";
        this._sexe = sexe;
    }

    public String get_mime() {
        return _mime;
    }

    public void set_mime(String _mime) {
        this._mime = _mime;
    }

    public String get_media_url() {
        return _media_url;
    }

    public void set_media_url(String _media_url) {
        this._media_url = _media_url;
    }

    public String get_nbView() {
        return _nbView;
    }

    public void set_nbView(String _nbView) {
        this._nbView = _nbView;
    }

    public String get_time_left() {
        return _time_left;
    }

    public void set_time_left(String _time_left) {
        this._time_left = _time_left;
    }

    @Override
    public String get_avatar_url() {
        return _avatar_url;
    }

    @Override
    public void set_avatar_url(String _avatar_url) {
        // Unlike the constructor, this setter stores null as given.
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

    @Override
    public String get_pseudo() {
        return _pseudo;
    }

    @Override
    public void set_pseudo(String _pseudo) {
        this._pseudo = _pseudo;
    }

    @Override
    public String get_content() {
        return _content;
    }

    @Override
    public void set_content(String _content) {
        this._content = _content;
    }

    @Override
    public long get_owner() {
        return _owner;
    }

    @Override
    public void set_owner(long _owner) {
        this._owner = _owner;
    }

    @Override
    public String get_date_create() {
        return _date_create;
    }

    @Override
    public void set_date_create(String _date_create) {
        this._date_create = _date_create;
    }

    @Override
    public int getType() {
        // Returns the constant 1 for every instance, whatever SphereType is held in _type.
        return 1;
    }

    /**
     * Reports the flag written by set_open_state.
     */
    public boolean isOpen() {
        return _open_state;   
    }

    public void set_open_state(boolean _open_state) {
        this._open_state = _open_state;
    }
}
