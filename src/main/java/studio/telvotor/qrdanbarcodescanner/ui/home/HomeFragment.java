/*
 * Fragment that inflates the home layout and binds its TextView to the text LiveData of a
 * HomeViewModel scoped to this fragment. Values arrive through showText while the fragment's view
 * lifecycle is active, and onDestroyView empties viewCache.
 */
package studio.telvotor.qrdanbarcodescanner.ui.home;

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

public final class HomeFragment extends Fragment {

    public HomeViewModel homeViewModel;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The provider keyed to this fragment keeps one HomeViewModel across configuration
        // changes.
        homeViewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        View found = root.findViewById(R.id.text_home);
        final TextView textView = (TextView) found;
        HomeViewModel viewModel = homeViewModel;
        // homeViewModel was just assigned, so this branch throws only if that step left it null.
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("homeViewModel");
            throw null;
        }
        // Observing with the view lifecycle owner means updates stop once the view is torn down.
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
