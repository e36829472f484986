package torvito.fragment;

import android.os.Bundle;

import com.moolocker.R;

import torvito.backend.Link;

/**
 * The spin page: a plain web page that loads the "spin_url" argument, else "url", else the wheel
 * page, under the spin title.
 */
public class SpinWheelWebViewFragment extends WebviewFragment {

    public static SpinWheelWebViewFragment newInstance(Bundle bundle) {
        SpinWheelWebViewFragment fragment = new SpinWheelWebViewFragment();
        fragment.setArguments(bundle != null ? bundle : new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        url = bundle.getString("spin_url", bundle.getString("url"));
        if (url == null) {
            url = Link.WHEEL_URL;
        }
        title = getString(R.string.earn_title_spin);
    }
}
