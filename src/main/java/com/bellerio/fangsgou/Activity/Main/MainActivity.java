/*
 * Hosts five tabs. Fragments and tab TextViews are parallel arrays with the same index order; a
 * click finds its tab's index and passes it to selectTab. selectTab hides the current fragment,
 * then adds the new one on first use or shows it if already added, and recolours the two tab
 * labels. Fragments therefore stay added and keep their state across switches. When the launch
 * intent carries isAd 1, WebActivity opens with the stored launch URL.
 */
package com.bellerio.fangsgou.Activity.Main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.bellerio.fangsgou.Common.util.Preferences;
import com.bellerio.fangsgou.Fragment.AdFragment;
import com.bellerio.fangsgou.Fragment.FanliFragment;
import com.bellerio.fangsgou.Fragment.HomeFragment;
import com.bellerio.fangsgou.Fragment.MyFragment;
import com.bellerio.fangsgou.Fragment.QuanFragment;
import com.bellerio.fangsgou.R;

/**
 * The main window: five tabs whose fragments are added once and then shown or hidden.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
    private Fragment[] fragments;
    private TextView[] tabs;
    /**
     * -1 means no tab yet, so the first selectTab has nothing to hide or recolour.
     */
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Index i here must match tab i in the array below.
        fragments = new Fragment[]{new HomeFragment(), new QuanFragment(), new FanliFragment(), new AdFragment(), new MyFragment()};
        tabs = new TextView[]{(TextView) findViewById(R.id.main_tab_home), (TextView) findViewById(R.id.main_tab_quan),
                (TextView) findViewById(R.id.main_tab_fanli), (TextView) findViewById(R.id.main_tab_ad), (TextView) findViewById(R.id.main_tab_my)};
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        selectTab(0);

        // isAd 1: the launch image was tapped, so its URL opens over the main window.
        if (getIntent().getIntExtra("isAd", 0) == 1) {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("url", Preferences.getInstance(this).getLaunchUrl());
            startActivity(intent);
        }
    }

    private void selectTab(int index) {
        // Tapping the tab already shown does nothing, so no empty transaction is committed.
        if (index == current) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (current >= 0) {
            transaction.hide(fragments[current]);
            tabs[current].setTextColor(getResources().getColor(R.color.colorGray));
        }
        // Adding a fragment that is already added would throw, so first use and later uses take
        // different branches.
        if (fragments[index].isAdded()) {
            transaction.show(fragments[index]);
        } else {
            transaction.add(R.id.main_fragment_container, fragments[index]);
        }
        // commit only schedules the transaction; the label colours below change at once.
        transaction.commit();
        tabs[index].setTextColor(getResources().getColor(R.color.colorPrimary));
        current = index;
    }

    @Override
    public void onClick(View v) {
        // Tabs are matched by identity; the loop runs to the end, but only one tab can match.
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v) {
                selectTab(i);
            }
        }
    }
}
