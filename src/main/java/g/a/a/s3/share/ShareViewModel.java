package g.a.a.s3.share;

import androidx.lifecycle.LiveData;

import c.o.p;
import c.o.w;

public final class ShareViewModel extends w {

    public final p<String> mutableText;
    public final LiveData<String> text;

    public ShareViewModel() {
        mutableText = new p<>();
        mutableText.h("This is share Fragment");
        // Exposes the same object as mutableText, typed as read-only LiveData.
        text = mutableText;
    }
}
