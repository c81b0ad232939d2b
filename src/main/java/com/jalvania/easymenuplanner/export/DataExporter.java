/*
 * Moves the whole menu database to and from one JSON string through Gson. exportData loads every
 * ingredient, course, course-ingredient link, day and saved template, and copies each database id
 * into rowId. It serializes each list into an ExportPOJO field, adds the week start day and the
 * meal visibility preferences, and serializes the POJO. parseExportJson turns that string back
 * into an ExportPOJO. importData then replaces all stored rows inside one transaction, and
 * applyImportedSettings applies the settings to a MainActivity. Records are linked across the
 * round trip by rowId.
 */
package com.jalvania.easymenuplanner.export;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jalvania.easymenuplanner.EMPApplication;
import com.jalvania.easymenuplanner.model.Course;
import com.jalvania.easymenuplanner.model.CourseIngredient;
import com.jalvania.easymenuplanner.model.Day;
import com.jalvania.easymenuplanner.model.Ingredient;
import com.jalvania.easymenuplanner.model.SavedTemplate;
import com.jalvania.easymenuplanner.pojos.ExportPOJO;
import com.jalvania.easymenuplanner.ui.MainActivity;
import com.jalvania.easymenuplanner.util.Flags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataExporter {
	// Date format used for export and import
	private static String DATE_FORMAT_ISO = "yyyy-MM-dd'T'HH:mm:ss";
	// Fallback date formats tried when days cannot be parsed with the ISO format
	private static String DATE_FORMAT_SHORT = "MMM dd, yyyy h:mm:ss";
	private static String DATE_FORMAT_SHORT_AM_PM = "MMM dd, yyyy h:mm:ss a";

	/**
	 * Shared by export, parseExportJson and the first import attempt, so exported dates are
	 * written in the ISO format that importData tries first.
	 */
	private static Gson gson;

	static {
		// HTML escaping is turned off so characters such as < or & in names are written as they
		// are, not as unicode escapes.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.setDateFormat(DATE_FORMAT_ISO);
		gsonBuilder.disableHtmlEscaping();
		gson = gsonBuilder.create();
	}
	
	public static void importData(ExportPOJO exportPOJO) {
		
		try {
			// Any transaction still open on this thread is ended first, so the import's deletes
			// and saves run in a transaction of their own.
			if (ActiveAndroid.inTransaction()) {
				ActiveAndroid.endTransaction();
			}
			ActiveAndroid.beginTransaction();

			// Remove all ingredients, recipes and menus
			new Delete().from(Ingredient.class).execute();
			new Delete().from(Course.class).execute();
			new Delete().from(CourseIngredient.class).execute();
			new Delete().from(Day.class).execute();
			new Delete().from(SavedTemplate.class).execute();
			
			// Convert JSONs into objects
			List<Course> courses = gson.fromJson(exportPOJO.coursesJSON, new TypeToken<ArrayList<Course>>() {}.getType());

			List<Ingredient> ingredients = gson.fromJson(exportPOJO.ingredientJSONs, new TypeToken<ArrayList<Ingredient>>() {}.getType());
			
			List<CourseIngredient> courseIngredients = gson.fromJson(exportPOJO.courseIngredientJSONs, new TypeToken<ArrayList<CourseIngredient>>() {}.getType());
			
			// Holds whichever of the three date-format parses succeeds first.
			List<Day> days;
			try {
				days = gson.fromJson(exportPOJO.daysJSON, new TypeToken<ArrayList<Day>>() { }.getType());
			} catch (JsonSyntaxException je) {
				
				// Day dates are tried in order: ISO, then short with AM/PM, then short, which would
				// read past a marker. A third failure propagates out of importData.
				GsonBuilder gsonBuilder = new GsonBuilder();
				gsonBuilder.setDateFormat(DATE_FORMAT_SHORT_AM_PM);
				gsonBuilder.disableHtmlEscaping();
				Gson shortAmPmGson = gsonBuilder.create();
				try {

					days = shortAmPmGson.fromJson(exportPOJO.daysJSON, new TypeToken<ArrayList<Day>>() {}.getType());
					Flags.debug.booleanValue();
				} catch (JsonSyntaxException je2) {
					gsonBuilder = new GsonBuilder();
					gsonBuilder.setDateFormat(DATE_FORMAT_SHORT);
					gsonBuilder.disableHtmlEscaping();
					Gson shortGson = gsonBuilder.create();

					days = shortGson.fromJson(exportPOJO.daysJSON, new TypeToken<ArrayList<Day>>() {}.getType());
					Flags.debug.booleanValue();
				}
			}
			
			List<SavedTemplate> savedTemplates = gson.fromJson(exportPOJO.savedTemplatesJSONs, new TypeToken<ArrayList<SavedTemplate>>() {}.getType());
			
			// Keyed by rowId, these maps let links, days and templates point at the very instances
			// saved below rather than at the separate copies Gson built for their references.
			Map<Long, Ingredient> remappedIngredients = new LinkedHashMap<>();
			Map<Long, Course> remappedCourses = new LinkedHashMap<>();
			// Creamos primero los ingredientes
			for (Ingredient ingredient : ingredients) {
				// A row exported without an id gets a key from its name: a name whose hashCode is
				// -42 gets rowId 42. Lookups below rebuild the same key from the referenced
				// object's name, so two names with the same absolute hash share one map entry, and
				// the later one wins.
				if (ingredient.rowId == 0) {
					ingredient.rowId = Math.abs(ingredient.name.hashCode());
				}
				remappedIngredients.put(ingredient.rowId, ingredient);

				// Ingredients and courses are saved before the links and days that refer to them.
				ingredient.saveAndMarkChanged();
			}
				
			// Y ahora las recetas
			for (Course course : courses) {
				if (course.rowId == 0) {
					course.rowId = Math.abs(course.name.hashCode());
				}
				remappedCourses.put(course.rowId, course);
				course.saveAndMarkChanged();
			}
			
			// Y ahora las relaciones
			for (CourseIngredient courseIngredient : courseIngredients) {
				// A link with no ingredient keeps its null reference, and a key missing from the
				// map also yields null from get.
				if (courseIngredient.ingredient == null) {
					String message = "CI with null I: " + courseIngredient;
				} else if (courseIngredient.ingredient.rowId == 0) {
					courseIngredient.ingredient = remappedIngredients.get((long) Math.abs(courseIngredient.ingredient.name.hashCode()));
				} else {
					courseIngredient.ingredient = remappedIngredients.get(courseIngredient.ingredient.rowId);
				}
				
				// The course side follows the same rules, but a null course is left alone.
				if (courseIngredient.course != null) {
					if (courseIngredient.course.rowId == 0) {
						courseIngredient.course = remappedCourses.get((long) Math.abs(courseIngredient.course.name.hashCode()));
					} else {
						courseIngredient.course = remappedCourses.get(courseIngredient.course.rowId);
					}
				}
				
				courseIngredient.saveAndMarkChanged();
			}
				
			// Y ahora los días con los ids proporcionados hasta ahora
			
			if (days == null) {
				// A daysJSON that decodes to null imports no days.
				days = Collections.emptyList();
			}
			for (Day day : days) {
				// Each of the seven meal slots is replaced by the saved course with the same key.
				day.breakfast = resolveCourse(remappedCourses, day.breakfast);
				day.firstCourse = resolveCourse(remappedCourses, day.firstCourse);
				day.secondCourse = resolveCourse(remappedCourses, day.secondCourse);
				day.thirdCourse = resolveCourse(remappedCourses, day.thirdCourse);
				day.dinner = resolveCourse(remappedCourses, day.dinner);
				day.dinnerSecondCourse = resolveCourse(remappedCourses, day.dinnerSecondCourse);
				day.dinnerThirdCourse = resolveCourse(remappedCourses, day.dinnerThirdCourse);
				
				day.saveAndMarkChanged();
			}
			
			if (savedTemplates == null) {
				savedTemplates = Collections.emptyList();
			}
			for (SavedTemplate savedTemplate : savedTemplates) {
				savedTemplate.day.breakfast = resolveCourse(remappedCourses, savedTemplate.day.breakfast);
				savedTemplate.day.firstCourse = resolveCourse(remappedCourses, savedTemplate.day.firstCourse);
				savedTemplate.day.secondCourse = resolveCourse(remappedCourses, savedTemplate.day.secondCourse);
				savedTemplate.day.thirdCourse = resolveCourse(remappedCourses, savedTemplate.day.thirdCourse);
				savedTemplate.day.dinner = resolveCourse(remappedCourses, savedTemplate.day.dinner);
				savedTemplate.day.dinnerSecondCourse = resolveCourse(remappedCourses, savedTemplate.day.dinnerSecondCourse);
				savedTemplate.day.dinnerThirdCourse = resolveCourse(remappedCourses, savedTemplate.day.dinnerThirdCourse);

				// The template's embedded day is saved before the template itself.
				savedTemplate.day.saveAndMarkChanged();
				savedTemplate.saveAndMarkChanged();
			}
			
			// Reached only when every parse and save succeeded. On any exception, finally ends the
			// transaction without this mark, so the deletes above are rolled back as well.
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
		
		// Set only when no exception escaped the transaction.
		EMPApplication.lastImportDate = new Date();
	}
	
	/**
	 * Returns null for a null course, and also when no imported course matches its key; otherwise
	 * returns the instance saved in importData.
	 */
	private static Course resolveCourse(Map<Long, Course> remappedCourses, Course course) {
		if (course != null) {
			if (course.rowId == 0) {
				course = remappedCourses.get((long) Math.abs(course.name.hashCode()));
			} else {
				course = remappedCourses.get(course.rowId);
			}
		}
		return course;
	}
	
	/**
	 * The week start day is stored and the week reloaded on the calling thread. Meal visibility is
	 * posted to the UI thread and applied only when at least one of the seven flags is true, so an
	 * all-false export leaves the current visibility unchanged.
	 */
	public static void applyImportedSettings(final MainActivity activity, final ExportPOJO exportPOJO) {
		((EMPApplication) activity.getApplication()).setWeekStartDay(exportPOJO.userWeekStartDay);
		activity.loadWeekDays();
		if (exportPOJO.breakfastVisible || exportPOJO.lunchVisible || exportPOJO.lunchSide1Visible 
				|| exportPOJO.lunchSide2Visible || exportPOJO.dinnerVisible || exportPOJO.dinnerSide1Visible
				|| exportPOJO.dinnerSide2Visible) {
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
											
						activity.setBreakfast(exportPOJO.breakfastVisible, false);
						activity.setLunch(exportPOJO.lunchVisible, false);
						activity.setLunchSide1(exportPOJO.lunchSide1Visible, false);
						activity.setLunchSide2(exportPOJO.lunchSide2Visible, false);
						activity.setDinner(exportPOJO.dinnerVisible, false);
						activity.setDinnerSide1(exportPOJO.dinnerSide1Visible, false);
						// Only this final setter receives true.
						activity.setDinnerSide2(exportPOJO.dinnerSide2Visible, true);
					}
				});
			}
		}
	}
	
	public static String exportData(MainActivity activity) {
		
		List<Day> days = Day.loadAll();
		List<Course> courses = Course.loadAll();
		List<CourseIngredient> courseIngredients = CourseIngredient.loadAll();
		List<Ingredient> ingredients = Ingredient.loadAll();
		List<SavedTemplate> savedTemplates = SavedTemplate.loadAll();
		
		for (Ingredient ingredient : ingredients) {
			// rowId carries each database id into the JSON, where importData uses it as the map
			// key that reconnects links, days and templates.
			ingredient.rowId = ingredient.getId();
		}
		for (Course course : courses) {
			course.rowId = course.getId();
		}
		for (CourseIngredient courseIngredient : courseIngredients) {
			courseIngredient.rowId = courseIngredient.getId();
		}
		for (Day day : days) {
			day.rowId = day.getId();
		}
		for (SavedTemplate savedTemplate : savedTemplates) {
			savedTemplate.rowId = savedTemplate.getId();
		}
		
		// First convert everything to JSON
		ExportPOJO exportPOJO = new ExportPOJO();
		exportPOJO.daysJSON = gson.toJson(days);
		exportPOJO.coursesJSON = gson.toJson(courses);
		exportPOJO.courseIngredientJSONs = gson.toJson(courseIngredients);
		exportPOJO.ingredientJSONs = gson.toJson(ingredients);
		exportPOJO.savedTemplatesJSONs = gson.toJson(savedTemplates);
		
		// userWeekStartDay setting
		exportPOJO.userWeekStartDay = EMPApplication.weekStartDay;
		// Export settings about meal visibility (breakfast, lunch, dinner)
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Each flag defaults to false when the preference was never stored.
		exportPOJO.breakfastVisible = sharedPreferences.getBoolean("includeBreakfast", false);
		exportPOJO.lunchVisible = sharedPreferences.getBoolean("includeLunch", false);
		exportPOJO.lunchSide1Visible = sharedPreferences.getBoolean("includeLunchSide1", false);
		exportPOJO.lunchSide2Visible = sharedPreferences.getBoolean("includeLunchSide2", false);
		exportPOJO.dinnerVisible = sharedPreferences.getBoolean("includeDinner", false);
		exportPOJO.dinnerSide1Visible = sharedPreferences.getBoolean("includeDinnerSide1", false);
		exportPOJO.dinnerSide2Visible = sharedPreferences.getBoolean("includeDinnerSide2", false);
		
		// The five inner JSON strings are embedded as string values, so the result holds JSON
		// nested inside JSON.
		return gson.toJson(exportPOJO);
	}

	public static ExportPOJO parseExportJson(String json) {
		
		// Uses the ISO-date Gson; the date fallbacks apply only to daysJSON inside importData.
		return gson.fromJson(json, ExportPOJO.class);
	}
}
