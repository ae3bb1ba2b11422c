/*
 * Fragment that inflates the share layout and binds its TextView to the text LiveData of a
 * fragment-scoped ShareViewModel. Each emitted value goes to the TextView through showText while
 * the view lifecycle is active, and onDestroyView clears viewCache.
 */
package studio.telvotor.qrdanbarcodescanner.ui.share;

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

public final class ShareFragment extends Fragment {

    public ShareViewModel shareViewModel;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so the same ShareViewModel survives configuration changes.
        shareViewModel = new ViewModelProvider(this).get(ShareViewModel.class);
        View root = inflater.inflate(R.layout.fragment_share, container, false);
        View found = root.findViewById(R.id.text_share);
        final TextView textView = (TextView) found;
        ShareViewModel viewModel = shareViewModel;
        // Only taken if the field is still null after the assignment above; it then throws.
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("shareViewModel");
            throw null;
        }

        // Tied to the view lifecycle, so no text is set after the view is destroyed.
        viewModel.text.observe(getViewLifecycleOwner(), value -> showText(textView, value));
        return root;
    }

    public static final void showText(TextView $textView, String it) {
        $textView.setText(it);
    }

    public void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }
}
