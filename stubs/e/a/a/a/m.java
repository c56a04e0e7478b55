// Stand-in for the Flutter host: a method call, its name and its arguments.
package e.a.a.a;

public final class m {
    public final String a;
    public final Object b;

    public m(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T a() {
        return (T) b;
    }
}
