package g.a.a.s3.home;

import androidx.lifecycle.LiveData;

import c.o.p;
import c.o.w;

public final class HomeViewModel extends w {

    public final p<String> mutableText;
    public final LiveData<String> text;

    public HomeViewModel() {
        mutableText = new p<>();
        mutableText.h("This is home Fragment");
        // Exposes the same object as mutableText, typed as read-only LiveData.
        text = mutableText;
    }
}
