package app.handler;

import H2.t_2;

import o2.g;

public final class DefaultRequestHandler extends o2.a_2 implements g {
    private volatile Object _preHandler;

    public DefaultRequestHandler() {
        super(t_2.e);
        // The pre-handler starts out as this handler itself.
        this._preHandler = this;
    }
}
