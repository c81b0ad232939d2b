/*
 * Fragment that runs a navigation drawer list whose seven rows come from the NavigationSection
 * enum, in enum order. The host must be an AppCompatActivity that implements
 * NavigationDrawerCallbacks, and it must call setUp to hand over the DrawerLayout and the
 * container id. Choosing a row, or restoring one in onCreate, goes through selectItem: it records
 * currentPosition, checks the row, closes the drawer, sets the action-bar title, rebuilds the
 * options menu and notifies the host. The drawer toggle records the first time the drawer opens in
 * the default shared preferences. Until then, the drawer is opened automatically on a fresh start.
 */
package com.jalvania.easymenuplanner.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.jalvania.easymenuplanner.R;
import com.jalvania.easymenuplanner.util.Flags;

public class NavigationDrawerFragment extends Fragment {

    /**
     * Bundle key under which currentPosition survives recreation.
     */
    private static final String STATE_SELECTED_NAVIGATION_DRAWER_POSITION = "selected_navigation_drawer_position";
    /**
     * Set in onAttach and cleared in onDetach; selectItem skips the notification while it is null.
     */
    private NavigationDrawerCallbacks callbacks;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View fragmentContainerView;

    /**
     * Index into both NavigationSection.values() and the drawer rows; it starts at 0 (WEEK_MENU)
     * unless restored.
     */
    private int currentPosition = 0;
    /**
     * True when onCreate found saved state, which stops setUp from auto-opening the drawer.
     */
    private boolean fromSavedInstanceState;
    /**
     * Backed by the "navigation_drawer_learned" preference. It becomes true the first time the
     * toggle's onDrawerOpened callback runs while the fragment is added.
     */
    private boolean userLearnedDrawer;
    private View fragmentView;

