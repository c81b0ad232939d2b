/*
 * Robolectric tests that play the launcher's part for the home-screen widgets.
 * ShadowAppWidgetManager places widgets and renders what their providers send. Helpers seed
 * Course, Ingredient and Day rows with plain save. The shopping list tests bind the widget service
 * and read rows from its factory. The week widget tests write the preferences the providers read,
 * size the widget by its minimum height and poll rows(), because the providers render off the main
 * thread. Two week-widget provider classes of the same name are exercised: the one in this package
 * and the one in ui.widgets. The last two tests check this package's MainActivity and
 * ShoppingListWidgetService.
 */
package com.jalvania.easymenuplanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.android.internal.appwidget.IAppWidgetService;

import com.jalvania.easymenuplanner.model.Course;
import com.jalvania.easymenuplanner.model.CourseIngredient;
import com.jalvania.easymenuplanner.model.Day;
import com.jalvania.easymenuplanner.model.Ingredient;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.ui.widgets.ShoppingListAppWidget;
import com.jalvania.easymenuplanner.ui.widgets.ShoppingListWidgetFactory;
import com.jalvania.easymenuplanner.ui.widgets.ShoppingListWidgetService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The home-screen widgets as the launcher drives them, and the other version's classes.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * All tests share one manager. widgets is its Robolectric shadow, which creates and renders
     * widgets.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    @Before
    public void hostViews() {
        // Each update lays the widget out afresh, as a launcher's host view does
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /**
     * The provider must set a remote adapter whose service intent names the widget service and
     * carries the widget id. The list's tag holds the click template that RemoteViews sets on it.
     */
    @Test
    public void shoppingListWidgetGetsItsAdapterAndClickTemplate() {
        int id = widgets.createWidget(ShoppingListAppWidget.class, R.layout.shopping_list_widget_layout);
        ListView list = widgets.getViewFor(id).findViewById(R.id.list_view);
        Intent service = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        assertEquals(ShoppingListWidgetService.class.getName(), service.getComponent().getClassName());
        assertEquals(id, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(list.getTag() instanceof PendingIntent);
    }

    /**
     * Milk and Bread are own items, and Leek is planned for today. Rice is planned for yesterday
     * and is left out. Unticked items come before ticked ones, and a ticked item is shown struck
     * through in text_checked.
     */
    @Test
    public void shoppingListRowsShowUntickedItemsBeforeTickedOnes() {
        ownItem("Bread", true);
        ownItem("Milk", false);
        plan(0, "Soup", "Leek");
        plan(-1, "Stew", "Rice");
        RemoteViewsService.RemoteViewsFactory factory = shoppingFactory(ShoppingListWidgetService.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            View row = factory.getViewAt(i).apply(app, new FrameLayout(app));
            TextView ticked = row.findViewById(R.id.text_checked);
            boolean struck = (ticked.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
            // A row shows text_checked when it is ticked, otherwise text_unchecked.
            rows.add(ticked.getVisibility() == View.VISIBLE ? ticked.getText() + (struck ? " struck" : "") : text(row, R.id.text_unchecked));
        }
        assertEquals("[Leek, Milk, Bread struck]", rows.toString());
    }

    @Test
    public void tappingARowTogglesThatIngredient() throws Exception {
        Ingredient milk = ownItem("Milk", false);
        ListView list = widgets.getViewFor(widgets.createWidget(ShoppingListAppWidget.class, R.layout.shopping_list_widget_layout)).findViewById(R.id.list_view);
        final List<String> calls = new ArrayList<>();
        // Replaces the manager's service with a proxy that records each call's method name and
        // last argument and returns null, so the widget notification can be checked.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAppWidgetService.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + " " + args[args.length - 1]);
                    return null;
                }));
        // Milk is the only item, so it is row 0.
        RemoteViews row = shoppingFactory(ShoppingListWidgetService.class).getViewAt(0);
        // The launcher lays the factory's rows out in the widget's list as collection items
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        // The adapter hands back the already applied row, so the list click fires that row's
        // fill-in intent through the widget's template.
        list.setAdapter(new ArrayAdapter<View>(app, 0, Collections.singletonList(row.apply(app, list))) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return getItem(position);
            }
        });
        // Laying out the list gives it child 0 to click.
        list.layout(0, 0, 400, 400);
        // Cleared first so the later assertion shows that the tap itself set it.
        EMPApplication.lastLocalUpdate = null;
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(new Select().from(Ingredient.class).where("Id = ?", milk.getId()).<Ingredient>execute().get(0).checked);
        assertNotNull(EMPApplication.lastLocalUpdate);
        // The whole call log is the failure message. The list view id is the last argument.
        assertTrue(calls.toString(), calls.contains("notifyAppWidgetViewDataChanged " + R.id.list_view));
    }

    /**
     * Pausing MainActivity writes today's menu for the widgets and sends an update naming only the
     * placed widget. The test delivers that update to the named provider itself.
     */
    @Test
    public void appWritesThisWeekForTheWidgetsWhenItPauses() throws Exception {
        plan(0, "Soup", "Leek");
        int id = weekWidget(MenuWeekAppWidgetMedium.class, 1);
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        ShadowLooper.idleMainLooper();
        // Robolectric also hands the update to the other providers; the system gives it to the one named
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertArrayEquals(new int[]{id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        ((BroadcastReceiver) Class.forName(update.getComponent().getClassName()).newInstance()).onReceive(app, update);
        // Today's row, read back from what the app wrote (renders from before it wrote may come first)
        for (int i = 0; i < 2000 && !"Soup".equals(text(rows(id, 2).getChildAt(1), R.id.lunch_text)); i++) {
            Thread.sleep(10);
        }
        assertEquals("Soup", text(rows(id, 2).getChildAt(1), R.id.lunch_text));
    }

    /**
     * Two cells give eight rows: the header and the seven days. Only day 3, the highlighted index,
     * is dark gray.
     */
    @Test
    public void twoCellWeekWidgetShowsTheWeekWithTodayHighlighted() throws Exception {
        ViewGroup rows = week(true, com.jalvania.easymenuplanner.ui.widgets.MenuWeekAppWidgetMedium.class, 2);
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.breakfast_header).getVisibility());
        for (int day = 0; day < 7; day++) {
            TextView name = rows.getChildAt(day + 1).findViewById(R.id.week_day_name);
            assertEquals("Day" + day, name.getText().toString());
            assertEquals("Lunch" + day, text(rows.getChildAt(day + 1), R.id.lunch_text));
            assertEquals(app.getColor(day == 3 ? R.color.dark_gray : R.color.light_gray), name.getCurrentTextColor());
        }
    }

    /**
     * With one cell, the widget shows the header and only the highlighted day 3.
     */
    @Test
    public void oneCellWeekWidgetShowsOnlyToday() throws Exception {
        ViewGroup rows = week(true, MenuWeekAppWidgetMedium.class, 1);
        assertEquals("Day3", text(rows.getChildAt(1), R.id.week_day_name));
        assertEquals("Dinner3", text(rows.getChildAt(1), R.id.dinner_text));
    }

    /**
     * With breakfast turned off, both the header column and each day's breakfast card are gone.
     * Row 4 is day 3.
     */
    @Test
    public void hiddenMealsAreHidden() throws Exception {
        ViewGroup rows = week(false, MenuWeekAppWidgetMedium.class, 2);
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.breakfast_header).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(4).findViewById(R.id.card_view_breakfast).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(4).findViewById(R.id.card_view_lunch).getVisibility());
    }

    @Test
    public void tappingAWeekWidgetOpensTheApp() throws Exception {
        // Clicking the rendered widget's root starts the ui MainActivity.
        week(true, com.jalvania.easymenuplanner.ui.widgets.MenuWeekAppWidgetMedium.class, 1).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherVersionsScreenStarts() throws Exception {
        // getActivityInfo throws NameNotFoundException unless the activity is declared in the
        // manifest.
        app.getPackageManager().getActivityInfo(new ComponentName(app, com.jalvania.easymenuplanner.MainActivity.class), 0);
        assertFalse(Robolectric.buildActivity(com.jalvania.easymenuplanner.MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void otherVersionsServiceHandsOutTheShoppingListFactory() {
        // This package's widget service returns the same factory class as the ui one.
        assertTrue(shoppingFactory(com.jalvania.easymenuplanner.ShoppingListWidgetService.class) instanceof ShoppingListWidgetFactory);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A week widget of that many cells over what the app writes for it; today is the fourth day. */
    private ViewGroup week(boolean breakfastVisible, Class<? extends AppWidgetProvider> provider, int cells)
            throws InterruptedException {
        // Each key holds seven entries separated by |, one per day. commit writes them before the
        // providers read them.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.homeWidgetWeekdays", "Day0|Day1|Day2|Day3|Day4|Day5|Day6")
                .putString("flutter.homeWidgetLunches", "Lunch0|Lunch1|Lunch2|Lunch3|Lunch4|Lunch5|Lunch6")
                .putString("flutter.homeWidgetDinners", "Dinner0|Dinner1|Dinner2|Dinner3|Dinner4|Dinner5|Dinner6")
                .putLong("flutter.indexToHighlight", 3)
                .putBoolean("flutter.breakfastVisible", breakfastVisible)
                .commit();
        // A one-cell widget renders 2 rows and a larger one renders 8.
        return rows(weekWidget(provider, cells), cells == 1 ? 2 : 8);
    }

    /** Places a week widget and sizes it as the launcher does (74 dp a cell). */
    private int weekWidget(Class<? extends AppWidgetProvider> provider, int cells) {
        int id = widgets.createWidget(provider, R.layout.menu_week_app_widget);
        Bundle options = new Bundle();
        // The height is just under whole cells: 1 cell gives 72, 2 cells give 146. The providers
        // choose their rows from this value.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, cells * 74 - 2);
        manager.updateAppWidgetOptions(id, options);
        return id;
    }

    /** The week providers render from a new thread through the main looper: wait for the rows. */
    private ViewGroup rows(int id, int count) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            View rows = widgets.getViewFor(id);
            // Earlier renders can have another shape, so the loop waits for day rows and the exact
            // child count.
            if (rows.findViewById(R.id.week_day_name) != null && ((ViewGroup) rows).getChildCount() == count) {
                return (ViewGroup) rows;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("widget " + id + " not rendered");
    }

    /** What the launcher does: binds the service the widget names and loads its rows. */
    private RemoteViewsService.RemoteViewsFactory shoppingFactory(Class<? extends RemoteViewsService> service) {
        // setupService creates the service and runs its onCreate. The factory still needs its own
        // onCreate and onDataSetChanged before getCount, as a host calls them.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(service)
                .onGetViewFactory(new Intent(app, service));
        factory.onCreate();
        factory.onDataSetChanged();
        return factory;
    }

    /** An item of one's own: linked with no course. */
    private static Ingredient ownItem(String name, boolean checked) {
        Ingredient ingredient = new Ingredient();
        ingredient.name = name;
        ingredient.checked = checked;
        ingredient.save();
        // A CourseIngredient with a null course marks the ingredient as the user's own.
        new CourseIngredient(null, ingredient).save();
        return ingredient;
    }

    /** Plans a lunch course with one ingredient, days from today. */
    private static void plan(int days, String courseName, String ingredientName) {
        Course course = new Course();
        course.name = courseName;
        course.save();
        Ingredient ingredient = new Ingredient();
        ingredient.name = ingredientName;
        ingredient.save();
        new CourseIngredient(course, ingredient).save();
        Calendar date = Calendar.getInstance();
        // Midnight days away from today; a lenient Calendar rolls day overflow into the next
        // month. Only firstCourse is set, so the course is lunch.
        date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH) + days, 0, 0, 0);
        date.set(Calendar.MILLISECOND, 0);
        Day day = new Day();
        day.date = date.getTime();
        day.firstCourse = course;
        day.save();
    }
}
