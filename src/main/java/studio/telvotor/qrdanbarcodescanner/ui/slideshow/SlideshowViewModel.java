/*
 * Holds a single observable string for a screen, seeded with a fixed message; reads go through
 * text, while writes go through mutableText.
 */
package studio.telvotor.qrdanbarcodescanner.ui.slideshow;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class SlideshowViewModel extends ViewModel {

    public final MutableLiveData<String> mutableText;
    public final LiveData<String> text;

    public SlideshowViewModel() {
        mutableText = new MutableLiveData<>();
        // setValue is synchronous and must run on the main thread, so the view model must be
        // constructed there; observers attaching later still get this value.
        mutableText.setValue("This is slideshow Fragment");
        // Exposes the same object as mutableText, typed as read-only LiveData.
        text = mutableText;
    }
}
