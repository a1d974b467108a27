/*
 * Exposes the repository's download lists as LiveData, one per sort order: date, name and size,
 * each ascending and descending. The Repo is built once per ViewModel, and each property is read
 * from it once, at construction.
 */
package unnamed

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.selritec.kherod.uygdl.Database.Repo
import com.selritec.kherod.uygdl.model.ActiveDownload

class DownloadViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = Repo(application)
    val downloadsByDateDesc: LiveData<List<ActiveDownload>> = repo.downloadsByDateDesc
    val downloadsByDateAsc: LiveData<List<ActiveDownload>> = repo.downloadsByDateAsc
    val downloadsByNameAsc: LiveData<List<ActiveDownload>> = repo.downloadsByNameAsc
    val downloadsByNameDesc: LiveData<List<ActiveDownload>> = repo.downloadsByNameDesc
    val downloadsBySizeAsc: LiveData<List<ActiveDownload>> = repo.downloadsBySizeAsc
    val downloadsBySizeDesc: LiveData<List<ActiveDownload>> = repo.downloadsBySizeDesc
}
