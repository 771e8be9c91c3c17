package app.transactions;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obnotec.utils.Analytics;

/**
 * Base for fragments that report their title as a screen name once per creation.
 */
public abstract class TitledFragment extends Fragment {
    protected abstract int getTitleResId();

    @Override
    public void Y0(Bundle savedInstanceState) {
        super.Y0(savedInstanceState);
        // A title id of zero or less means no title, and nothing is sent; restored instances are
        // not reported again.
        if (savedInstanceState == null && getTitleResId() > 0 && t0() != null) {
            String title = t0().getString(getTitleResId());
            Analytics.sendScreenName(getActivity().getClass().getSimpleName() + " - " + title);
        }
    }
}
