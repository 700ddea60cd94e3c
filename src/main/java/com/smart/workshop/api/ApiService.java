package com.smart.workshop.api;

import com.smart.workshop.api.model.requests.Login;
import com.smart.workshop.api.model.requests.Signup;
import com.smart.workshop.api.model.requests.UpdateToken;
import com.smart.workshop.api.model.responses.Singup;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit endpoints; paths are relative to a base URL ending in /api/ and bodies are sent as JSON.
 */
public interface ApiService {

    /**
     * Relative path without a leading slash, so it resolves under the base URL's /api/.
     */
    @POST("Signup")
    Call<Singup> singup(@Body Signup foRequest);

    /**
     * Fully qualified response type because the request class named Login is imported.
     */
    @POST("Login")
    Call<com.smart.workshop.api.model.responses.Login> login(@Body Login foRequest);

    @POST("UpdateDeviceToken")
    Call<com.smart.workshop.api.model.responses.UpdateToken> updateDeviceToken(@Body UpdateToken foRequest);
}
