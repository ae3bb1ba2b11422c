/*
 * Provides one observable string for a screen, starting from a fixed message; text and mutableText
 * refer to the same holder.
 */
package studio.telvotor.qrdanbarcodescanner.ui.share;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class ShareViewModel extends ViewModel {

    public final MutableLiveData<String> mutableText;
    public final LiveData<String> text;

    public ShareViewModel() {
        mutableText = new MutableLiveData<>();
        // Because setValue requires the main thread, this constructor must run there; the stored
        // value is delivered to each observer once it becomes active.
        mutableText.setValue("This is share Fragment");
        // Exposes the same object as mutableText, typed as read-only LiveData.
        text = mutableText;
    }
}
