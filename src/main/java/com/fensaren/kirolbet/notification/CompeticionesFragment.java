/*
 * Shows the competitions the user follows, read from the competiciones table where
 * siguiendoCompeticion is 1, and swaps in an empty-state layout with a button to
 * ListadoSuscripciones when there are none. onAttach stores the activity statically. onResume
 * builds fresh lists and a CompeticionAdapter over them, then calls refreshList, which refills
 * those same lists from the database. Because the activity, lists and adapter are static,
 * refreshList and loadSubscriptions also work when called from CompeticionAdapter. This holds only
 * after onAttach and onResume have run; before that, activity or the lists are null.
 */
package com.fensaren.kirolbet.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.ListFragment;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.database.SubscriptionDao;
import com.fensaren.kirolbet.fonts.AutoResizeTextView;
import com.fensaren.kirolbet.fonts.EmptyStateHelper;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;

import java.util.ArrayList;
import java.util.Calendar;

public class CompeticionesFragment extends ListFragment {
    public static Activity activity;
    private static View view;

    private SubscriptionDao helper = null;
    private ArrayList<String> names = null;
    private ArrayList<String> values = null;
    EventoNotification evento = null;
    Calendar calendar = null;
    String url = "";
    public int mode = 1;


    static DatabaseManager db;
    /**
     * These are the same list objects the adapter holds. loadSubscriptions clears them before it
     * fills them.
     */
    static ArrayList<String> competicionNames;
    /**
     * Pairs by index with competicionNames: entry i is the value of the competition named at i.
     */
    static ArrayList<String> competicionValues;
    static CompeticionAdapter adapter;
    /**
     * Set by loadSubscriptions from the cursor's row count; refreshList reads it straight after
     * loading.
     */
    private static boolean hasSubscriptions;

    /**
     * Loads first, so hasSubscriptions reflects the current database before the list or empty
     * state is chosen.
     */
    public static void refreshList(){
        loadSubscriptions (activity);
        if (hasSubscriptions) {

            RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.layoutVacioCompeticiones);
            // findViewById returns null when the empty-state layout is not in the activity's view
            // tree, and then nothing is changed.
            if (layout != null) {
                layout.setVisibility(View.INVISIBLE);
            }

        } else {
            RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.layoutVacioCompeticiones);
            if (layout != null) {
                layout.setVisibility(View.VISIBLE);

                AutoResizeTextView title = (AutoResizeTextView) activity.findViewById(R.id.titleCompeticiones);
                AutoResizeTextView subtitle = (AutoResizeTextView) activity.findViewById(R.id.subtitleCompeticiones);
                Button boton = (Button) activity.findViewById(R.id.botonCompeticiones);
                EmptyStateHelper.fill(title, subtitle,boton,activity.getString(R.string.titleListadoVacioCompeticiones), activity.getString(R.string.subtitleListadoVacioCompeticiones), activity.getString(R.string.subtitleListadoVacioCompeticionesNegrita), activity.getString(R.string.botonListadoVacioVerEquipos), activity);
                // Each time the list is found empty, the button's listener is set again, replacing
                // the previous one.
                bindEmptyButton(boton);
            }
        }
    }


    /**
     * Opens the database, reads the followed competitions and replaces the contents of the static
     * lists in place, so the adapter holding them sees the new rows. Throws if onResume has not
     * yet created the lists.
     */
    public static void loadSubscriptions(Context context) {
        db = new DatabaseManager(context);
        DatabaseManager.open();
        String[] columns = new String[]{
                "nombreCompeticion",
                "valueCompeticion"
        };
        String condition = "siguiendoCompeticion= ?";
        String[] conditionArgs = new String[] {"1"};
        Cursor cursor = db.query(columns, condition, conditionArgs, null, null, "nombreCompeticion", "competiciones");
        // Cleared in place rather than replaced, because the adapter keeps references to these
        // exact objects.
        competicionNames.clear();
        competicionValues.clear();
        int indexNombre = cursor.getColumnIndex("nombreCompeticion");
        int indexValue = cursor.getColumnIndex("valueCompeticion");

        while (cursor.moveToNext()) {
            String nombre = cursor.getString(indexNombre);
            String value = cursor.getString(indexValue);
            competicionNames.add(nombre);
            competicionValues.add(value);
        }
        // Any row at all counts as having subscriptions; zero rows leave the lists empty and
        // select the empty state.
        if(cursor.getCount() > 0){
            hasSubscriptions = true;
        }else{
            hasSubscriptions = false;
        }
        cursor.close();
        // Close database
        DatabaseManager.close();
    }

    private static void bindEmptyButton(Button boton) {
        boton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ListadoSuscripciones.class);
                activity.startActivity(intent);
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("inflate", "onResumeCompeti");



        // New lists on every resume, so the adapter built next and the static fields share the
        // same objects.
        competicionNames = new ArrayList<String>();
        competicionValues = new ArrayList<String>();
        adapter = new CompeticionAdapter(activity, competicionNames, competicionValues);

        setListAdapter(adapter);
        // Runs after setListAdapter, so the load fills lists the installed adapter already holds.
        refreshList();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored statically for refreshList, bindEmptyButton and the adapter, which all run
        // without a fragment instance.
        CompeticionesFragment.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the inflated root in the static view field as well as returning it.
        return view = inflater.inflate(R.layout.listado_custom_vacio_competiciones, null);
    }
}
