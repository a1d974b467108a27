/*
 * Retrofit endpoint: GET status yields one Admob value as an Rx Single.
 */
package unnamed

import com.selritec.kherod.uygdl.model.Admob
import io.reactivex.Single
import retrofit2.http.GET

interface DownloadApi {
    @GET("status")
    fun fetchStatus(): Single<Admob>
}
