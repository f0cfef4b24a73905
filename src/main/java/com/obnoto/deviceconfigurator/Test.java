package com.obnoto.deviceconfigurator;

public class Test {

	public static void main(String[] args) throws Exception {
	}
}
