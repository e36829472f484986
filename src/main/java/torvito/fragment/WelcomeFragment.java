/*
 * Welcome screen with a tutorial pager above three sign-in choices, each click passed on to the
 * host. The host must implement Listener, since onAttach casts the context to it. hideInviteLink
 * lets the host remove the invite choice.
 */
package torvito.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import torvito.adapter.TutorialAdapter;

import com.moolocker.R;

public class WelcomeFragment extends Fragment implements View.OnClickListener {
    private Listener listener;
    private View inviteLink;

    public static WelcomeFragment newInstance() {
        Bundle args = new Bundle();

        WelcomeFragment fragment = new WelcomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException on attach if the host does not implement Listener.
        listener = (Listener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        ViewPager tutorialPager = (ViewPager) view.findViewById(R.id.tutorial_pager);
        // Uses the child fragment manager, because the tutorial pages are fragments nested inside
        // this one.
        tutorialPager.setAdapter(new TutorialAdapter(getChildFragmentManager()));

        view.findViewById(R.id.login_facebook).setOnClickListener(this);
        view.findViewById(R.id.login_mobile).setOnClickListener(this);
        inviteLink = view.findViewById(R.id.login_invite);
        inviteLink.setOnClickListener(this);
        return view;
    }

    public void hideInviteLink() {
        // Does nothing when called before onCreateView has bound the link.
        if (inviteLink != null) {
            inviteLink.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other id are ignored.
        switch (v.getId()) {
            case R.id.login_facebook:
                listener.onFacebookClick();
                break;
            case R.id.login_mobile:
                listener.onMobileClick();
                break;
            case R.id.login_invite:
                listener.onInviteClick();
                break;
        }
    }

    public interface Listener {
        void onFacebookClick();

        void onMobileClick();

        void onInviteClick();
    }
}
