// Stand-in for the billing library's result type; it answers unpaid (code 3, billing unavailable).
package c1;

public class b_2 {
    public int a = 3;
    public String b = "";

    public b_2() {}
}
