/*
 * Fills each row of a followed-competitions list with a name, its numeric value and a checked box,
 * alternating two background colours. Unchecking the box saves the competition, and each team row
 * queryTeams returns for it, with siguiendo 0 in SubscriptionStore. It then starts a
 * SubscriptionSyncTask, removes the row from the shared lists and asks CompeticionesFragment to
 * reload. Tapping the row stores its value in selectedId and opens ListadoSuscripciones. The name
 * and value lists are static and are the same objects CompeticionesFragment fills, so they must
 * stay the same length and in step by index.
 */
package com.fensaren.kirolbet.notification;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.fonts.FontHelper;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.Subscription;
import com.fensaren.kirolbet.suscriptions.SubscriptionStore;
import com.fensaren.kirolbet.suscriptions.SubscriptionSyncTask;
import com.fensaren.kirolbet.suscriptions.SubscriptionsAdapter;

import java.net.URL;
import java.util.ArrayList;

public class CompeticionAdapter extends BaseAdapter {
    private static LayoutInflater inflater = null;

    /**
     * Static, so each new adapter replaces the lists every instance reads; index i of
     * competicionNames pairs with index i of competicionValues.
     */
    public static ArrayList<String> competicionNames;
    public static ArrayList<String> competicionValues;
    private Context context;

    /**
     * Value of the last tapped row, parsed to int; it stays 0 until a row is tapped.
     */
    public static int selectedId = 0;
    public static Boolean flagFalse = false;

    public CompeticionAdapter(Context c, ArrayList<String> names, ArrayList<String> values) {

        competicionNames = names;
        competicionValues = values;
        context = c;
        inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }
    @Override
    public int getCount() {
        return competicionNames.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the row's data; code needing the name or value reads
        // the static lists.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View vi=view;



        // A recycled row is reused as it is, so everything below is set again on each call,
        // including both click listeners, to replace the previous row's data.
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

        TextView valueEquipo = (TextView)vi.findViewById(R.id.valueCompeticion);
        valueEquipo.setText(competicionValues.get(position).toString());

        CheckBox check = (CheckBox)vi.findViewById(R.id.checkEquipo);
        // Every row shown is a followed competition, so the box always starts checked; unchecking
        // it is what triggers the unfollow.
        check.setChecked(true);
        bindUnfollowListener(check, vi);
        bindOpenListener(vi, position);

        return vi;
    }

    private void bindUnfollowListener(CheckBox check, final View vi) {
        check.setOnClickListener(new View.OnClickListener() {
            private URL url = null;

            // Reads each team row for the competition and writes it back through saveTeams with
            // the given siguiendo value, keeping its value and name. refreshDb runs once, after
            // the cursor is closed.
            private void loadCompeticionEvents(String idCompeticion, int siguiendo) {
                // Load competition teams
                SubscriptionStore.ensureHelper(context);
                Cursor cursorSubscriptions = SubscriptionStore.queryTeams(idCompeticion);
                // Get column indexes
                int colIndexSiguiendo = cursorSubscriptions.getColumnIndex("siguiendo");
                int colIndexValue = cursorSubscriptions.getColumnIndex("valueEquipo");
                int colIndexNombre = cursorSubscriptions.getColumnIndex("nombreEquipo");
                while (cursorSubscriptions.moveToNext()) {
                    // Get row data
                    int siguiendoRow = cursorSubscriptions.getInt(colIndexSiguiendo);
                    String nombreEquipo = cursorSubscriptions.getString(colIndexNombre);
                    // Write database
                    SubscriptionStore.saveTeams(cursorSubscriptions.getInt(colIndexValue), nombreEquipo, siguiendo, context);
                }
                cursorSubscriptions.close();
                SubscriptionStore.refreshDb(context);
            }

            @Override
            public void onClick(View v) {
                // The id and name are read back from this row's TextViews rather than from a
                // captured position, so they match whatever getView last bound into the view.
                TextView txtValue = (TextView) vi.findViewById(R.id.valueCompeticion);
                TextView txtName = (TextView) vi.findViewById(R.id.nombreCompeticion);
                String values = (String) txtValue.getText();

                // Throws NumberFormatException if the value text is not a plain integer.
                int competitionId = Integer.parseInt(values);
                String name = (String) txtName.getText();

                //the user is unsubscribing from the competition
                ArrayList<Subscription> subscriptionsCategories = new ArrayList<Subscription>();
                ArrayList<Subscription> subscriptionsTeams = new ArrayList<Subscription>();

                // Unfollows the competition itself, then loadCompeticionEvents does the same for
                // each of its team rows.
                SubscriptionStore.saveCompetition(competitionId, name, 0, context);
                loadCompeticionEvents(values, 0);

                // Only the competition's value, flagged false, is handed to the sync task;
                // subscriptionsCategories stays empty.
                subscriptionsTeams.add(new Subscription(values, false));


                // Removal is by value: each call drops the first entry equal to the text read
                // above.
                competicionNames.remove(name);
                competicionValues.remove(values);
                SubscriptionSyncTask task = new SubscriptionSyncTask(context, false, false, false);
                // The list holding the competition is passed first and the empty list second.
                task.execute(subscriptionsTeams, subscriptionsCategories);

                notifyDataSetChanged();
                // refreshList reloads both lists from the database and shows the empty-state
                // layout when nothing is still followed.
                CompeticionesFragment.refreshList();
            }
        });
    }

    private void bindOpenListener(View vi, final int pos) {
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubscriptionsAdapter.showingCompetitions = false;
                SubscriptionsAdapter.pendingCheckUpdate=true;

                // Parses the value at the position bound by getView; non-numeric text throws
                // NumberFormatException.
                selectedId = Integer.parseInt(competicionValues.get(pos));
                Intent intent = new Intent(context, ListadoSuscripciones.class);
                context.startActivity(intent);
            }
        });
    }
}
