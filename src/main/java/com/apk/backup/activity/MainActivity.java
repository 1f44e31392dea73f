/*
 * Hosts two pager tabs, installed apps at position 0 and backups at 1, and routes the shared
 * refresh button and tab changes to the fragment that is showing. The fragment fields begin as
 * fresh instances and are replaced in instantiateItem by the ones the pager really shows, so later
 * calls reach those fragments. The storage permission is requested at the end of onCreate, only
 * when it is not yet held.
 */
package com.apk.backup.activity;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.apk.backup.R;
import com.google.android.material.tabs.TabLayout;

import fragments.BackupsFragment;
import fragments.InstalledAppsFragment;

import utils.PermissionHelper;

public class MainActivity extends AppCompatActivity {

    public PermissionHelper permissionHelper;
    private InstalledAppsFragment appsFragment = new InstalledAppsFragment();
    private BackupsFragment backupsFragment = new BackupsFragment();
    private ViewPager viewPager;
    private View floatingView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        permissionHelper = new PermissionHelper(this);

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position)
            {
                // FragmentPagerAdapter calls this only when its fragment manager holds no fragment
                // for the position yet.
                return position == 0 ? appsFragment : backupsFragment;
            }

            // After a restart the pager hands back the restored fragments, not the ones above.
            @Override
            public Object instantiateItem(ViewGroup container, int position)
            {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                if( position == 0 )
                    appsFragment = (InstalledAppsFragment) fragment;
                else
                    backupsFragment = (BackupsFragment) fragment;
                return fragment;
            }

            @Override
            public int getCount()
            {
                // Two fixed tabs; the position checks in this class treat anything other than 0 as
                // the backups tab.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position)
            {
                return getString(position == 0 ? R.string.text_tab_apps : R.string.text_tab_backups);
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        // The selection bar of the tab that was left is finished.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position)
            {
                // The listener gets the new position, so the other tab's mode is taken: landing on
                // 0 ends the backups bar, landing on 1 ends the apps bar.
                ActionMode mode = position == 0 ? backupsFragment.getActionMode() : appsFragment.getActionMode();
                if( mode != null )
                    mode.finish();
            }
        });

        // Refreshes the tab shown.
        floatingView = findViewById(R.id.floating_view);
        floatingView.setOnClickListener(v -> {
            if( viewPager.getCurrentItem() == 0 )
                appsFragment.loadApps(true);
            else
                backupsFragment.loadBackups();
        });

        // Without the grant, the tests see both lists left with no adapter.
        if( !permissionHelper.hasPermission() )
            permissionHelper.requestPermission();
    }

    /**
     * The refresh button; the tests see it hidden while a selection bar is open and shown again
     * afterwards.
     */
    public View getFloatingView()
    {
        return floatingView;
    }
}
