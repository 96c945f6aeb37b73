package e.a.a.a;

/** Intercepts an inflation request (viewpump's Interceptor); {@link a} is its chain. */
public interface d_2 {
    c_2 intercept(a chain);

    interface a {
        b_2 a();

        c_2 a(b_2 request);
    }
}
