/*
 * Holds one private method that prints a fixed word to standard output.
 */
package com.priviren.xcloud;

public class Test {
	private  void ttt(){
		System.out.println("ttt");
	}
}
