/*
 * Builds one Spring context from ExampleApplication plus Relay, shared by every test, and checks
 * the log lines that calls on its beans produce under the loggers exceptionLog, performanceLog and
 * systemLog. Before each test an appender named "capture" is attached to the root logger and
 * writes into out. After the test it is removed and stopped. Each test calls echo or pass and then
 * searches the captured text, so a test's assertions only see lines logged while it ran.
 */
package com.prilefen.server.aspetcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.prilefen.api.ExampleServiceImpl;
import com.prilefen.server.redis.RedisService;

import example.ExampleApplication;

class AspectsTest {

	/**
	 * Started once before all tests and closed once after them, so every test shares the same
	 * beans.
	 */
	private static AnnotationConfigApplicationContext context;
	private static ExampleServiceImpl service;
	/**
	 * JUnit makes a new test instance per test method by default, so each test starts with an
	 * empty buffer.
	 */
	private final StringWriter out = new StringWriter();
	/**
	 * Kept in a field so stopCapture stops the same appender that captureLogs started.
	 */
	private Appender appender;

	@BeforeAll
	static void startContext() {
		// Registering Relay here makes it a bean of this context, so its pass calls are logged
		// like echo's.
		context = new AnnotationConfigApplicationContext(ExampleApplication.class, Relay.class);
		// Taken from the context rather than created with new, so calls go through the context's
		// proxies.
		service = context.getBean(ExampleServiceImpl.class);
	}

	@AfterAll
	static void closeContext() {
		context.close();
	}

	/** Captures every logger's events, as "logger LEVEL message", in out. */
	@BeforeEach
	void captureLogs() {
		// The cast needs Log4j core as the logging implementation, since only its LoggerContext
		// exposes the configuration.
		LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
		appender = WriterAppender.newBuilder().setName("capture").setTarget(out)
				.setLayout(PatternLayout.newBuilder().withPattern("%logger %level %m%n").build()).build();
		appender.start();
		// With no level and no filter, the root logger forwards every event that reaches it from
		// additive loggers. updateLoggers then makes loggers that already exist pick up the
		// change.
		logContext.getConfiguration().getRootLogger().addAppender(appender, null, null);
		logContext.updateLoggers();
	}

	@AfterEach
	void stopCapture() {
		LoggerContext logContext = (LoggerContext) LogManager.getContext(false);
		// Removes the appender by the name given in captureLogs; the two names must match.
		logContext.getConfiguration().getRootLogger().removeAppender("capture");
		logContext.updateLoggers();
		appender.stop();
	}

	@Test
	void exceptionIsLoggedAndStillReachesTheCaller() {
		// The 7 ms sleep runs before the null check, and the exception must still reach the caller
		// unchanged.
		IllegalArgumentException thrown = assertThrows(IllegalArgumentException.class, () -> service.echo(null, 7));
		assertEquals("message is null", thrown.getMessage());
		// There are two spaces after ERROR: one comes from the layout and one starts the message.
		// The arguments are rendered as [null, 7].
		assertTrue(out.toString().contains("exceptionLog ERROR  We have caught exception in method: echo"
				+ " with arguments [null, 7]"), out.toString());
		// The message is followed by a newline and then the stack trace, starting with the
		// exception class.
		assertTrue(out.toString().contains("the exception is:message is null\njava.lang.IllegalArgumentException"),
				out.toString());
	}

	@Test
	void slowImplCallIsLoggedAsFatalAndFastOneAtTheLevelOfItsCostWhileRedisServiceIsNotTimed() throws Exception {
		// DEBUG is set so that even a fast call produces a line; the finally block sets the logger
		// back to INFO.
		Configurator.setLevel("performanceLog", Level.DEBUG);
		try {
			// Sleeping 120 ms puts the call past the 100 ms bracket, so the line must carry the
			// fatal prefix.
			service.echo("slow", 120);
			assertTrue(out.toString().contains("performanceLog ERROR fatal: Call ExampleServiceImpl: "
					+ "com.prilefen.api.ExampleServiceImpl.echo() cost "), out.toString());
			// Clears the buffer so the next match can only find the fast call's line.
			out.getBuffer().setLength(0);
			service.echo("fast", 0);
			// Group 1 captures the level plus an optional prefix such as "debug: ", and group 3
			// captures the cost in milliseconds.
			Matcher line = Pattern.compile("performanceLog (\\w+ (\\w+: )?)Call ExampleServiceImpl: .* cost (\\d+) ms")
					.matcher(out.toString());
			assertTrue(line.find(), out.toString());
			long cost = Long.parseLong(line.group(3));
			// The expected prefix is derived from the measured cost, because wall time varies. For
			// example, 3 ms gives "DEBUG debug: ", 25 ms gives "WARN warn: " and 70 ms gives
			// "ERROR " with no prefix.
			assertEquals(cost < 10 ? "DEBUG debug: " : cost < 20 ? "INFO info: " : cost < 50 ? "WARN warn: "
					: cost < 100 ? "ERROR " : "ERROR fatal: ", line.group(1), out.toString());
			out.getBuffer().setLength(0);
			// This needs a reachable Redis server, and the call must add no performanceLog line.
			context.getBean(RedisService.class).exist("aspects-test:none");
			assertFalse(out.toString().contains("performanceLog"), out.toString());
		} finally {
			Configurator.setLevel("performanceLog", Level.INFO);
		}
	}

	@Test
	void callArgumentsAndReturnValueAreLogged() throws Exception {
		assertEquals("echo: hi", service.echo("hi", 0));
		String logged = out.toString();
		assertTrue(logged.contains("systemLog INFO this is a new request: "), logged);
		// params_new holds the arguments as a JSON array embedded as an escaped string, while
		// params is the array's toString.
		assertTrue(logged.contains("\"params_new\":\"[\\\"hi\\\",0]\""), logged);
		assertTrue(logged.contains("\"params\":\"[hi, 0]\""), logged);
		assertTrue(logged.indexOf("this is a request return: ") > logged.indexOf("this is a new request"), logged);
		assertTrue(logged.contains("\"retVal\":\"\\\"echo: hi\\\"\""), logged);
	}

	@Test
	void argumentOrReturnValueWhoseJsonConversionThrowsOnlyLogsAnError() throws Exception {
		// Broken's getter throws, so converting the argument fails, yet echo still returns a value
		// built from toString.
		assertEquals("echo: broken", service.echo(new Broken(), 0));
		assertTrue(out.toString().contains("systemLog ERROR this is a new request: echo , and print something wrong"),
				out.toString());
		assertTrue(out.toString().contains("this is a request return: "), out.toString());
		Broken broken = new Broken();
		// pass hands back the Broken itself, so converting the return value fails while the caller
		// still gets the same object.
		assertSame(broken, context.getBean(Relay.class).pass(broken));
		assertTrue(out.toString().contains("systemLog ERROR this is a request return: pass , and print something wrong"),
				out.toString());
	}

	/** A bean under com.prilefen that returns its argument. */
	public static class Relay {
		public Object pass(Object value) {
			return value;
		}
	}

	/**
	 * Its getter always throws but toString works, so plain text rendering succeeds where
	 * getter-based conversion fails.
	 */
	public static class Broken {
		public String getName() {
			throw new IllegalStateException("no name");
		}

		@Override
		public String toString() {
			return "broken";
		}
	}
}
