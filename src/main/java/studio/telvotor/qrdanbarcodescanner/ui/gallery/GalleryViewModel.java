/*
 * Holds one observable string for a screen, seeded with a fixed message, which callers can read
 * through text or change through mutableText.
 */
package studio.telvotor.qrdanbarcodescanner.ui.gallery;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class GalleryViewModel extends ViewModel {

    public final MutableLiveData<String> mutableText;
    public final LiveData<String> text;

    public GalleryViewModel() {
        mutableText = new MutableLiveData<>();
        // setValue must run on the main thread, so the view model has to be created there;
        // observers added later still receive this latest value.
        mutableText.setValue("This is gallery Fragment");
        // Exposes the same object as mutableText, typed as read-only LiveData.
        text = mutableText;
    }
}
