/*
 * Adapts the fetch library's Func callback so that an enqueue Error goes to the manager's static
 * reportStartError together with the manager instance.
 */
package unnamed

import com.liteplaydev.myfetch.Error
import com.liteplaydev.myfetch.Func
import com.selritec.kherod.uygdl.Downloader.NewDownloaderManager

/** Enqueue failure: reported through the manager's callback. */
class EnqueueErrorListener(private val manager: NewDownloaderManager) : Func<Error> {
    override fun call(result: Error) = NewDownloaderManager.reportStartError(manager, result)
}
