package com.mobile.bizo.fiszki;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
@RunWith(RobolectricTestRunner.class)
public class StdinProbeLauncher {
	@Test
	public void run() throws Exception {
		System.out.println("in=" + System.in.getClass());
		java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(java.io.FileDescriptor.in), "UTF-8"));
		for (String l; (l = in.readLine()) != null;) System.out.println("got " + l);
		System.out.println("end");
	}
}
