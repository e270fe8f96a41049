package EvriVex;

/**
 * Receives every step of an NTP read or write from IPMIDateTimeControl.
 */
public interface DateTimeInterface {

	void updateStatus(int status, Object data);
}
