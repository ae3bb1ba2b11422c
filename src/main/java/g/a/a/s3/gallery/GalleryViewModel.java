package g.a.a.s3.gallery;

import androidx.lifecycle.LiveData;

import c.o.p;
import c.o.w;

public final class GalleryViewModel extends w {

    public final p<String> mutableText;
    public final LiveData<String> text;

    public GalleryViewModel() {
        mutableText = new p<>();
        mutableText.h("This is gallery Fragment");
        // Exposes the same object as mutableText, typed as read-only LiveData.
        text = mutableText;
    }
}
