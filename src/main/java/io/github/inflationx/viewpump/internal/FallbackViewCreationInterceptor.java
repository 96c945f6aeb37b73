/*
 * Acts as the last interceptor: it builds the view with the request's fallback creator and wraps
 * it in an InflateResult, and it never calls chain.proceed, so no interceptor after it runs.
 */
package io.github.inflationx.viewpump.internal;

import android.view.View;

import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

public final class FallbackViewCreationInterceptor implements Interceptor {

    @Override
    public InflateResult intercept(Interceptor.Chain chain) {
        InflateRequest request = chain.request();

        // Parent, name, context and attrs are passed straight through, and the creator may return
        // null.
        View view = request.fallbackViewCreator().onCreateView(
                request.parent(), request.name(), request.context(), request.attrs());

        // Falls back to the requested name when no view could be created
        String name = view != null ? view.getClass().getName() : request.name();

        return new InflateResult(view, name, request.context(), request.attrs());
    }
}
