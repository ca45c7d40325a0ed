/*
 * Stand-in for the Baidu location SDK's BDLocation (vendor SDK, not on any registry).
 * Members keep the SDK's obfuscated names that LocationHelper calls:
 * b() time, i() result code, c() latitude, d() longitude, g() radius, f() speed,
 * j() satellites, e() altitude, k() direction, n() address, r() operator,
 * p() location description, o() city name.
 */
package com.baidu.location;

public class BDLocation {
    String time = "";
    int locType;
    double latitude;
    double longitude;
    float radius;
    String city;
    String address;

    public String b() { return time; }
    public int i() { return locType; }
    public double c() { return latitude; }
    public double d() { return longitude; }
    public float g() { return radius; }
    public float f() { return 0f; }
    public int j() { return 0; }
    public double e() { return 0d; }
    public float k() { return 0f; }
    public String n() { return address; }
    public int r() { return 0; }
    public String p() { return address; }
    public String o() { return city; }
}
