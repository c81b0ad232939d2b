package com.jalvania.easymenuplanner.pojos;

/**
 * The whole database and settings in one envelope, for backup files and for the cloud server.
 * Each table travels as a JSON string.
 */
public class ExportPOJO {
    public String deviceId;
    public String accountName;
    public String updateTimestamp;

    public String daysJSON;
    public String coursesJSON;
    public String courseIngredientJSONs;
    public String ingredientJSONs;
    public String savedTemplatesJSONs;

    public String androidVersion;
    public String androidPhoneModel;
    public int appVersion;
    public int dbVersion;
    public String country;
    public String language;
    public int userWeekStartDay;
    public boolean fromError;

    public boolean breakfastVisible;
    public boolean lunchVisible;
    public boolean lunchSide1Visible;
    public boolean lunchSide2Visible;
    public boolean dinnerVisible;
    public boolean dinnerSide1Visible;
    public boolean dinnerSide2Visible;
}
