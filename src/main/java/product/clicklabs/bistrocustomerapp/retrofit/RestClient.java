/*
 * Lazily builds one ApiService from a Retrofit RestAdapter aimed at ConfigNew's base URL, with
 * StringConverter handling bodies, then hands that instance to every later caller.
 */
package product.clicklabs.bistrocustomerapp.retrofit;

import android.app.Activity;

import product.clicklabs.bistrocustomerapp.config.ConfigNew;

import retrofit.RestAdapter;

public class RestClient {

    private static ApiService apiService = null;

    public static ApiService getApiService(Activity activity) {

        // The endpoint is read only here, so a later base URL change won't reach the cached
        // service.
        if (apiService == null) {
            // Request bodies carry passwords and access tokens, so they are not logged
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(ConfigNew.getBaseURL())
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setConverter(new StringConverter())
                    .build();

            apiService = restAdapter.create(ApiService.class);
        }
        return apiService;
    }


}
