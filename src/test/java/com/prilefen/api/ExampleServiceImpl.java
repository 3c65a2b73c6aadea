package com.prilefen.api;

/**
 * The example's service. Its package and its name ending in Impl put it under all three aspects.
 */
public class ExampleServiceImpl {

	/**
	 * Sleeps for sleepMillis, then echoes the message. A null message throws.
	 */
	public String echo(Object message, long sleepMillis) throws InterruptedException {
		Thread.sleep(sleepMillis);
		if (message == null) {
			throw new IllegalArgumentException("message is null");
		}
		return "echo: " + message;
	}
}
