package app.factory

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Builds a manager's lazily made parts; kind 9 is UpdateManager's HTTP client. */
class ManagerFactory(private val kind: Int, private val owner: Any) : () -> OkHttpClient {
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}
