/*
 * Inflates the layout whose resource id newInstance stores in the arguments, and shows no view
 * when the id is missing or the inflated root isn't a ViewGroup.
 */
package app.transactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LayoutFragment extends Fragment {
	public static LayoutFragment newInstance(int layoutId) {
		LayoutFragment fragment = new LayoutFragment();
		Bundle args = new Bundle();
		args.putInt("layoutid", layoutId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The -1 default catches a missing id, which leaves the fragment without a view.
		int layoutId = getArguments().getInt("layoutid", -1);
		if (layoutId < 0) {
			return null;
		}

		View view = inflater.inflate(layoutId, container, false);
		if (view != null && view instanceof ViewGroup) {
			return view;
		}
		return null;
	}

}
