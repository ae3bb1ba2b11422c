/*
 * Fragment that inflates the send layout and binds its TextView to the text of a SendViewModel
 * scoped to this fragment. The observer is tied to the view lifecycle, so text updates flow
 * through showText only while the view exists; onDestroyView clears viewCache.
 */
package studio.telvotor.qrdanbarcodescanner.ui.send;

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

public final class SendFragment extends Fragment {

    public SendViewModel sendViewModel;

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment-scoped provider keeps one SendViewModel across configuration changes.
        sendViewModel = new ViewModelProvider(this).get(SendViewModel.class);
        // With attachToRoot false, adding the root is left to the
        // fragment framework.
        View root = inflater.inflate(R.layout.fragment_send, container, false);
        View found = root.findViewById(R.id.text_send);
        // A view that is not a TextView makes this cast throw.
        final TextView textView = (TextView) found;
        SendViewModel viewModel = sendViewModel;
        // Throws only if the assignment above left the field null.
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sendViewModel");
            throw null;
        }
        // The view lifecycle owner removes this observer when the view is destroyed.
        viewModel.text.observe(getViewLifecycleOwner(), value -> showText(textView, value));
        return root;
    }

    public static final void showText(TextView $textView, String it) {
        $textView.setText(it);
    }
}
