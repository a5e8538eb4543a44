package com.telvonor.mimusops.mobile.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telvonor.mimusops.mobile.R;
import com.telvonor.mimusops.mobile.activity.ImsActivity;
import com.telvonor.mimusops.mobile.utils.ImsToolKit;
import com.telvonor.mimusops.mobile.utils.Log;

/**
 * The tutorial screen (drawer row 5): lists, as text, the steps of the guided tours the map, post
 * and filter screens show once, each step as its title followed by its content.
 */
public class TutoFragment extends Fragment {

	private static final String TAG = ImsToolKit.getTagClass(TutoFragment.class);

	/** Title and content of each step, in the order of the tours. */
	private static final int[][] STEPS = {
			{R.string.tuto_first_step_title, R.string.tuto_first_step_content},
			{R.string.tuto_third_step_title, R.string.tuto_third_step_content},
			{R.string.tuto_fourth_step_title, R.string.tuto_fourth_step_content},
			{R.string.tuto_fifth_step_title, R.string.tuto_fifth_step_content},
			{R.string.tuto_sixth_step_title, R.string.tuto_sixth_step_content},
			{R.string.tuto_post_first_step_title, R.string.tuto_post_first_step_content},
			{R.string.tuto_post_second_step_title, R.string.tuto_post_second_step_content},
			{R.string.tuto_post_third_step_title, R.string.tuto_post_third_step_content},
			{R.string.tuto_post_fourth_step_title, R.string.tuto_post_fourth_step_content},
			{R.string.tuto_post_fifth_step_title, R.string.tuto_post_fifth_step_content},
			{R.string.tuto_post_sixth_step_title, R.string.tuto_post_sixth_step_content},
			{R.string.tuto_filter_first_step_title, R.string.tuto_filter_first_step_content},
			{R.string.tuto_filter_second_step_title, R.string.tuto_filter_second_step_content},
			{R.string.tuto_filter_third_step_title, R.string.tuto_filter_third_step_content}
	};

	private ImsActivity _myActivity;

	public TutoFragment(ImsActivity activity) {
		this._myActivity = activity;
	}

	/**
	 * With this constructor, the activity is taken from getActivity() in onCreateView.
	 */
	public TutoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "Create a new root view");
		if (_myActivity == null)
			_myActivity = (ImsActivity) getActivity();

		int padding = (int) (16 * _myActivity.getResources().getDisplayMetrics().density);

		ScrollView scroll = new ScrollView(_myActivity);
		LinearLayout list = new LinearLayout(_myActivity);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setPadding(padding, padding, padding, padding);
		scroll.addView(list);

		for (int[] step : STEPS) {
			TextView title = new TextView(_myActivity);
			title.setText(step[0]);
			title.setTextSize(18);
			title.setPadding(0, padding, 0, 0);
			list.addView(title);

			TextView content = new TextView(_myActivity);
			content.setText(step[1]);
			list.addView(content);
		}

		ImsToolKit.overrideFonts(_myActivity.getApplicationContext(), scroll);
		_myActivity.showActionBar();

		return scroll;
	}
}
