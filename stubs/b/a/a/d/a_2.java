// Stand-in for the BLE manager library the plug-in uses (not named), built on Android's Bluetooth API.
package b.a.a.d;

/** A failure: a code and a description. */
public class a_2 {
    private final int code;
    private final String description;

    public a_2(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BLE failure {code=" + code + ", description=" + description + "}";
    }
}
