package com.soltara.applock.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltara.applock.service.AppLockServicePreLoLiPop;
import com.soltara.security.applock.R;

import app.applist.AppListFragment;
import app.applist.AppUnlockFragment;

/**
 * The main screen: the all-apps list above the locked-apps list. It starts the lock service and
 * each list's load.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startService(new Intent(this, AppLockServicePreLoLiPop.class).setAction("action_start_notifi"));
    }

    /** The lists' views exist from onStart on, so each list's first load starts here. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ((AppListFragment) getSupportFragmentManager().findFragmentById(R.id.all_apps))
                .onClick(findViewById(R.id.all_apps));
        ((AppUnlockFragment) getSupportFragmentManager().findFragmentById(R.id.locked_apps))
                .onReloadClicked(findViewById(R.id.locked_apps));
    }
}
