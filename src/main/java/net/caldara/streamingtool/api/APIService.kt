/*
 * Retrofit interface with one GET call that fetches stream modules, sending id, hmac and capacity
 * as query parameters.
 */
package net.caldara.streamingtool.api

import net.caldara.streamingtool.model.Module
import retrofit2.http.GET
import retrofit2.http.Query

// API service
interface APIService {
    @GET("/mapi_wecourse/pubGetCourse")
    suspend fun getStreamingUrl(
        @Query("id") id: String,
        @Query("hmac") hmac: String,
        @Query("capacity") capacity: String
    ): APIResponse<List<Module>>
}
