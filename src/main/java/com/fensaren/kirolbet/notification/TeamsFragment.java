/*
 * Lists the teams the user follows, with a long-press menu to unfollow one. onResume creates fresh
 * static teamNames and teamIds lists and hands them to a CompeticionListAdapter; refreshEmptyView
 * then fills them. loadFollowedTeams walks competitions whose siguiendoCompeticion is 0, and
 * loadTeamsForCompetition adds each followed team of that competition. Unfollowing saves the
 * change locally, removes the row through the adapter's static lists and starts a background sync
 * with the removed subscription.
 */
package com.fensaren.kirolbet.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.fensaren.av.main.R;
import com.fensaren.kirolbet.database.DatabaseManager;
import com.fensaren.kirolbet.database.SubscriptionDao;
import com.fensaren.kirolbet.fonts.AutoResizeTextView;
import com.fensaren.kirolbet.fonts.EmptyStateHelper;
import com.fensaren.kirolbet.main.Logger;
import com.fensaren.kirolbet.suscriptions.ListadoSuscripciones;
import com.fensaren.kirolbet.suscriptions.Subscription;
import com.fensaren.kirolbet.suscriptions.SubscriptionStore;
import com.fensaren.kirolbet.suscriptions.SubscriptionSyncTask;

import java.util.ArrayList;
import java.util.Calendar;

public class TeamsFragment extends ListFragment {
	public static Activity activity;

	static DatabaseManager database;

    private LayoutInflater inflater;
    private SubscriptionDao eventStore = null;

    private ArrayList<String> selectedTeams = null;
    private ArrayList<String> filteredTeams = null;

    EventoNotification currentTeam = null;
	Calendar calendar = null;

	String searchText = "";
    public int currentPage = 1;

    static CompeticionListAdapter adapter;

	/**
	 * The adapter is built from these same list objects in onResume, and refreshEmptyView fills
	 * them only after that.
	 */
	static ArrayList<String> teamNames;
	static ArrayList<Integer> teamIds;

    /**
     * Needs activity set by onAttach and teamNames/teamIds created by onResume, or it throws. It rebuilds the
     * lists before choosing which panel to show.
     */
    public static void refreshEmptyView (){

		// Adds to the existing lists without clearing them. The check in loadTeamsForCompetition
		// keeps a repeated name and id from being added twice.
		loadFollowedTeams(activity);

        if(teamNames.size()> 0){

			RelativeLayout emptyView = (RelativeLayout) activity.findViewById(R.id.layoutVacioEquipos);
			if(emptyView != null){
				emptyView.setVisibility(View.INVISIBLE);
			}

        }else{

            RelativeLayout emptyView = (RelativeLayout) activity.findViewById(R.id.layoutVacioEquipos);

            if(emptyView != null){

                emptyView.setVisibility(View.VISIBLE);
                AutoResizeTextView title = (AutoResizeTextView) activity.findViewById(R.id.titleEquipos);
                AutoResizeTextView subtitle = (AutoResizeTextView) activity.findViewById(R.id.subtitleEquipos);

				Button button = (Button) activity.findViewById(R.id.botonEquipos);
				EmptyStateHelper.fill(title,subtitle,button,activity.getString(R.string.titleListadoVacioEquipos),activity.getString(R.string.subtitleListadoVacioEquipos),activity.getString(R.string.subtitleListadoVacioEquiposNegrita),activity.getString(R.string.botonListadoVacioVerEquipos) ,activity);
				setViewTeamsListener(button);

			}

        }

    }

	public static void loadFollowedTeams(Context context){

		// Selects competitions whose siguiendoCompeticion column is 0 and loads followed teams for
		// each, so teams under a competition with any other value there are not listed.
		int unfollow = 0;

		database = new DatabaseManager(context);
		// Each row calls loadTeamsForCompetition, which opens and closes DatabaseManager again
		// while this cursor is still being read.
		DatabaseManager.open();

		String[] columnas = { "nombreCompeticion", "valueCompeticion"};
		String[] selectionArgs = { unfollow + "" };

		Cursor cursor = database.query(columnas, "siguiendoCompeticion= ?", selectionArgs, null, null, null, "competiciones");

		int columnName = cursor.getColumnIndex("nombreCompeticion");
		int columnValue = cursor.getColumnIndex("valueCompeticion");

		while (cursor.moveToNext()) {

			String competicionNombre = cursor.getString(columnName);
			// valueCompeticion is read as an integer, and that integer becomes the competitionId
			// matched against competicionEquipo.
			int competicionValue = cursor.getInt(columnValue);

			loadTeamsForCompetition(competicionNombre,competicionValue);

		}
		cursor.close();
		DatabaseManager.close();

	}

