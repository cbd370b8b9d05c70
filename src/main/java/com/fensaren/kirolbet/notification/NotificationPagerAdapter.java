/*
 * Supplies the three tabs of the notification pager, each with an icon and a localized title, for
 * a PagerSlidingTabStrip. Fragments are created lazily on first request and kept in fields, so
 * repeated getItem calls for a position return the same instance.
 */
package com.fensaren.kirolbet.notification;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.astuetz.PagerSlidingTabStrip;
import com.fensaren.av.main.R;

public class NotificationPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.IconTabProvider {

    private NotificationsFragment notificationsFragment;
    private CompeticionesFragment competitionsFragment;
    private TeamsFragment teamsFragment;

    /**
     * Needed only to resolve title string resources in getPageTitle.
     */
    private Context context;

    public NotificationPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        this.context = context;
    }

    /**
     * Position must be 0 to 2, or the array throws. Keep this array, the titles, the switch in getItem
     * and the count in getCount in the same order and size.
     */
    @Override
    public int getPageIconResId(int position) {
        int[] icon = {R.drawable.eventos, R.drawable.competiciones, R.drawable.equipos};
        return icon[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Same index range as the icon array, and the resource id is resolved to text through the
        // stored context.
        int[] title = {R.string.title_tab_eventos, R.string.title_tab_competiciones, R.string.title_tab_equipos};
        return this.context.getString(title[position]);
    }

    @Override
    public Fragment getItem(int position) {
        // Each branch builds its fragment on the first call only. Positions outside 0 to 2 return
        // null, and getCount keeps the pager from asking for them.
        switch (position) {
            case 0:
                if (notificationsFragment == null) {
                    notificationsFragment = new NotificationsFragment();
                }
                return notificationsFragment;

            case 1:
                if (competitionsFragment == null) {
                    competitionsFragment = new CompeticionesFragment();
                }
                return competitionsFragment;

            case 2:
                if (teamsFragment == null) {
                    teamsFragment = new TeamsFragment();
                }
                return teamsFragment;

            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
