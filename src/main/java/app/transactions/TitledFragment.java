/*
 * Base fragment that, on first creation only, reports a screen name to Analytics built from the
 * host activity's class name and the subclass's title string.
 */
package app.transactions;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obnotec.utils.Analytics;

public abstract class TitledFragment extends Fragment {
    /**
     * Return a string resource id; returning zero or a negative value skips the screen report.
     */
    protected abstract int getTitleResId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && getTitleResId() > 0 && getResources() != null) {
            String title = getResources().getString(getTitleResId());
            Analytics.sendScreenName(getActivity().getClass().getSimpleName() + " - " + title);
        }
    }
}
