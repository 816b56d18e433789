// Stand-in for the vendor SDK's st_SearchInfo: the boxes that answered the last scan.
package chird;

public class st_SearchInfo {
	public int[] id = new int[50];
	public String[] alias = new String[50];
	public String[] ipaddr = new String[50];
}