    /**
     * Casts the host, so any activity that is not an AppCompatActivity fails here with a
     * ClassCastException.
     */
    private ActionBar getActionBarCompat() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Used only while the drawer is open: it replaces the section title with the app name.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    public boolean isDrawerOpen() {
        // Returns false until setUp has supplied the DrawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opts into the options menu, so onCreateOptionsMenu and onOptionsItemSelected are called
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only Activity contexts are checked; one that lacks the callbacks interface is rejected
        // with a clearer message.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                callbacks = (NavigationDrawerCallbacks) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Needs setUp to have run first, because drawerToggle is only created there.
        drawerToggle.onConfigurationChanged(config);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flag persisted by the toggle's onDrawerOpened; on first install it defaults to false.
        userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);

        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION);
            fromSavedInstanceState = true;
        }
        // Runs before onCreateView, so drawerList is still null and the row is checked later in
        // onCreateView; callbacks is already set because onAttach comes first.
        selectItem(currentPosition);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The global menu and the app-name title appear only while the drawer is open. The
        // toggle's open and close callbacks invalidate the menu, so this is re-evaluated on each
        // change.
        if (drawerLayout != null && isDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            setupActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerList = fragmentView.findViewById(R.id.list_view_1);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // The adapter reads titles by index 0 to 6, matching the seven enum constants exactly;
        // adding a section means adding an entry here too.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActionBarCompat().getThemedContext(),
                R.layout.navigation_drawer_list_item, R.id.text,
                new String[]{
                        getString(NavigationSection.values()[0].getTitleRes()),
                        getString(NavigationSection.values()[1].getTitleRes()),
                        getString(NavigationSection.values()[2].getTitleRes()),
                        getString(NavigationSection.values()[3].getTitleRes()),
                        getString(NavigationSection.values()[4].getTitleRes()),
                        getString(NavigationSection.values()[5].getTitleRes()),
                        getString(NavigationSection.values()[6].getTitleRes())
                }) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is not reused, since the styling below is set by position and
                // never undone.
                View view = super.getView(position, null, parent);
                // Rows 0 and 1 (week menu and shopping list) get 20dip text and a height of 95,
                // which setHeight takes in pixels.
                if (position < 2) {
                    TextView tv = view.findViewById(R.id.text);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    tv.setHeight(95);
                }
                // The separator is shown on the COURSES (2) and SETTINGS (5) rows.
                if (position == 2 || position == 5) {
                    view.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                }
                // On a phone in landscape, drawing row 0 sets the list's top and bottom padding to
                // 10 pixels, keeping its side padding.
                if (position == 0
                        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && !getResources().getBoolean(R.bool.isTablet)
                        && parent != null) {
                    parent.setPadding(parent.getPaddingLeft(), 10, parent.getPaddingRight(), 10);
                }

                ImageView icon = view.findViewById(R.id.icon);
                // The icon is looked up by the same position as the title, so rows and enum
                // constants must stay in step.
                icon.setImageResource(NavigationSection.values()[position].getIconRes());
                return view;
            }
        };
        drawerList.setAdapter(adapter);
        // Checks the restored row now that the list exists, since the call in onCreate ran before
        // drawerList was created.
        drawerList.setItemChecked(currentPosition, true);


        // Shows a long toast when the Flags.debug switch is set.
        if (Flags.debug) {
            Toast.makeText(getActivity(), "Debug mode is ON", Toast.LENGTH_LONG).show();
        }

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the listener so the destroyed view's list no longer routes taps into
        // selectItem.
        drawerList.setOnItemClickListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem stops notifying an activity that has gone.
        callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home/up tap that opens or closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back, which both restores the row and marks the start as a restore.
        outState.putInt(STATE_SELECTED_NAVIGATION_DRAWER_POSITION, currentPosition);
    }

    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }

    /**
     * Called by the host to wire the fragment to its drawer. fragmentId is the id of this
     * fragment's container in the activity layout; that container is the view the drawer opens and
     * closes.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar actionBar = getActionBarCompat();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Ignores callbacks that arrive after the fragment is removed, when getActivity()
                // would be null.
                if (!isAdded()) {
                    return;
                }
                // The first open is stored once in preferences, so later fresh starts no longer
                // auto-open the drawer.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    PreferenceManager
                            .getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply();
                }
                // Triggers onCreateOptionsMenu again, which now sees the drawer open and shows the
                // global menu.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded()) {
                    return;
                }
                // Rebuilds the menu so the global items disappear now that the drawer is closed.
                getActivity().invalidateOptionsMenu();
            }
        };

        // Only on a first run that is not a restore is the drawer container opened.
        if (!userLearnedDrawer && !fromSavedInstanceState) {
            this.drawerLayout.openDrawer(fragmentContainerView);
        }

        // Posted, so syncState() runs on a later pass of the main thread's queue rather than inside setUp.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Brings the toggle's indicator in line with the drawer's current open or closed
                // state.
                drawerToggle.syncState();
            }
        });

        // Registers the toggle, so its onDrawerOpened and onDrawerClosed overrides above run.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Single path for both row taps and restores. The position must lie within 0 to 6, because it
     * indexes the enum.
     */
    public void selectItem(int position) {
        currentPosition = position;
        if (drawerList != null) {
            drawerList.setItemChecked(position, true);
        }
        closeDrawer();

        // getActivity() must be non-null here; this holds on both callers, onCreate and a row tap.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // For example, position 1 sets the title to title_section_shopping_list.
            actionBar.setTitle(NavigationSection.values()[position].getTitleRes());
        }
        getActivity().invalidateOptionsMenu();
        if (callbacks != null) {
            // The host receives the raw row index, which equals the ordinal of the chosen
            // NavigationSection.
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }


    /**
     * The order of the constants fixes the row order and the position numbers passed to callbacks.
     */
    public enum NavigationSection {
        WEEK_MENU(R.string.title_section_week, android.R.drawable.ic_menu_week),
        WEEK_SHOPPINGLIST(R.string.title_section_shopping_list, R.drawable.to_do),
        COURSES(R.string.title_section_course, android.R.drawable.ic_menu_edit),
        INGREDIENTS(R.string.title_section_ingredients, android.R.drawable.ic_menu_edit),
        TEMPLATES(R.string.title_section_templates, android.R.drawable.ic_menu_edit),
        SETTINGS(R.string.title_activity_settings, android.R.drawable.ic_menu_preferences),
        FEEDBACK(R.string.feedback, R.drawable.ic_feedback_white_24dp);


        private final int titleRes;
        private final int iconRes;

        NavigationSection(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

    }
}
