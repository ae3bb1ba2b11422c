/*
 * Inflates the tools layout and binds its text view to the text LiveData of a ToolsViewModel
 * scoped to this fragment. Each emitted string reaches the view through bindText, and the view
 * cache is cleared once the view is torn down.
 */
package studio.telvotor.qrdanbarcodescanner.ui.tools;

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

public final class ToolsFragment extends Fragment {

    public ToolsViewModel toolsViewModel;

    public Map<Integer, View> viewCache = new LinkedHashMap();

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // ViewModelProvider scoped to this fragment returns the same instance across configuration
        // changes, so the text outlives view recreation.
        this.toolsViewModel = new ViewModelProvider(this).get(ToolsViewModel.class);
        View root = inflater.inflate(R.layout.fragment_tools, container, false);
        View textElement = root.findViewById(R.id.text_tools);
        TextView textView = (TextView) textElement;
        ToolsViewModel viewModel = this.toolsViewModel;
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolsViewModel");
            throw null;
        }
        viewModel.text.observe(getViewLifecycleOwner(), text -> bindText(textView, text));
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }

    /**
     * Static so the observer lambda passes the captured text view in explicitly.
     */
    public static final void bindText(TextView $textView, String text) {
        $textView.setText(text);
    }

}
