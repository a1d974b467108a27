/*
 * Provides one shared Retrofit client with Gson conversion and RxJava 2 call adapters. The client
 * stays cached until the status_base_url resource gives a different base URL.
 */
package unnamed

import android.content.Context
import com.selritec.kherod.uygdl.R
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitProvider {
    private var retrofit: Retrofit? = null

    /** Base URL: the string resource status_base_url. */
    @JvmStatic
    fun getInstance(): Retrofit {
        val url = application().getString(R.string.status_base_url)
        val current = retrofit
        // The cached client is reused only while its base URL text equals the current resource
        // value. Otherwise a new client is built and replaces it.
        if (current != null && current.baseUrl().toString() == url) return current
        val built = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        retrofit = built
        return built
    }

    // getInstance() takes no context, so the resource is read through the running application.
    private fun application(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
}
