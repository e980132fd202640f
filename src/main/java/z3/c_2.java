package z3;

public final class c_2 extends o3.f_2<Object> implements w3.f_2<Object> {
    /**
     * The single shared instance; the private constructor prevents any other.
     */
    public static final o3.f_2<Object> c = new c_2();
    
    private c_2() {
    }
    
    @Override
    public void i(o4.b_2<? super Object> s) {
        h4.d_2.a(s);
    }
    
    @Override
    public Object call() {
        return null;
    }
}
