package studio.telvotor.qrdanbarcodescanner.ui.send;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import e.j.b.d_2;

import studio.telvotor.qrdanbarcodescanner.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SendFragment extends Fragment {

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public void onDestroyView() {
        super.onDestroyView();
        // Cleared whenever the view is torn down.
        viewCache.clear();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        d_2.d(inflater, "inflater");
        // Only the text view is kept. With attachToRoot false, adding the root is left to the
        // fragment framework.
        View found = inflater.inflate(R.layout.fragment_send, container, false).findViewById(R.id.text_send);
        d_2.c(found, "root.findViewById(R.id.text_send)");
        final TextView textView = (TextView) found;
        // The view model is never assigned, so this always fails
        d_2.i("sendViewModel");
        throw null;
    }
}
