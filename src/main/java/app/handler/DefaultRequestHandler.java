/*
 * Coroutine context element registered under the CoroutineExceptionHandler key; its constructor
 * only sets that key and points _preHandler at itself.
 */
package app.handler;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlinx.coroutines.CoroutineExceptionHandler;

import o2.g;

public final class DefaultRequestHandler extends AbstractCoroutineContextElement implements g {
    private volatile Object _preHandler;

    public DefaultRequestHandler() {
        super(CoroutineExceptionHandler.Key);
        this._preHandler = this;
    }
}
