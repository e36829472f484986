/*
 * Supplies five tutorial pages to a fragment pager, creating a new TutorialFragment for the
 * requested position each time getItem is called.
 */
package torvito.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import torvito.fragment.TutorialFragment;

public class TutorialAdapter extends FragmentPagerAdapter {

    private int pageCount;

    public TutorialAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        // Must match the cases in getItem(). Positions 0 to 4 each map to the page of the same index.
        pageCount = 5;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions outside 0 to 4 fall through every case and return null; getCount keeps the
        // pager inside that range.
        TutorialFragment tutorialFragment = null;
        switch (position) {
            case 0: {
                tutorialFragment = TutorialFragment.newInstance(0);
            }
            break;
            case 1: {
                tutorialFragment = TutorialFragment.newInstance(1);
            }
            break;
            case 2: {
                tutorialFragment = TutorialFragment.newInstance(2);
            }
            break;
            case 3: {
                tutorialFragment = TutorialFragment.newInstance(3);
            }
            break;
            case 4: {
                tutorialFragment = TutorialFragment.newInstance(4);
            }
            break;
        }
        return tutorialFragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
