package com.prilefen.server.aspetcs;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * @desc 系统切面处理类
 */
@Component
@Aspect
public class SystemLogAspect extends BaseAspect  implements InitializingBean {

	private static final Logger log = LogManager.getLogger("systemLog");
	
	/**  
	* @Title: cutMethod  
	* @Description: 切入点注解 ---> 告诉横切点注解处理器，应该对那个方法进行横切
	*/
	@Pointcut("execution(* com.prilefen..*.*(..))")
	private void cutMethod() {

    }

	/**  
	* @Title: beforeMethod  
	* @param  jp 横切点
	* @return void    返回类型  
	* @Description: 方法前处理--- > 使用before注解，该横切中的方法，在被横切点方法执行前，执行before方法 
	*/
	@Before("cutMethod()")
	public void beforeMethod(JoinPoint jp){
		if(systemlog){
			Signature signature = jp.getSignature();
			String methodName = signature.getName();
			// Serialising the arguments can throw. The catch stops a logging failure from aborting
			// the advised method and logs only its name.
			try{
				String arguments = Arrays.toString(jp.getArgs());
				// The arguments are logged twice, once through their toString and once as fastjson
				// JSON.
				String arguments_new = JSONObject.toJSONString(jp.getArgs());
				JSONObject systemInfo = new JSONObject();
				systemInfo.put("methodName", methodName);
				systemInfo.put("params", arguments);
				systemInfo.put("params_new", arguments_new);
				systemInfo.put("requestTime", new Date());
				log.info("this is a new request: {} !", systemInfo.toJSONString());
			}catch(Exception e){
				log.error("this is a new request: {} , and print something wrong {} !", methodName,
						e.getMessage());
			}
		}
	}
	
	/**
	 * Uses the same expression as cutMethod, written inline. It runs only on normal return. As in
	 * beforeMethod, a failure of the JSON conversion is caught and logged with the method's name,
	 * so the caller still gets the returned value.
	 */
	@AfterReturning(pointcut="execution(* com.prilefen..*.*(..))",returning="retVal")
	public void afterReturnMethod(JoinPoint jp,Object retVal){
		if(systemlog){
			Signature signature = jp.getSignature();
			String methodName = signature.getName();
			try{
				JSONObject systemInfo = new JSONObject();
				systemInfo.put("methodName", methodName);
				systemInfo.put("retVal", JSONObject.toJSONString(retVal));
				systemInfo.put("requestTime", new Date());
				log.info("this is a request return: {} !", systemInfo.toJSONString());
			}catch(Exception e){
				log.error("this is a request return: {} , and print something wrong {} !", methodName,
						e.getMessage());
			}
		}
	}
	
	public void afterPropertiesSet() throws Exception {
		log.info("SystemLogAspect setting is ok");		
	}
		

}
