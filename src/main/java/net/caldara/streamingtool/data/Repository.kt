/*
 * Resolves the push address for a stream: a non-empty rtmp argument is returned unchanged, and
 * otherwise the service is queried by id and hmac.
 */
package net.caldara.streamingtool.data

import net.caldara.streamingtool.api.APIService
import net.caldara.streamingtool.api.NETWORK_OK

class Repository(private val service: APIService) {
    companion object {
        const val CAPACITY = "rtmp"
        const val PUSH_TYPE = 0x1000
    }

    suspend fun getStreamingUrl(rtmp: String = "", id: String, hmac: String) =
        if (rtmp.isNotEmpty()) rtmp
        else {
            val result = service.getStreamingUrl(id, hmac, CAPACITY)
            if (result.errno != NETWORK_OK) throw Exception(result.error)
            // Returns an empty string, not an error, when no module has type PUSH_TYPE or its
            // pushUri is null.
            result.modules?.firstOrNull { it.type == PUSH_TYPE }?.pushUri ?: ""
        }
}
