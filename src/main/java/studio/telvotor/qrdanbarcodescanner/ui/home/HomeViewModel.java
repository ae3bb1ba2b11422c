/*
 * Keeps a single observable string for a screen, seeded with a fixed message, readable through
 * text and writable through mutableText.
 */
package studio.telvotor.qrdanbarcodescanner.ui.home;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class HomeViewModel extends ViewModel {

    public final MutableLiveData<String> mutableText;
    public final LiveData<String> text;

    public HomeViewModel() {
        mutableText = new MutableLiveData<>();
        // setValue only works on the main thread, so construction must happen there; any observer
        // that becomes active afterwards is given this stored value.
        mutableText.setValue("This is home Fragment");
        // Exposes the same object as mutableText, typed as read-only LiveData.
        text = mutableText;
    }
}
