/*
 * Retrofit declaration of the step report: a GET to v2/reward/callback carrying the event id,
 * token, user id, service type and step count as query parameters.
 */
package com.jalroLia.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ApiService {
    @GET("v2/reward/callback")
    Call<Void> updateStepCount(
            @Query("eventId") String eventId,
            @Query("eventToken") String eventToken,
            @Query("uid") String uid,
            @Query("serviceType") String serviceType,
            @Query("stepCount") int stepCount
    );
}
