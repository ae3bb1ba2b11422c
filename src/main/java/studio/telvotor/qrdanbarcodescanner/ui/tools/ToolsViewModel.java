/*
 * Exposes one observable string for a screen, initialised to a fixed message and writable through
 * mutableText while text gives read access.
 */
package studio.telvotor.qrdanbarcodescanner.ui.tools;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class ToolsViewModel extends ViewModel {

    public final MutableLiveData<String> mutableText;
    public final LiveData<String> text;

    public ToolsViewModel() {
        mutableText = new MutableLiveData<>();
        // setValue requires the main thread, so this constructor must run there; the value stays
        // stored and reaches every observer that becomes active later.
        mutableText.setValue("This is tools Fragment");
        // Exposes the same object as mutableText, typed as read-only LiveData.
        text = mutableText;
    }
}
