/*
 * Keeps a single shared base URL string for the API.
 */
package com.Renromex.Config;

public class TvApi {
    /**
     * Public, static and not final, so any code can reassign it at runtime.
     */
    public static String mApiUrl="https://tv-api.example/api/";
}
