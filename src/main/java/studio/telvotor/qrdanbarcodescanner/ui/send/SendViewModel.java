/*
 * Holds the Send page's text; observers of text see the value set at construction and any later
 * write made through mutableText.
 */
package studio.telvotor.qrdanbarcodescanner.ui.send;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public final class SendViewModel extends ViewModel {

    public final MutableLiveData<String> mutableText;
    public final LiveData<String> text;

    public SendViewModel() {
        mutableText = new MutableLiveData<>();
        mutableText.setValue("This is send Fragment");
        // Exposes the same object as mutableText, typed as read-only LiveData.
        text = mutableText;
    }
}
