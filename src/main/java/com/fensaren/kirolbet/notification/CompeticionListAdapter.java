/*
 * Lists followed teams by name and integer id in rows that alternate two colours, each with a
 * checked box. Unchecking a box saves that team with siguiendo 0 through SubscriptionStore and
 * sends its id as not followed to a SubscriptionSyncTask. It then removes the entry from the two
 * static lists and asks TeamsFragment to refresh its empty view. The lists are held statically and
 * by reference, so index i of competicionNames must stay paired with index i of competicionIds.
 */
package com.fensaren.kirolbet.notification;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.suscriptions.Subscription;
import com.fensaren.kirolbet.suscriptions.SubscriptionStore;
import com.fensaren.kirolbet.suscriptions.SubscriptionSyncTask;

import java.util.ArrayList;

public class CompeticionListAdapter extends BaseAdapter {
    private static LayoutInflater inflater = null;

    public static ArrayList<String> competicionNames;
    public static ArrayList<Integer> competicionIds;
    private Context context;
    private static Context appContext;
    private CompeticionListAdapter self;
    Toast toast = null;

    public static Boolean flagFalse = false;

    public CompeticionListAdapter(Context c, ArrayList<String> names, ArrayList<Integer> ids) {
        appContext = c;
        competicionNames = names;
        competicionIds = ids;
        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = c;
        self = this;
    }
    @Override
    public int getCount() {
        return competicionNames.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View vi=view;

        // A recycled view keeps its old text and listener, so both are set again for the new
        // position.
        if(view==null){
            vi = inflater.inflate(R.layout.custom_list_competiciones, null);
        }

        // Set background depending on even or odd position
        if (position % 2 == 0) {
            vi.setBackgroundResource(R.color.color1_pijama_listado_notificaciones);
        } else {
            vi.setBackgroundResource(R.color.color2_pijama_listado_notificaciones);
        }


        TextView nombreEquipo = (TextView)vi.findViewById(R.id.nombreCompeticion);
        nombreEquipo.setText(competicionNames.get(position));
        FontHelper.applyFont(nombreEquipo, context, context.getString(R.string.fuente_textos_evento_notificaciones));

        TextView idEquipo = (TextView)vi.findViewById(R.id.valueCompeticion);
        idEquipo.setText(competicionIds.get(position).toString());

        CheckBox check = (CheckBox)vi.findViewById(R.id.checkEquipo);
        // Rows represent followed teams, so the box always starts checked.
        check.setChecked(true);

        bindUnfollowListener(check, vi);

        return vi;
    }

    public void bindUnfollowListener(CheckBox check, final View vi) {
        check.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The id and name come from this row's TextViews, so they match the data last
                // bound into the view rather than a position.
                TextView txtValue = (TextView) vi.findViewById(R.id.valueCompeticion);
                TextView txtName = (TextView) vi.findViewById(R.id.nombreCompeticion);

                String values = (String) txtValue.getText();
                // Throws NumberFormatException if the id text is not an integer; getView writes it
                // from an Integer.
                int teamId = Integer.parseInt(values);
                String name = (String) txtName.getText();

                //the user is unsubscribing from the team
                ArrayList<Subscription> subscriptionsCategories = new ArrayList<Subscription>();
                ArrayList<Subscription> subscriptionsTeams = new ArrayList<Subscription>();

                SubscriptionStore.saveTeams(teamId, name, 0, context);

                subscriptionsTeams.add(new Subscription(values, false));


                SubscriptionSyncTask task = new SubscriptionSyncTask(context, false, false, false);
                // Here the empty list goes first and the team list second.
                task.execute(subscriptionsCategories, subscriptionsTeams);
                // Drops the first name equal to the row's text.
                competicionNames.remove(name);
                // Boxing the id makes this remove(Object), which deletes the entry equal to the
                // id; an int argument would remove by index instead, so id 5 would drop whatever
                // sits at position 5.
                competicionIds.remove(new Integer(Integer.parseInt(values)));

                notifyDataSetChanged();
                TeamsFragment.refreshEmptyView();
            }
        });
    }
}
