/*
 * Times each call to an *Impl class under com.prilefen.api and logs the elapsed milliseconds at a
 * level picked by four thresholds. invoke wraps the call in try/finally, so the timing is logged
 * whether the call returns or throws. The call's result or exception still passes through
 * unchanged. At startup, afterPropertiesSet checks that the thresholds rise strictly, which keeps
 * the level cascade in invoke ordered.
 */
package com.prilefen.server.aspetcs;

import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

// 打印性能日志、方法执行时间
@Component
@Aspect
public class PerformanceAspect extends BaseAspect  implements InitializingBean {

	private static final Logger log = LogManager.getLogger("performanceLog");

	// 小于infoValve值，则为debug日志
	private int infoValve = 10;
	//大于等于infoValve小于warnValve值，则为info日志
	private int warnValve = 20;
	//大于等于warnValve小于errorValve值，则为warn日志
	private int errorValve = 50;
	//大于等于fatalValve值，则为error日志
	private int fatalValve = 100;

	@Pointcut("execution(* com.prilefen.api..*Impl.*(..))")
	public void cutService() {
	}

	@Around("cutService()")
	public Object invoke(ProceedingJoinPoint pjp) throws Throwable {
		long startTime = System.currentTimeMillis();
		try {
			// Any Throwable from the target leaves through here, and the finally block still logs
			// its duration.
			return pjp.proceed();
		} finally {
			if (monitor) {
				Signature signature = pjp.getSignature();
				MethodSignature methodSignature = (MethodSignature) signature;
				Method targetMethod = methodSignature.getMethod();
				long endTime = System.currentTimeMillis();
				long time = endTime - startTime;
				String shortClassName = targetMethod.getDeclaringClass().getSimpleName();
				String implClassName = targetMethod.getDeclaringClass().getName();
				StringBuffer sb = new StringBuffer();
				sb.append("Call ").append(shortClassName).append(": ").append(implClassName)
						.append(".").append(targetMethod.getName());
				sb.append("() cost ").append(time).append(" ms.");
				String msg = sb.toString();
				// The thresholds are tested from highest to lowest, and the first match wins. With
				// the defaults, 150 ms is an error with the fatal prefix, 70 ms is a plain error,
				// 30 ms is a warn, 12 ms is an info and 5 ms is a debug.
				if (time >= fatalValve) {
					// 严重慢，错误日志
					log.error("fatal: {} ", msg);
				} else if (time >= errorValve) {
					// 比较慢，错误日志
					log.error(msg);
				} else if (time >= warnValve) {
					//稍慢，警告日志
					log.warn("warn: {}", msg);
				} else if (time >= infoValve) {
					// 普通，info日志
					log.info("info: {}", msg);
				} else {
					// 比较快，debug日志
					log.debug("debug: {}", msg);
				}
			}
		}

	}

	public void afterPropertiesSet() throws Exception {
		// The defaults pass because 100 > 50 > 20 > 10 >= 0. Throwing here makes Spring fail the
		// creation of this bean.
		if (!(fatalValve > errorValve && errorValve > warnValve
				&& warnValve > infoValve && infoValve >= 0)) {
			StringBuffer sb = new StringBuffer();
			sb.append("PerformanceInterceptor valve condition is ");
			sb.append("fatalValve > errorValve && errorValve > warnValve && warnValve > infoValve && infoValve > 0");
			throw new Exception(sb.toString());
		}
		log.info("PerformanceInterceptor setting is ok");
	}

}
