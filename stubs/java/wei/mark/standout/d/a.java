// Stand-in for the floating-window library's window flags (wei.mark.standout, under the names the
// callers use). The stand-in window takes them and acts on none.
package wei.mark.standout.d;

public class a {
    public static final int b = 1, g = 1 << 1, l = 1 << 2, m = 1 << 3;
}
