/*
 * Moves the camera, share and map items of MainActivity.optionsMenu into the overflow menu when
 * all three checks pass; otherwise nothing changes.
 */
package com.fensaren.kirolbet.managers;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MenuItem;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.main.MainActivity;
import com.fensaren.kirolbet.welcome.Welcome;

public class ActionItemHelper
{
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void hideMenuActions(Context context,int density,int layoutSize){
        // MainActivity.optionsMenu is read only inside this branch, so it must already be set
        // whenever all three checks pass.
        if(density < 241 && layoutSize == 0 && Welcome.sdkCode >= Build.VERSION_CODES.HONEYCOMB){
            MainActivity.optionsMenu.findItem(R.id.camera).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MainActivity.optionsMenu.findItem(R.id.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            MainActivity.optionsMenu.findItem(R.id.map).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }
}
