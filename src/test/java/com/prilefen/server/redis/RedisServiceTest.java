/*
 * Exercises RedisService against a live Redis server reached through ExampleApplication's
 * defaults, which are localhost and 6379 unless redis.host and redis.port are set. One context is
 * shared by the tests, and a StringRedisTemplate from it reads state directly. deleteKeys removes
 * every key in KEYS after each test, including any data already on the server under those names.
 * The last test builds a second context pointed at a port with no server.
 */
package com.prilefen.server.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.redis.RedisConnectionFailureException;
import org.springframework.data.redis.core.StringRedisTemplate;

import example.ExampleApplication;

class RedisServiceTest {

	/**
	 * These are every key the shared-context tests write, so deleteKeys leaves no state behind for
	 * the next test.
	 */
	private static final List<String> KEYS = Arrays.asList("test:a", "test:b", "test:c", "test:list");

	private static AnnotationConfigApplicationContext context;
	private static RedisService<String, String> redis;
	private static StringRedisTemplate template;

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void startContext() {
		context = new AnnotationConfigApplicationContext(ExampleApplication.class);
		// The bean is looked up by its raw type, which is why the unchecked warning is suppressed.
		redis = context.getBean(RedisService.class);
		template = context.getBean(StringRedisTemplate.class);
	}

	@AfterEach
	void deleteKeys() {
		template.delete(KEYS);
	}

	@AfterAll
	static void closeContext() {
		context.close();
	}

	@Test
	void saveWritesOnlyAnAbsentKeyThenExistGetAndDelete() {
		assertTrue(redis.save("test:a", "1"));
		// A second save on an existing key returns false and leaves "1" in place.
		assertFalse(redis.save("test:a", "2"));
		assertEquals("1", redis.getValue("test:a"));
		assertTrue(redis.exist("test:a"));
		redis.delete("test:a");
		assertFalse(redis.exist("test:a"));
		// Reading an absent key yields null.
		assertNull(redis.getValue("test:a"));
	}

	@Test
	void saveWithExpireSecondSetsTheTtlOfANewKeyOnly() {
		assertTrue(redis.saveWithExpireSecond("test:a", "1", 60L));
		long ttl = template.getExpire("test:a");
		// The TTL is in seconds, and a fresh 60 second expiry reads between 1 and 60.
		assertTrue(ttl > 0 && ttl <= 60, "ttl " + ttl);

		redis.save("test:b", "old");
		assertFalse(redis.saveWithExpireSecond("test:b", "new", 60L));
		assertEquals("old", redis.getValue("test:b"));
		// A TTL of -1 means the key exists with no expiry, so the refused write left it untouched.
		assertEquals(-1L, template.getExpire("test:b"));
	}

	@Test
	void multiSaveWritesAllOrNoneAndMultiGetFollowsKeyOrder() {
		assertTrue(redis.mutliSave(Map.of("test:a", "1", "test:b", "2")));
		// test:b already exists, so the whole batch is refused and test:c stays unwritten, as the
		// null on the next line shows.
		assertFalse(redis.mutliSave(Map.of("test:b", "3", "test:c", "4")));
		// The values come back in the order of the keys asked for, with null for a missing key.
		assertEquals(Arrays.asList("2", null, "1"), redis.getMutlitValue(Arrays.asList("test:b", "test:c", "test:a")));
		redis.mutliDelete(Arrays.asList("test:a", "test:b"));
		assertFalse(redis.exist("test:a"));
		assertFalse(redis.exist("test:b"));
	}

	@Test
	void saveListPutsTheNewestValueFirst() {
		redis.saveList("test:list", "x");
		redis.saveList("test:list", "y");
		// The range 0 to -1 covers the whole list, and the value saved last comes first.
		assertEquals(Arrays.asList("y", "x"), template.opsForList().range("test:list", 0, -1));
	}

	@Test
	void withNoServerSaveReturnsFalseWhileExistThrows() throws Exception {
		int closedPort;
		// Port 0 asks for a free port, and closing the socket leaves nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try (AnnotationConfigApplicationContext down = new AnnotationConfigApplicationContext()) {
			// Added first and before refresh, so these values win over system properties and the
			// environment when the beans are created.
			down.getEnvironment().getPropertySources()
					.addFirst(new MapPropertySource("test", Map.of("redis.host", "localhost", "redis.port", closedPort)));
			down.register(ExampleApplication.class);
			down.refresh();
			@SuppressWarnings("unchecked")
			RedisService<String, String> noServer = down.getBean(RedisService.class);
			// With no server, save reports failure as false, while exist lets the connection error
			// escape.
			assertFalse(noServer.save("test:a", "1"));
			assertThrows(RedisConnectionFailureException.class, () -> noServer.exist("test:a"));
		}
	}
}
