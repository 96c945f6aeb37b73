package e.a.a.a.h;

import android.view.View;

public final class a implements e.a.a.a.d_2 {

    @Override
    public e.a.a.a.c_2 intercept(e.a.a.a.d_2.a chain) {
        e.a.a.a.b_2 request = chain.a();

        View view = request.c().onCreateView(
                request.e(), request.d(), request.b(), request.a());

        // Falls back to the requested name when no view could be created
        String name = view != null ? view.getClass().getName() : request.d();

        return new e.a.a.a.c_2(view, name, request.b(), request.a());
    }
}
