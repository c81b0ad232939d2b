package com.jalvania.easymenuplanner.cloud;

import com.jalvania.easymenuplanner.pojos.ExportPOJO;
import com.jalvania.easymenuplanner.pojos.TimestampPOJO;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Interface with the cloud REST application.
 * Gets the timestamp of the last cloud update.
 * Sends and receives the whole database of days.
 */
public interface CloudApi {

    /**
     * Both reads identify the caller only through the acc and dev query values. Retrofit leaves
     * out a query value that is null, so dev may be absent.
     */
    @Headers("Accept: application/json")
    @GET("last-update-timestamp")
    Call<TimestampPOJO> getLastUpdateTimestamp(@Query("acc") String accountName, @Query("dev") String deviceId);

    @Headers("Accept: application/json")
    @GET("days")
    Call<ExportPOJO> getDays(@Query("acc") String accountName, @Query("dev") String deviceId);

    /**
     * The account and device travel inside the body here, not as query values.
     */
    @Headers("Accept: application/json")
    @POST("days")
    Call<Void> uploadDays(@Body ExportPOJO exportDays);

}
