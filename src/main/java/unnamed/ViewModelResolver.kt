package unnamed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/** Resolves a view model from a store under an explicit key. */
class ViewModelResolver(
    private val store: ViewModelStore,
    private val factory: ViewModelProvider.Factory,
    private val extras: CreationExtras,
) {
    fun get(key: String, modelClass: KClass<out ViewModel>): ViewModel =
        ViewModelProvider(store, factory, extras)[key, modelClass.java]
}
