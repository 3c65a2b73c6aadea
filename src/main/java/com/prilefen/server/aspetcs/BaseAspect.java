/*
 * Holds on-by-default switches that the subclass aspects check before they log.
 */
package com.prilefen.server.aspetcs;

public abstract class BaseAspect {
	//是否执行监控
	protected boolean monitor = true;
	//是否执行异常捕获输出
	protected boolean exceptionCatch = true;
	//是否执行方法入参打印
	protected boolean systemlog = true;

}
