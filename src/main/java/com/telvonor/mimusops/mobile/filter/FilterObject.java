/*
 * Holds one filter row's state: its on and off drawable ids, its slot in the fragment's filter
 * array, its category, an active flag, and the icon, row and check-mark views it redraws.
 * EquipmentFilterFragment keeps one per row id and flips the active flag on each click.
 */
package com.telvonor.mimusops.mobile.filter;

import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvonor.mimusops.mobile.enumerates.SphereDataType;

/**
 * <b>FilterObject</b> class is the class which create an object use for
 * facilitate filtering option management.
 * 
 */
public class FilterObject {
	private int _id_onButton;
	private int _id_offButton;
	private SphereDataType _sphereType;
	/**
	 * Boxed Boolean: the constructor always stores a non-null value, but set_activeState(null)
	 * would make callers that unbox isActive() throw.
	 */
	private Boolean _isActive;
	private RelativeLayout _row;
	private ImageView _check;
	/**
	 * Slot in the fragment's filter array, from 0 to 7 for the eight equipment rows; it must stay
	 * below that array's length.
	 */
	private int _index;
	private ImageView _icon;

	public int get_id_onButton() {
		return _id_onButton;
	}

	public void set_id_onButton(int _id_onButton) {
		this._id_onButton = _id_onButton;
	}

	public int get_id_offButton() {
		return _id_offButton;
	}

	public void set_id_offButton(int _id_offButton) {
		this._id_offButton = _id_offButton;
	}

	public SphereDataType get_sphereType() {
		return _sphereType;
	}

	public void set_sphereType(SphereDataType _sphereType) {
		this._sphereType = _sphereType;
	}

	/**
	 * The view arguments are kept as given, so views passed as null stay null until the setters
	 * replace them.
	 */
	public FilterObject(int _on, int _off, int index, SphereDataType type,
			boolean actif, ImageView icon, RelativeLayout row, ImageView check) {
		this._id_onButton = _on;
		this._id_offButton = _off;
		this._index = index;
		this._sphereType = type;
		this._isActive = actif;

		this._row = row;
		this._check = check;
		this.set_icon(icon);
	}

	public Boolean isActive() {
		return _isActive;
	}

	public void set_activeState(Boolean actif) {
		this._isActive = actif;
	}

	public RelativeLayout get_row() {
		return _row;
	}

	public void set_row(RelativeLayout _row) {
		this._row = _row;
	}

	public ImageView get_check() {
		return _check;
	}

	public void set_check(ImageView _check) {
		this._check = _check;
	}

	public int get_index() {
		return _index;
	}

	public void set_index(int _index) {
		this._index = _index;
	}

	public ImageView get_icon() {
		return _icon;
	}

	public void set_icon(ImageView _icon) {
		this._icon = _icon;
	}
}
