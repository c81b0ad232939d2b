/*
 * Robolectric tests drive the settings screen (drawer section 5), feedback (section 6) and the
 * backup code in DataExporter, starting the app and moving through it with the TestApp helpers.
 * Picker results are fed back with shadowOf(activity).receiveResult, so each button's picked
 * document reaches the export or import code as it would from the system. Folder stands in for a
 * picked folder: its static fields are shared with the export test, which creates the provider
 * before clicking and then reads the name and bytes it recorded. The last tests call exportData,
 * parseExportJson and importData directly to check that links between courses, ingredients, days
 * and templates survive, and that older date and id-less forms still load.
 */
package com.jalvania.easymenuplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.jalvania.easymenuplanner.export.DataExporter;
import com.jalvania.easymenuplanner.model.Course;
import com.jalvania.easymenuplanner.model.CourseIngredient;
import com.jalvania.easymenuplanner.model.Day;
import com.jalvania.easymenuplanner.model.Ingredient;
import com.jalvania.easymenuplanner.model.SavedTemplate;
import com.jalvania.easymenuplanner.pojos.ExportPOJO;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.ui.fragments.SettingsFragment;
import com.jalvania.easymenuplanner.ui.fragments.WeekFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings (drawer section 5): week start day, backup to and from a file; feedback (section 6);
 * and the rules the backup rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    /** The folder the document tree picker hands back; a created document's bytes go to written. */
    public static class Folder extends DocumentsProvider {
        /**
         * The tree URI the export test hands back as the picked folder; createDocument builds each
         * document's URI from it and the document name.
         */
        static final Uri TREE = DocumentsContract.buildTreeDocumentUri("test.folder", "root");
        /**
         * Name of the last created document; set again by every createDocument call, so after an
         * export it holds that export's file name.
         */
        static String created;
        /**
         * Replaced with a fresh buffer on each createDocument, so it only ever holds one export's
         * bytes.
         */
        static ByteArrayOutputStream written;
        /**
         * When true, the stream registered for the next document throws on every write, which
         * turns the next export into a failed one.
         */
        static boolean full;

        /**
         * Only createDocument does any work; the query and open methods return null because the
         * export path checked here never needs them.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor queryRoots(String[] projection) { return null; }
        @Override public Cursor queryDocument(String id, String[] projection) { return null; }
        @Override public Cursor queryChildDocuments(String id, String[] projection, String sort) { return null; }
        @Override public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) { return null; }
        /**
         * Answers yes for every pair, because the framework checks tree URIs through this method
         * and a no would refuse the document.
         */
        @Override public boolean isChildDocument(String parent, String id) { return true; }
        @Override public String createDocument(String parent, String mimeType, String name) {
            created = name;
            written = new ByteArrayOutputStream();
            // The shadow resolver hands this stream to whoever opens the document URI, so what the
            // export writes ends up in written, or hits the throwing stream when full is set.
            shadowOf(getContext().getContentResolver()).registerOutputStream(
                    DocumentsContract.buildDocumentUriUsingTree(TREE, name), full ? new OutputStream() {
                        @Override public void write(int b) throws IOException { throw new IOException("full"); }
                    } : written);
            return name;
        }
    }

    /**
     * Selects section 5 on every call, so the spinner returned always belongs to a freshly shown
     * settings fragment that read its state again.
     */
    private static Spinner weekSpinner(MainActivity activity) {
        SettingsFragment settings = TestApp.show(activity, 5);
        return settings.getView().findViewById(R.id.week_start_day_spinner);
    }

    /**
     * Switches to the week section and reads the first cell of row day1, the label of the week's
     * first day.
     */
    private static String firstWeekRow(MainActivity activity) {
        TestApp.show(activity, 0);
        return ((TextView) ((TableRow) activity.findViewById(R.id.day1)).getChildAt(0)).getText().toString();
    }

    /**
     * Names in the order Course.loadAll returns them, which the import test compares against
     * directly.
     */
    private static List<String> courseNames() {
        List<String> names = new ArrayList<>();
        for (Course course : Course.loadAll()) {
            names.add(course.name);
        }
        return names;
    }

    @Test
    public void chosenWeekStartDayStartsTheWeekAndSurvivesARestart() {
        MainActivity activity = TestApp.start();
        Spinner spinner = weekSpinner(activity);
        // With the default locale the list starts on Sunday, so position 3 is Wednesday, and
        // Calendar.WEDNESDAY is 4.
        assertEquals("Sunday", spinner.getItemAtPosition(0));
        spinner.setSelection(3);
        TestApp.idle();
        assertEquals(Calendar.WEDNESDAY, EMPApplication.weekStartDay);
        assertTrue(firstWeekRow(activity).startsWith("Wed"));

        // Running the application's onCreate again resets what it loads at start, so the week
        // start has to come back from what was stored and not from the field the selection set.
        RuntimeEnvironment.getApplication().onCreate();
        activity = TestApp.start();
        assertTrue(firstWeekRow(activity).startsWith("Wed"));
        assertEquals(3, weekSpinner(activity).getSelectedItemPosition());
    }

    @Test
    public void mondayFirstLocaleStoresEveryDayAsItsOwnAndSelectsItAgain() {
        // The default locale is saved and restored in the finally block, so a failure here cannot
        // leave French for the tests that follow.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            MainActivity activity = TestApp.start();
            for (int position = 0; position < 7; position++) {
                Spinner spinner = weekSpinner(activity);
                // A Monday-first locale lists lundi first, so spinner positions no longer match
                // Calendar numbers.
                assertEquals("lundi", spinner.getItemAtPosition(0));
                spinner.setSelection(position);
                TestApp.idle();
                // Position p maps to Calendar day p + 2 (position 0 gives MONDAY, 2; position 5
                // gives SATURDAY, 7), and position 6 wraps to SUNDAY, 1.
                assertEquals(position == 6 ? Calendar.SUNDAY : position + 2, EMPApplication.weekStartDay);
                // Reopening settings must select the same position again, which fails if the
                // stored day is turned back into a position using the Sunday-first order.
                assertEquals(position, weekSpinner(activity).getSelectedItemPosition());
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void exportWritesTheBackupIntoThePickedFolder() throws Exception {
        MainActivity activity = TestApp.start();
        TestApp.course("Soup");
        // The authority matches TREE, and DocumentsProvider refuses to attach unless the provider
        // is exported, grants URI permissions and requires MANAGE_DOCUMENTS for both reading and
        // writing.
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.folder";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Folder.class).create(info);

        TestApp.show(activity, 5);
        // The same export runs twice, first into working storage and then into storage that fails
        // every write.
        for (boolean full : new boolean[]{false, true}) {
            Folder.full = full;
            activity.findViewById(R.id.export_to_file_button).performClick();
            // The click is expected to open the system folder picker for a result, not to write
            // straight away.
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                    new Intent().setData(Folder.TREE));
            TestApp.idle();
            if (!full) {
                assertEquals(activity.getString(R.string.file_successfully_written), ShadowToast.getTextOfLatestToast());
                // The file name has to start with easymenuplanner., end with .json and have
                // something in between.
                assertTrue(Folder.created.matches("easymenuplanner\\..+\\.json"));
                // The written bytes must parse back with the app's own reader and carry the course
                // saved before the export.
                ExportPOJO backup = DataExporter.parseExportJson(Folder.written.toString());
                assertTrue(backup.coursesJSON.contains("Soup"));
            }
        }
        // Storage full: said so
        assertEquals(activity.getString(R.string.backup_not_written), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importRestoresABackupFileAndRejectsOthers() throws Exception {
        MainActivity activity = TestApp.start();
        TestApp.course("Soup");
        // The backup comes from the data at this point, when only Soup exists; its settings are
        // then changed to values that differ from the app's, so a restore can be seen to apply
        // them.
        ExportPOJO backup = DataExporter.parseExportJson(DataExporter.exportData(activity));
        backup.userWeekStartDay = Calendar.TUESDAY;
        backup.lunchSide1Visible = true;
        backup.dinnerVisible = false;
        String json = new Gson().toJson(backup);
        // Salad is added after the backup, so a successful restore has to remove it.
        TestApp.course("Salad");
        TestApp.show(activity, 5);
        // The first entry has good content but a foreign name, so it shows the name alone is
        // enough to reject a file; the next two have the right name but broken or wrongly shaped
        // JSON; only the fourth should restore.
        String[][] files = {{"notes.json", json}, {"easymenuplanner.1.json", "{broken"},
                {"easymenuplanner.2.json", "{\"coursesJSON\": \"none\"}"}, {"easymenuplanner.3.json", json}};
        for (String[] file : files) {
            activity.findViewById(R.id.import_from_file_button).performClick();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            // The picker must offer JSON files.
            assertTrue(List.of(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("application/json"));
            // Each file's name sits at the end of the document id, after an encoded Download/
            // path.
            Uri uri = Uri.parse("content://test.files/document/Download%2F" + file[0]);
            shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(file[1].getBytes()));
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
            TestApp.idle();
            // Compared by identity: files[3] is the only entry expected to succeed.
            if (file != files[3]) {
                assertEquals(activity.getString(R.string.backup_not_valid_file), ShadowToast.getTextOfLatestToast());
                // After each rejection the data are left as they were, with both courses still
                // present.
                assertEquals(List.of("Soup", "Salad"), courseNames());
            }
        }
        // After the loop, the last toast and the data come from the fourth file.
        assertEquals(activity.getString(R.string.backup_successfully_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Soup"), courseNames());
        assertEquals(Calendar.TUESDAY, EMPApplication.weekStartDay);
        assertTrue(activity.isLunchSide1Shown());
        assertFalse(activity.isDinnerShown());
    }

    @Test
    public void feedbackOpensAnEmailToNoOneAndLeavesTheWeekShown() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Selecting section 6 starts an e-mail at once instead of showing a fragment.
        TestApp.show(activity, 6);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.parse("mailto:"), email.getData());
        assertEquals(activity.getString(R.string.app_name), email.getStringExtra(Intent.EXTRA_SUBJECT));
        // No recipient is filled in, so the user chooses whom to write to.
        assertNull(email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The drawer keeps the week checked, because feedback never replaces the shown section.
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_view_1)).getCheckedItemPosition());

        // Turned, the week is restored as the section shown, and no second e-mail is sent
        activity = controller.recreate().get();
        TestApp.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.getCurrentFragment() instanceof WeekFragment);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_view_1)).getCheckedItemPosition());
        // so "New course…" from a week cell plans the course there
        WeekScreenTest.tap(activity, 1);
        WeekScreenTest.pick(0);
        AlertDialog dialog = WeekScreenTest.latest();
        ((EditText) dialog.findViewById(R.id.name_edit_text)).setText("Pancakes");
        ((CheckBox) dialog.findViewById(R.id.course_option_breakfast)).setChecked(true);
        WeekScreenTest.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // assertSame checks identity: the course just created must be the very object planned as
        // the first day's breakfast.
        assertSame(Course.loadAll().get(0), Day.loadAll().get(0).breakfast);
    }

    /**
     * A backup with the given days and empty arrays for courses, ingredients and course
     * ingredients.
     */
    private static ExportPOJO backup(String daysJSON) {
        ExportPOJO backup = new ExportPOJO();
        backup.daysJSON = daysJSON;
        backup.coursesJSON = backup.ingredientJSONs = backup.courseIngredientJSONs = "[]";
        return backup;
    }

    @Test
    public void roundTripKeepsRelations() {
        MainActivity activity = TestApp.start();
        Ingredient salt = new Ingredient();
        salt.name = "Salt";
        salt.saveAndMarkChanged();
        Course soup = TestApp.course("Soup");
        Course toast = TestApp.course("Toast");
        new CourseIngredient(soup, salt).saveAndMarkChanged();
        Day day = new Day();
        // GregorianCalendar months start at 0, so this is 5 January 2020.
        day.date = new GregorianCalendar(2020, 0, 5).getTime();
        day.breakfast = toast;
        day.dinnerThirdCourse = soup;
        day.saveAndMarkChanged();
        SavedTemplate template = new SavedTemplate();
        template.name = "Usual";
        template.day = new Day();
        template.day.firstCourse = soup;
        template.day.saveAndMarkChanged();
        template.saveAndMarkChanged();

        // Exports everything, parses it back and imports it, all in one step.
        DataExporter.importData(DataExporter.parseExportJson(DataExporter.exportData(activity)));

        Course newSoup = new Select().from(Course.class).where("name = ?", "Soup").<Course>execute().get(0);
        // The import creates new rows, so Soup's id changes and every reference has to be remapped
        // to the new row.
        assertFalse(newSoup.getId().equals(soup.getId()));
        assertEquals("Salt", newSoup.getCourseIngredients().get(0).ingredient.name);
        Day newDay = new Select().from(Day.class).where("date = ?", day.date).<Day>execute().get(0);
        assertEquals("Toast", newDay.breakfast.name);
        assertEquals(newSoup.getId(), newDay.dinnerThirdCourse.getId());
        // A course slot that was empty before the export stays empty after import.
        assertNull(newDay.firstCourse);
        // The template's day is remapped too, pointing to the new Soup.
        assertEquals(newSoup.getId(), SavedTemplate.findByName("Usual").get(0).day.firstCourse.getId());
    }

    @Test
    public void daysWithShortAndAmPmDatesImport() {
        TestApp.start();
        // Two older date forms: without AM or PM, 12:00:00 is read as midnight, while 1:00:00 PM
        // is 13:00, as the expected hour below shows.
        for (String date : new String[] {"Jan 05, 2020 12:00:00", "Jan 05, 2020 12:00:00 AM", "Jan 05, 2020 1:00:00 PM"}) {
            DataExporter.importData(backup("[{\"date\": \"" + date + "\"}]"));
            // Each pass reads the first day loaded, so every check counts on the newly imported
            // day being the one that comes first.
            assertEquals(new GregorianCalendar(2020, 0, 5, date.endsWith("PM") ? 13 : 0, 0).getTime(), Day.loadAll().get(0).date);
        }
    }

    @Test
    public void zeroIdsResolveByName() {
        TestApp.start();
        ExportPOJO backup = backup("[{\"date\": \"2020-01-05T00:00:00\", \"dinner\": {\"name\": \"Soup\"}}]");
        backup.coursesJSON = "[{\"name\": \"Soup\"}]";
        backup.ingredientJSONs = "[{\"name\": \"Salt\"}]";
        backup.courseIngredientJSONs = "[{\"course\": {\"name\": \"Soup\"}, \"ingredient\": {\"name\": \"Salt\"}}]";
        DataExporter.importData(backup);
        Course soup = Course.loadAll().get(0);
        assertEquals("Salt", soup.getCourseIngredients().get(0).ingredient.name);
        assertEquals(soup.getId(), Day.loadAll().get(0).dinner.getId());
    }
}
