package g.a.a.s3.tools;

import androidx.lifecycle.LiveData;

import c.o.p;
import c.o.w;

public final class ToolsViewModel extends w {

    public final p<String> mutableText;
    public final LiveData<String> text;

    public ToolsViewModel() {
        mutableText = new p<>();
        mutableText.h("This is tools Fragment");
        // Exposes the same object as mutableText, typed as read-only LiveData.
        text = mutableText;
    }
}
