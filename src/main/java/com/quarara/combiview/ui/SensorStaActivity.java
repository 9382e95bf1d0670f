/*
 * Hosts a bottom-navigation screen whose three tabs each swap a new fragment into the frame
 * container. onCreate builds the notification badge and the tab listener, then selects the device
 * tab. onResume decides what to show on each return: a tab requested through the intent extra
 * comes first, then a missing user name sends the user to MainActivity, then an empty sensor list
 * switches to the account tab.
 */
package com.quarara.combiview.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quarara.combiview.R;
import com.quarara.combiview.controller.SensoriController;
import com.quarara.combiview.controller.UserController;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class SensorStaActivity extends AppCompatActivity{

    /**
     * Static handle to the live instance; it is set in onCreate and cleared in onDestroy, so it
     * reads null once the activity is destroyed.
     */
    public static SensorStaActivity sIstance;
    private Fragment currFragment;
    public  boolean firstLoad =false;
    /**
     * Tab id taken from the "pendingTab" extra in onResume; -1 means no tab was requested, and the
     * field goes back to -1 after use.
     */
    int pendingTab =-1;
    boolean doubleBackToExitPressedOnce=false;
    BadgeDrawable badge = null;
    /**
     * Replaces whatever fragment is in frame_container and keeps a reference in currFragment; each
     * tab selection builds a fresh fragment instance.
     */
    public void openFragment(Fragment fragment)  {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container,fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        currFragment=fragment;
    }

    @Override
    public void onBackPressed() {
        // second press within the delay sends the user to the home screen
        if (doubleBackToExitPressedOnce) {
            Intent a = new Intent(Intent.ACTION_MAIN);
            a.addCategory(Intent.CATEGORY_HOME);
            a.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(a);
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, getString(R.string.back_press), Toast.LENGTH_SHORT).show();

        // Clears the flag after 2000 ms, so a second press later than that only shows the toast
        // again.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2000);
    }

    /**
     * Reads the count from default shared preferences under "badgeCount" and shows it when it is
     * above zero; a count of zero leaves the badge as it is, and the call returns at once before
     * onCreate has created the badge.
     */
    public void updateBadge(){
        if(badge == null)
            return;
        int notifnum = PreferenceManager.getDefaultSharedPreferences(SensorStaActivity.this).getInt("badgeCount",0);
        if (notifnum > 0)
        {

            badge.setVisible(true);
            badge.setNumber(notifnum);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_sta);
        sIstance = this;
        firstLoad =true;
        BottomNavigationView navView = findViewById(R.id.bottom_nav);
         badge = navView.getOrCreateBadge(R.id.navigation_notifiche);
        badge.setVisible(false);
        badge.setVerticalOffset(10);
        badge.setBackgroundColor(getResources().getColor(R.color.red));
        badge.setBadgeTextColor(getResources().getColor(R.color.white));
        updateBadge();
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId())
                {
                    case R.id.navigation_account:
                        openFragment(new AccountFragment());
                        return true;
                    case R.id.navigation_device:
                        openFragment(new DeviceFragment());
                        return true;
                    case R.id.navigation_notifiche:
                        // Opening the notifications tab clears the badge number and hides it.
                        badge.setNumber(0);
                        badge.setVisible(false);
                        openFragment(new EventsFragment());
                        return true;
                }
                return false;
            }
        });

        // Selecting through the navigation view runs the listener above, so DeviceFragment becomes
        // the first screen.
        selectTab(R.id.navigation_device);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads its extras (pendingTab) from getIntent().
        setIntent(intent);
        Log.e("tohome","Entered SensorStaActivity onNewIntent");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("tohome","Entered SensorStaActivity onResume");
        // Example: an intent carrying pendingTab set to navigation_account selects that tab and
        // returns before the user and sensor checks; removing the extra keeps a later onResume
        // with the same intent from selecting it again.
        pendingTab = getIntent().getIntExtra("pendingTab",-1);
        if(pendingTab != -1)
        {
            getIntent().removeExtra("pendingTab");
            selectTab(pendingTab);
            pendingTab = -1;
            return;
        }

        // With no user name loaded the user is sent to MainActivity, and CLEAR_TOP removes
        // activities above it if it is already in the task.
        if(UserController.getInstance(this).datiUtente.nome == null)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(SensorStaActivity.this, MainActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
            return;
        }

        // A null sensor list is left alone; only a loaded but empty list switches to the account
        // tab.
        if(SensoriController.getInstance(this).listaSensori != null && SensoriController.getInstance(this).listaSensori.size()==0)
        {
            selectTab(R.id.navigation_account);
            return;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sIstance = null;
    }

    public void selectTab(int id){
        BottomNavigationView navView = findViewById(R.id.bottom_nav);
        navView.setSelectedItemId(id);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