	@SuppressWarnings("rawtypes")
	public static ArrayList<?> loadTeamsForCompetition(String nombre, int competitionId){

		int follow = 1;

		// Uses the static activity rather than a passed context, so onAttach must have run first.
		database = new DatabaseManager(activity);
		DatabaseManager.open();

		String[] columnas = DatabaseManager.teamSubscriptionColumns;

		// Example: competitionId 5 gives the arguments "5" and "1", which match rows of
		// suscripcionesEquipo in competition 5 with siguiendo set to 1.
		String[] selectionArgs = { competitionId + "", follow + "" };

		ArrayList<String> competiciones = new ArrayList<String>();
		Cursor cursor = database.query(columnas, "competicionEquipo= ? AND siguiendo=?", selectionArgs, null, null, "nombreEquipo", "suscripcionesEquipo");

		int columnValue = cursor.getColumnIndex("valueEquipo");
		int columnName = cursor.getColumnIndex("nombreEquipo");
		int columnStatistics = cursor.getColumnIndex("siguiendo");

		while (cursor.moveToNext()) {

			int id = cursor.getInt(columnValue);
			String team = cursor.getString(columnName);
			cursor.getInt(columnStatistics);

			// A team is skipped when its name and its id are each already present somewhere in the
			// lists, not necessarily as the same pair. For example, with (A, 3) and (B, 4) stored,
			// (A, 4) is skipped.
			if(teamNames.contains(team) && teamIds.contains(id)){

			}else{
				teamNames.add(team);
				teamIds.add(id);
			}
		}
		cursor.close();

		DatabaseManager.close();

		return competiciones;

	}


	/**
	 * Static so the static refreshEmptyView can attach it. The click opens ListadoSuscripciones
	 * through the shared activity.
	 */
	private static void setViewTeamsListener(Button boton){
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(activity, ListadoSuscripciones.class);
				activity.startActivity(intent);

			}	
		};
		boton.setOnClickListener(listener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logInfo("inflate", "onResumeEquipos");

		// New list objects on every resume, so entries from a previous visit are dropped before
		// refreshEmptyView reloads them from the database.
		teamNames = new ArrayList<String>();
		teamIds = new ArrayList<Integer>();

		adapter = new CompeticionListAdapter(activity,teamNames,teamIds);
		setListAdapter(adapter);

        refreshEmptyView();
		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Registers the list for long-press menus handled by onCreateContextMenu and
		// onContextItemSelected.
		registerForContextMenu(getListView());
		super.onActivityCreated(savedInstanceState);

	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		TeamsFragment.activity = activity;

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		TextView myValues = (TextView) info.targetView.findViewById(R.id.valueCompeticion);  
		TextView myText = (TextView) info.targetView.findViewById(R.id.nombreCompeticion);
		
		String competicionValue = (String) myValues.getText();
		String competitionName = (String) myText.getText();

		int valueCompeticion = Integer.parseInt(competicionValue);

        int siguiendo = 0;

        SubscriptionStore.saveTeams(valueCompeticion, competitionName, siguiendo, activity);

		// Removes by position from both static lists, so they must stay the same length and order
		// for the matching name and id to go together.
		CompeticionListAdapter.competicionNames.remove(info.position);
		CompeticionListAdapter.competicionIds.remove(info.position);

		adapter.notifyDataSetChanged();
		// As the checkbox's unfollow does: removing the last team shows the empty view.
		refreshEmptyView();
        ArrayList<Subscription> removedSubscriptions = new ArrayList<Subscription>();
		ArrayList<Subscription> insertedSubscriptions = new ArrayList<Subscription>();

        // siguiendo == 1 is false here, so the subscription is built as not followed and sent in
        // the removed list alongside an empty inserted list.
        Subscription competition = new Subscription(competicionValue, siguiendo == 1);
        removedSubscriptions.add(competition);
        boolean mostrarNotificaciones = false;
        boolean falloSuscripcionCanal = false;
        boolean migracion = false;

        // All three flags are false. execute receives the inserted list first and the removed list
        // second.
        SubscriptionSyncTask synTask = new SubscriptionSyncTask(activity, mostrarNotificaciones, falloSuscripcionCanal, migracion);
        synTask.execute(new ArrayList[]{
                insertedSubscriptions,
                removedSubscriptions
            }
        );

		return super.onContextItemSelected(item);
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            super.onCreateContextMenu(menu, v, menuInfo);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The menu title is the unfollow string followed directly by the team name at the
            // pressed position, read from the adapter's static list.
            menu.add(getString(R.string.dejar_de_seguir)+CompeticionListAdapter.competicionNames.get(info.position));


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated without a parent, so the container's layout parameters are not applied.
        return inflater.inflate(R.layout.listado_custom_vacio_equipos, null);
    }

}
