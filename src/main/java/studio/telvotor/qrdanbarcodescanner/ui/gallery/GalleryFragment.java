/*
 * Fragment that inflates the gallery layout and shows the text held by a fragment-scoped
 * GalleryViewModel. onCreateView observes the model's text with the view lifecycle, so each new
 * value is written to the TextView only while the view exists. onDestroyView clears viewCache.
 */
package studio.telvotor.qrdanbarcodescanner.ui.gallery;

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

public final class GalleryFragment extends Fragment {

    public GalleryViewModel galleryViewModel;

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A ViewModelProvider keyed to this fragment returns the same model instance across
        // configuration changes.
        galleryViewModel = new ViewModelProvider(this).get(GalleryViewModel.class);
        View root = inflater.inflate(R.layout.fragment_gallery, container, false);
        View found = root.findViewById(R.id.text_gallery);
        // The cast fails if the view with that id is not a TextView.
        final TextView textView = (TextView) found;
        GalleryViewModel viewModel = galleryViewModel;
        // Only reached if the assignment above failed to set the field; it throws.
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("galleryViewModel");
            throw null;
        } else {
            // Using the view lifecycle owner drops the observer when the view is destroyed.
            viewModel.text.observe(getViewLifecycleOwner(), value -> showText(textView, value));
            return root;
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }

    public static final void showText(TextView $textView, String it) {
        $textView.setText(it);
    }
}
