/*
 * Inflates the slideshow layout and keeps its one text view showing the text held by a
 * SlideshowViewModel. onCreateView gets the view model, observes its text and sends each value to
 * bindText, while onDestroyView empties the view cache after the parent teardown.
 */
package studio.telvotor.qrdanbarcodescanner.ui.slideshow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

import studio.telvotor.qrdanbarcodescanner.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SlideshowFragment extends Fragment {

    public SlideshowViewModel slideshowViewModel;

    public Map<Integer, View> viewCache = new LinkedHashMap();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        this.slideshowViewModel = new ViewModelProvider(this).get(SlideshowViewModel.class);
        View root = inflater.inflate(R.layout.fragment_slideshow, container, false);
        View textElement = root.findViewById(R.id.text_slideshow);
        TextView textView = (TextView) textElement;
        SlideshowViewModel viewModel = this.slideshowViewModel;
        // A null field throws an uninitialized-property exception naming the field, and the
        // following throw marks that path as ending.
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("slideshowViewModel");
            throw null;
        }
        // Observing with the view's lifecycle owner removes the observer when the view is
        // destroyed, so a recreated view does not collect duplicate observers.
        viewModel.text.observe(getViewLifecycleOwner(), text -> bindText(textView, text));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }

    public static final void bindText(TextView $textView, String text) {
        $textView.setText(text);
    }

}
