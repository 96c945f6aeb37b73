package e.a.a.a.h;

import java.util.List;

public final class b_2 implements e.a.a.a.d_2.a {

    private final List<e.a.a.a.d_2> interceptors;
    private final int index;
    private final e.a.a.a.b_2 request;

    @SuppressWarnings("unchecked")
    public b_2(List<? extends e.a.a.a.d_2> interceptors, int index, e.a.a.a.b_2 request) {
        this.interceptors = (List<e.a.a.a.d_2>) interceptors;
        this.index = index;
        this.request = request;
    }

    @Override
    public e.a.a.a.b_2 a() {
        return request;
    }

    @Override
    public e.a.a.a.c_2 a(e.a.a.a.b_2 request) {

        if (index >= interceptors.size()) throw new AssertionError("no interceptors added to the chain");

        b_2 next = new b_2(interceptors, index + 1, request);
        return interceptors.get(index).intercept(next);
    }
}
