/*
 * Supplies the pages and tab titles of a fragment pager: two pages when Config.mooPlayBuild is set
 * and four otherwise. The constructor fills titles and then fragments, both from the same flag, so
 * position n in one list matches position n in the other.
 */
package torvito.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import torvito.core.Config;
import torvito.fragment.CommunityTabFragment;
import torvito.fragment.HistoryTabFragment;
import torvito.fragment.OfferTabFragment;
import torvito.fragment.PlayTabFragment;
import torvito.fragment.ProfileRedeemTabFragment;
import torvito.util.ResourcesUtil;

import com.moolocker.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileAdapter extends FragmentStatePagerAdapter {

    /**
     * Created once in populateFragments and held for the adapter's life, so getItem returns the
     * same instance for a position on every call.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();

    public ProfileAdapter(FragmentManager fm) {
        super(fm);
        if (Config.mooPlayBuild) {
            titles.add(ResourcesUtil.getString(R.string.redeem_tab_title));
            titles.add(ResourcesUtil.getString(R.string.play_tab_title));
        } else {
            titles.add(ResourcesUtil.getString(R.string.redeem_tab_title));
            titles.add(ResourcesUtil.getString(R.string.offers));
            titles.add(ResourcesUtil.getString(R.string.history));
            titles.add(ResourcesUtil.getString(R.string.community));
        }
        populateFragments();
    }

    private void populateFragments() {
        fragments.clear();
        if (Config.mooPlayBuild) {
            fragments.add(ProfileRedeemTabFragment.newInstance());
            fragments.add(PlayTabFragment.newInstance(null));
        } else {
            fragments.add(ProfileRedeemTabFragment.newInstance());
            fragments.add(OfferTabFragment.newInstance((Bundle) null));
            fragments.add(HistoryTabFragment.newInstance((Bundle) null));
            fragments.add(CommunityTabFragment.newInstance(null));
        }
    }

    @Override
    public Fragment getItem(int position) {
        // After clearFragments this returns null and getCount returns 0. The titles list is not
        // cleared.
        return fragments.size() == 0 ? null : fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public void clearFragments() {
        fragments.clear();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
