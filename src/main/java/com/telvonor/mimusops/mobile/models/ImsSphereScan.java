package com.telvonor.mimusops.mobile.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.telvonor.mimusops.mobile.enumerates.SphereDataType;
import com.telvonor.mimusops.mobile.enumerates.SphereType;

import java.util.Random;

/**
 * POJO pour les SphereScan
 */
public class ImsSphereScan implements ClusterItem {

    private int _id;
    /**
     * False until setVisibility is called.
     */
    private boolean _isVisible;
    private long _sphereKey = 0L;
    private long _ownerKey = 0L;
    private SphereType _type = SphereType.TYPE_NONE;
    private SphereDataType _data_type = SphereDataType.TYPE_NONE;
    private String _marque = "none";
    /**
     * Scope is printed with an "m" suffix in toString.
     */
    private int _scope = 0;
    private String _pseudo = null;
    private String _title = null;

    private double _latitude = 0.0;
    private double _longitude = 0.0;

    /**
     * Constructeur
     */
    public ImsSphereScan() {
        // The low 28 bits of the clock give 0 to 268,435,455. This constructor leaves every other
        // field at its default.
        _id = (int) (System.currentTimeMillis() & 0xfffffffL);
    }

    /**
     * Constructeur
     */
    public ImsSphereScan(long sphereKey, long ownerKey, SphereType type,
            int scope, String pseudo, String title, double latitude,
            double longitude) {

        Random rng = new Random();
        // A fresh Random gives an id in 0 to 499,999. These ids can repeat across instances and
        // overlap the clock-based ids from the no-argument constructor. _data_type stays TYPE_NONE
        // and _marque stays "none" here.
        _id = rng.nextInt(500000);

        this._sphereKey = sphereKey;
        this._ownerKey = ownerKey;
        this._type = type;
        this._scope = scope;
        this._pseudo = pseudo;
        this._title = title;

        this._latitude = latitude;
        this._longitude = longitude;

    }

    /**
     * Retourne l'id unique de l'objet
     * 
     * @return
     */
    public int get_id() {
        return _id;
    }

    /**
     * Return the _pseudo
     * 
     * @return
     */
    public String get_pseudo() {
        return _pseudo;
    }

    /**
     * Set the _pseudo
     * 
     * @param _pseudo
     */
    public void set_pseudo(String _pseudo) {
        this._pseudo = _pseudo;
    }

    /**
     * Return the _title
     * 
     * @return
     */
    public String get_title() {
        return _title;
    }

    /**
     * Set the _title
     * 
     * @param _title
     */
    public void set_title(String _title) {
        this._title = _title;
    }

    /**
     * Return the _type
     * 
     * @return
     */
    public SphereType get_type() {
        return _type;
    }

    /**
     * Set the _type
     * 
     * @param _type
     */
    public void set_type(SphereType _type) {
        this._type = _type;
    }

    /**
     * @return the _latitude
     */
    public double get_latitude() {
        return _latitude;
    }

    /**
     * @param _latitude
     *            the _latitude to set
     */
    public void set_latitude(double _latitude) {
        this._latitude = _latitude;
    }

    /**
     * @return the _longitude
     */
    public double get_longitude() {
        return _longitude;
    }

    /**
     * @param _longitude
     *            the _longitude to set
     */
    public void set_longitude(double _longitude) {
        this._longitude = _longitude;
    }

    /**
     * @return the _scope
     */
    public int get_scope() {
        return _scope;
    }

    /**
     * @param _range_scope
     *            the _scope to set
     */
    public void set_scope(int _range_scope) {
        this._scope = _range_scope;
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

    /**
     * @return the _marque
     */
    public String get_marque() {
        return _marque;
    }

    /**
     * Set marque
     * 
     * @param _marque
     */
    public void set_marque(String _marque) {
        this._marque = _marque;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("ID:");
        sb.append(_id);
        sb.append("|");
        sb.append("PK:");
        sb.append(_sphereKey);
        sb.append("|");
        sb.append("USER:");
        sb.append(_ownerKey);

        sb.append("|");
        sb.append("TYPE:");
        // _type and _data_type must be non-null here, since get_code() is called on them.
        sb.append(SphereType.toString(_type.get_code()));

        sb.append("|");
        sb.append("DATA_TYPE:");
        sb.append(SphereDataType.toString(_data_type.get_code()));

        sb.append("|");
        sb.append("SCOPE:");
        sb.append(_scope + "m");

        sb.append("|");
        sb.append("LAT:");
        sb.append(_latitude);

        sb.append("|");
        sb.append("LONG:");
        sb.append(_longitude);

        return sb.toString();
    }

    /*
     * ClusterItem
     */
    @Override
    public LatLng getPosition() {
        // Builds a new LatLng on each call. LatLng clamps latitude to -90..90 and wraps longitude
        // into -180..180, so a longitude of 190 is reported as -170.
        return new LatLng(this._latitude, this._longitude);
    }

    /**
     * @return the 'is visible on canvas'
     */
    public boolean isVisible() {
        return _isVisible;
    }

    /**
     * @param isVisible the visible to set
     */
    public void setVisibility(boolean isVisible) {
        this._isVisible = isVisible;
    }

}
