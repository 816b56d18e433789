// Stand-in for the vendor SDK's chd_Return (the real SDK can't be had); the app only creates one.
package chird;

public class chd_Return {
}
