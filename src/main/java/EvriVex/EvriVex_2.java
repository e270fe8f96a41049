package EvriVex;

public class EvriVex_2 {

	// Prints the stack traces of caught exceptions when set.
	public static boolean showException = false;
}
