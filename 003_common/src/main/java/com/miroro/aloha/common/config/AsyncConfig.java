/*
 * Configures Spring's @Async support. getAsyncExecutor builds a thread pool sized from aloha.*
 * properties and wraps it so Sleuth trace context follows each task. Exceptions escaping void
 * async methods are logged with their arguments, then passed to the handler bean named
 * asyncErrorInfo.
 */
package com.miroro.aloha.common.config;

import com.miroro.aloha.common.exception.handler.IGlobalErrorInfoHandler;
import com.miroro.aloha.common.http.RespBody;
import com.miroro.aloha.common.utils.AppUtils;

import java.lang.reflect.Method;
import java.util.concurrent.Executor;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.sleuth.instrument.async.LazyTraceExecutor;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurerSupport;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class AsyncConfig extends AsyncConfigurerSupport {
	private static final Logger LOG = LoggerFactory.getLogger(AsyncConfig.class);

	@Autowired
	private BeanFactory beanFactory;

	@Resource(name = "asyncErrorInfo")
	private IGlobalErrorInfoHandler<RespBody<Object>> iglobalErrorInfoHandler;

	// 核心线程数
	@Value("${aloha.corePoolSize: 128}")
	private int corePoolSize;

	// 最大队列数
	@Value("${aloha.queueCapacity: 0x7fffffff}")
	private int queueCapacity;

	// 最大线程数
	@Value("${aloha.maxPoolSize: 0x7fffffff}")
	private int maxPoolSize;

	/**
	 * <p>
	 * 配置异步实现: @Async 方法使用此处返回的自定义线程池
	 * </p>
	 */
	@Override
	public Executor getAsyncExecutor() {
		ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
		// 核心线程数
		threadPoolTaskExecutor.setCorePoolSize(corePoolSize);
		// 线程池所使用的缓冲队列
		threadPoolTaskExecutor.setQueueCapacity(queueCapacity);
		// 线程池维护线程的最大数量,只有在缓冲队列满了之后才会申请超过核心线程数的线程
		threadPoolTaskExecutor.setMaxPoolSize(maxPoolSize);
		// Needed because this executor is built by hand rather than as a bean, so Spring never
		// initializes it; without this call, submitting a task throws IllegalStateException.
		threadPoolTaskExecutor.initialize();

		// 使用支持链路追踪的线程池
		return new LazyTraceExecutor(beanFactory, threadPoolTaskExecutor);
	}

	/**
	 * <p>
	 * 定制异常处理类,当发生异步异常的时候
	 * </p>
	 */
	@Override
	public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {

		return new AsyncUncaughtExceptionHandler() {
			
			@Override
			public void handleUncaughtException(Throwable ex, Method method, Object... params) {
				// 记录异步方法异常及其参数
				if (LOG.isErrorEnabled()) {
					StringBuilder sb = new StringBuilder();
					// Arguments are joined with no separator, and a null argument shows as the
					// text null.
					for (int i = 0; i < params.length; i++) {
						sb.append(params[i] != null ? params[i].toString() : null);
					}
					
					LOG.error(AppUtils.messageFormat("Unexpected error occurred invoking async method {0}. params:{1}", method.toString(), sb.toString()));
				}
				
				// Runs whatever the log level is, so the handler gets every uncaught async
				// exception.
				iglobalErrorInfoHandler.handleThrowable(ex);
			}
		};
	}

}
