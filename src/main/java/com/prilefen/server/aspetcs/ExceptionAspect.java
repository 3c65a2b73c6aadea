/*
 * Logs exceptions thrown by methods matched under com.prilefen to the exceptionLog logger, but
 * only while the inherited exceptionCatch switch is on. Each entry gives the method name, its
 * arguments and its full signature. The advice returns normally, so the exception still propagates
 * to the caller.
 */
package com.prilefen.server.aspetcs;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * @desc 异常捕获切面
  */
@Component
@Aspect
public class ExceptionAspect extends BaseAspect implements InitializingBean {

	private static final Logger log = LogManager.getLogger("exceptionLog");

	/**
	 * Runs after any method under com.prilefen throws. It only logs, so the exception still reaches
	 * the caller.
	 */
	@AfterThrowing(pointcut = "execution(* com.prilefen..*.*(..))", throwing = "e")
	public void afterMyException(JoinPoint jp, Throwable e) {
		if (exceptionCatch) {
			log.error("there is some worry for this method !!!!");
			Signature signature = jp.getSignature();
			String methodName = signature.getName();
			String fullSignature = signature.toString();
			// Arrays.toString renders each argument through String.valueOf, so an argument that is
			// itself an array prints as its type and hash, not its contents.
			String arguments = Arrays.toString(jp.getArgs());
			String error_message = new StringBuffer()
					.append(" We have caught exception in method: ")
					.append(methodName).append(" with arguments ")
					.append(arguments).append(",\nand the full toString: ")
					.append(fullSignature).append(",\nthe exception is:")
					.append(e.getMessage()).toString();
			// The Throwable is passed as the last argument, so Log4j prints the stack trace after
			// the message.
			log.error(error_message, e);
		}
	}

	/**
	 * Spring calls this once the bean's properties are set; it only reports that the aspect is
	 * ready.
	 */
	public void afterPropertiesSet() throws Exception {
		log.info("ExceptionAspect setting is ok");
	}

}
