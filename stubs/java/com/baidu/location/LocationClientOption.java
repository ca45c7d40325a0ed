/*
 * Stand-in for the Baidu location SDK's LocationClientOption, under the obfuscated names
 * LocationHelper calls: a(int) scan span; a..g(boolean) the SDK's switches (address, GPS,
 * notify, ...), kept but not needed by this stand-in.
 */
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;
    final boolean[] flags = new boolean[7];

    public void a(int scanSpan) { this.scanSpan = scanSpan; }
    public void a(boolean v) { flags[0] = v; }
    public void b(boolean v) { flags[1] = v; }
    public void c(boolean v) { flags[2] = v; }
    public void d(boolean v) { flags[3] = v; }
    public void e(boolean v) { flags[4] = v; }
    public void f(boolean v) { flags[5] = v; }
    public void g(boolean v) { flags[6] = v; }
}
