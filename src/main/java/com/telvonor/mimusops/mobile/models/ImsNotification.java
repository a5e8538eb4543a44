package com.telvonor.mimusops.mobile.models;

import com.telvonor.mimusops.mobile.enumerates.SphereDataType;
import com.telvonor.mimusops.mobile.enumerates.SphereType;

import java.util.UUID;

/**
 * Notification d'un événement sphere avec l'utilisateur
 * contiens les informations necessaires à l'interaction
 *
 */
public class ImsNotification {

	/**
	 * The top 64 bits of a random UUID, so ids are very unlikely to collide and may be negative.
	 */
	private long _id;
	private long _sphere_key; //pour être unique
	private SphereType _sphere_type;
	/**
	 * A notification always starts unpushed, and setPushed is the only way to change that.
	 */
	private SphereDataType _sphere_data_type; //TYPE_NONE si evenenent sphere
	private boolean _isPushed;

	/**
	 * Constructeur
	 * @param sphere_key
	 * @param sphere_type
	 * @param sphere_data_type
	 */
	public ImsNotification(long sphere_key, 
			SphereType sphere_type,
			SphereDataType sphere_data_type) {
		
		this._isPushed = false;
		this._id = UUID.randomUUID().getMostSignificantBits();
		
		this._sphere_type = sphere_type;
		this._sphere_key = sphere_key;
		this._sphere_data_type = sphere_data_type;

	}

	/**
	 * @return the id
	 */
	public long get_id() {
		return _id;
	}

	/**
	 * @return the _sphere_type
	 */
	public SphereType get_sphere_type() {
		return _sphere_type;
	}

	/**
	 * @return the _sphere_key
	 */
	public long get_sphere_key() {
		return _sphere_key;
	}

	/**
	 * @return the _sphere_data_type
	 */
	public SphereDataType get_sphere_data_type() {
		return _sphere_data_type;
	}

	/**
	 * @return the _isPushed
	 */
	public boolean isPushed() {
		return _isPushed;
	}

	/**
	 * @param isPushed the _isPushed to set
	 */
	public void setPushed(boolean isPushed) {
		this._isPushed = isPushed;
	}

}
