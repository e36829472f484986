/*
 * Hosts a HistoryTabFragment for one pending kind, copying only the int extra "type" (-1 when
 * absent) into fresh arguments rather than passing on every extra.
 */
package torvito.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import torvito.fragment.HistoryTabFragment;

import com.moolocker.R;

/**
 * Lists every pending item of one kind, given by the extra "type" (1 apps, 2 referrals).
 */
public class PendingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pending);

        // Only on a first creation, so after a re-creation the restored fragment tagged "pending"
        // keeps its state instead of being replaced.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("type", getIntent().getIntExtra("type", -1));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, HistoryTabFragment.newInstance(args), "pending")
                    .commit();
        }
    }
}
