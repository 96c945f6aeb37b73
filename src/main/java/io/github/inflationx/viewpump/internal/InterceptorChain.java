/*
 * Walks a list of interceptors one step at a time. Each proceed builds a new chain at the next
 * index, carrying the request as it may have been rewritten, and hands it to the interceptor at
 * the current index, which may call proceed on it again. The same list is shared by every link.
 */
package io.github.inflationx.viewpump.internal;

import java.util.List;

import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

public final class InterceptorChain implements Interceptor.Chain {

    private final List<Interceptor> interceptors;
    private final int index;
    private final InflateRequest request;

    @SuppressWarnings("unchecked")
    public InterceptorChain(List<? extends Interceptor> interceptors, int index, InflateRequest request) {
        this.interceptors = (List<Interceptor>) interceptors;
        this.index = index;
        this.request = request;
    }

    @Override
    public InflateRequest request() {
        return request;
    }

    @Override
    public InflateResult proceed(InflateRequest request) {

        // Reaching the end of the list means the interceptors so far each called proceed and none
        // of them produced a result.
        if (index >= interceptors.size()) throw new AssertionError("no interceptors added to the chain");

        InterceptorChain next = new InterceptorChain(interceptors, index + 1, request);
        return interceptors.get(index).intercept(next);
    }
}
