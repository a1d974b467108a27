package unnamed

import com.liteplaydev.myfetch.Fetch
import com.liteplaydev.myfetch.Func
import com.liteplaydev.myfetch.Request
import com.selritec.kherod.uygdl.Downloader.NewDownloaderManager

/** Enqueue success: hands the started request back to the manager that made it. */
class RequestEnqueueListener(private val manager: NewDownloaderManager, private val fetch: Fetch) : Func<Request> {
    override fun call(result: Request) = NewDownloaderManager.attachStartedRequest(manager, fetch, result)
}
