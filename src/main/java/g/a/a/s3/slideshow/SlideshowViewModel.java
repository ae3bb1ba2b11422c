package g.a.a.s3.slideshow;

import androidx.lifecycle.LiveData;

import c.o.p;
import c.o.w;

public final class SlideshowViewModel extends w {

    public final p<String> mutableText;
    public final LiveData<String> text;

    public SlideshowViewModel() {
        mutableText = new p<>();
        mutableText.h("This is slideshow Fragment");
        // Exposes the same object as mutableText, typed as read-only LiveData.
        text = mutableText;
    }
}
