/*
 * Downloads a text list, one entry per line with semicolon-separated fields, and builds a Proxys
 * from each line's first two fields.
 */
package com.cs.proxybrowser;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

public class ProxyParser {
	static String url = "https://proxylist.example/proxybrowser.txt";
	public final static ArrayList<Proxys> getProxys() {
		ArrayList<Proxys> proxies = new ArrayList<Proxys>();
		URL listUrl;
		try {
			listUrl = new URL(url);
			Scanner scanner = new Scanner(listUrl.openStream());
			while (scanner.hasNext()) {
				String[] parts = scanner.nextLine().split(";");
				try{
					// A line with fewer than two fields, such as a blank line splitting to [""],
					// fails on parts[1] and is skipped.
					proxies.add(new Proxys(parts[0], parts[1]));
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			scanner.close();
		} catch (IOException e) {
			// A failed download returns the entries read so far, possibly none, but never null.
			e.printStackTrace();
		}

		return proxies;
	}
}
