package app.qr.ui;

import d.b.b.c.b_2;
import d.b.b.c.e_2;

public final class ResultForwarder implements b_2.a {
    @Override
    public final void a(e_2 result) {
        // Each result passed to a goes to ResultHost.deliver with the fixed target.
        ResultHost.deliver(target, result);
    }

    public final ResultHost.Target target;

    public ResultForwarder(ResultHost.Target target) {
        super();
        this.target = target;
    }
}
