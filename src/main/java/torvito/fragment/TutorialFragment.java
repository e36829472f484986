/*
 * One page of a swipeable tutorial. The page index given to newInstance is stored in the
 * arguments, and when the view is built it picks the text shown from the tutorial_pages string
 * array.
 */
package torvito.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.moolocker.R;

public class TutorialFragment extends Fragment {
    private static final String ARG_PAGE = "tutorial.page";

    public static TutorialFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, page);

        TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.fragment_tutorial, container, false);
        // The index is not checked here, so the page must be from 0 to the array length minus one.
        view.setText(getResources().getStringArray(R.array.tutorial_pages)[getArguments().getInt(ARG_PAGE)]);
        return view;
    }
}
