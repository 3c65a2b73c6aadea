/*
 * Defines a Spring context that proxies beans with AspectJ, scans the aspects package, and wires a
 * Jedis connection, a StringRedisTemplate, a RedisService and an ExampleServiceImpl. main
 * demonstrates the setup: it calls echo once successfully and once with null, then runs a sequence
 * of RedisService calls on three example keys, printing each result.
 */
package example;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import com.prilefen.api.ExampleServiceImpl;
import com.prilefen.server.redis.RedisService;

/**
 * The caller's side of the library: a Spring context that scans the aspects, turns on AspectJ
 * auto-proxying and hands a RedisTemplate to a RedisService. The settings redis.host and
 * redis.port (system properties or REDIS_HOST and REDIS_PORT) point it at the Redis server.
 */
@Configuration
@EnableAspectJAutoProxy
@ComponentScan("com.prilefen.server.aspetcs")
public class ExampleApplication {

	/**
	 * When a property is unset, the connection falls back to localhost and 6379.
	 */
	@Bean
	public JedisConnectionFactory redisConnectionFactory(@Value("${redis.host:localhost}") String host,
			@Value("${redis.port:6379}") int port) {
		return new JedisConnectionFactory(new RedisStandaloneConfiguration(host, port));
	}

	@Bean
	public StringRedisTemplate redisTemplate(JedisConnectionFactory connectionFactory) {
		return new StringRedisTemplate(connectionFactory);
	}

	@Bean
	public RedisService<String, String> redisService() {
		return new RedisService<>();
	}

	@Bean
	public ExampleServiceImpl exampleService() {
		return new ExampleServiceImpl();
	}

	public static void main(String[] args) throws Exception {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				ExampleApplication.class)) {
			ExampleServiceImpl service = context.getBean(ExampleServiceImpl.class);
			// The 15 ms sleep runs before echo returns "echo: hello".
			System.out.println("echo returned: " + service.echo("hello", 15));
			try {
				// A null message throws; the catch prints the message and lets the demo go on.
				service.echo(null, 0);
			} catch (IllegalArgumentException e) {
				System.out.println("echo threw: " + e.getMessage());
			}

			@SuppressWarnings("unchecked")
			RedisService<String, String> redis = context.getBean(RedisService.class);
			List<String> keys = Arrays.asList("example:a", "example:b", "example:list");
			// Clearing the keys first makes the first save of example:a print true even when the
			// demo is run again.
			redis.mutliDelete(keys);
			System.out.println("save example:a: " + redis.save("example:a", "1"));
			// This prints false, because example:a already exists and keeps the value "1".
			System.out.println("save example:a again: " + redis.save("example:a", "2"));
			System.out.println("mutliSave example:b: " + redis.mutliSave(Map.of("example:b", "3")));
			// example:c is never written, so it shows as null in the third position.
			System.out.println("values: " + redis.getMutlitValue(Arrays.asList("example:a", "example:b", "example:c")));
			redis.saveList("example:list", "x");
			redis.saveList("example:list", "y");
			// Cleans up all three keys, so the following exist check prints false.
			redis.mutliDelete(keys);
			System.out.println("exist example:a after delete: " + redis.exist("example:a"));
		}
	}
}
