package com.telvonor.mimusops.mobile.filter;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.telvonor.mimusops.mobile.activity.ScanMapActivityImsMobile;
import com.telvonor.mimusops.mobile.enumerates.MessageType;
import com.telvonor.mimusops.mobile.enumerates.SphereDataType;
import com.telvonor.mimusops.mobile.models.Message;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.JsonTools;
import com.telvonor.mimusops.mobile.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * <b>FilterParent</b> is a class use for tools and utility used by all
 * sub-filter of localisation, isle ,shelves etc...
 * 
 */
public class FilterParent extends Fragment {
	/** Use to get context information. **/
	protected Activity _myActivity;

	/** Use by LOG class for print a short description of the class upper. **/
	private static final String TAG = ImsToolKit.getTagClass(FilterParent.class);

	/** Array List contain all type of user filter disable. **/
	protected ArrayList<Integer> _unsuscribeFilter = new ArrayList<Integer>();
	
	/** Array List contain all type of user filter enable. **/
	protected ArrayList<Integer> _suscribeFilter = new ArrayList<Integer>();

	@Override
	public void onPause() {
		super.onPause();
		Log.i("onpause", "destroy filter fragment");
		// Refreshes the inherited activity field. Nothing is sent while the fragment is detached,
		// because getActivity() then gives null.
		_myActivity = getActivity();

		if (_suscribeFilter == null || _unsuscribeFilter == null
				|| _myActivity == null) {
		} else {
			Log.i("onpause", " suscribe list : "
					+ Arrays.toString(_suscribeFilter.toArray())
					+ ", unsuscribe list : "
					+ Arrays.toString(_unsuscribeFilter.toArray()));
			// Both lists are sent on every pause and are never cleared here, so codes from earlier
			// pauses are sent again. The host activity must be a ScanMapActivityImsMobile, or the
			// cast throws.
			Message msg = new Message(MessageType.TYPE_UPDATE_PROFILE,
					JsonTools.makeJsonUpdateFilter(_suscribeFilter.toArray(),
							_unsuscribeFilter.toArray()));
			((ScanMapActivityImsMobile) _myActivity).getNetworkService().pushToImsServer(msg);
		}
	}

	/**
	 * Remove the sphere data type of the notification filter.
	 * 
	 * @param type
	 *            - the @SphereDataType to remove.
	 */
	protected void removeFilter(SphereDataType type) {
		Log.i("onpause", "removeFilter");
		_unsuscribeFilter.add(type.get_code());
		// new Integer selects remove(Object), which drops the first equal code. A plain int would
		// call remove(int index) instead.
		_suscribeFilter.remove(new Integer(type.get_code()));
		Log.i("onpause", " suscribe list : "
				+ Arrays.toString(_suscribeFilter.toArray())
				+ ", unsuscribe list : "
				+ Arrays.toString(_unsuscribeFilter.toArray()));
	}
	
	/**
	 * Add the sphere data type for the notification filter.
	 * 
	 * @param type
	 *            - the @SphereDataType to add.
	 */
	protected void addFilter(SphereDataType type) {
		Log.i("onpause", "addFilter");
		_unsuscribeFilter.remove(new Integer(type.get_code()));
		_suscribeFilter.add(type.get_code());
		Log.i("onpause", " suscribe list : "
				+ Arrays.toString(_suscribeFilter.toArray())
				+ ", unsuscribe list : "
				+ Arrays.toString(_unsuscribeFilter.toArray()));
	}
}
