/*
 * Starts an Undertow HTTP listener whose routing handler sends one GET ping path and five POST
 * paths under /gpapi to their API handlers, each wrapped by api(). The wrapper moves request
 * handling onto a worker thread and turns any exception into a failure ActionResult, so handlers
 * can simply throw. main reads host and port from the server section of the settings before
 * starting.
 */
package com.gp;

import com.gp.common.GeneralConfig;
import com.gp.exception.BaseException;
import com.gp.exception.RawException;
import com.gp.web.ActionResult;
import com.gp.web.BaseApiHandler;
import com.gp.web.api.AuthorizeCodeHandler;
import com.gp.web.api.AuthorizeHandler;
import com.gp.web.api.PingHandler;
import com.gp.web.api.SignOffHandler;
import com.gp.web.api.SwapTokenHandler;
import com.gp.web.api.VerifyTokenHandler;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.util.StatusCodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 启动 Undertow 服务，路由到各接口处理器
 */
public class SecurityServer {

	static Logger LOGGER = LoggerFactory.getLogger(SecurityServer.class);

	public static Undertow start(String host, int port) {
		HttpHandler routes = Handlers.routing()
				.get("/opapi/ping", api(new PingHandler()))
				.post("/gpapi/authorize", api(new AuthorizeHandler()))
				.post("/gpapi/authorize-code", api(new AuthorizeCodeHandler()))
				.post("/gpapi/verify-token", api(new VerifyTokenHandler()))
				.post("/gpapi/swap-token", api(new SwapTokenHandler()))
				.post("/gpapi/sign-off", api(new SignOffHandler()));
		Undertow server = Undertow.builder().addHttpListener(port, host).setHandler(routes).build();
		server.start();
		return server;
	}

	/**
	 * Runs the handler off the IO thread; an exception answers a failure result with its code.
	 */
	static HttpHandler api(BaseApiHandler handler) {
		// BlockingHandler takes the exchange off the IO thread, so the wrapped handler may block
		// while it reads the body or waits on other code.
		return new BlockingHandler(exchange -> {
			try {
				handler.handleRequest(exchange);
			} catch (Exception e) {
				// RawException and its subclasses get a short warning, their pattern message and
				// status 400. Anything else is logged with its stack trace and answered with 500
				// and code excp.unknown.
				boolean raw = e instanceof RawException;
				if (raw) {
					LOGGER.warn("Fail to handle {}: {}", exchange.getRequestPath(), e.getMessage());
				} else {
					LOGGER.error("Fail to handle " + exchange.getRequestPath(), e);
				}
				// String.valueOf gives the class name plus the message, e.g.
				// "java.lang.IllegalStateException: boom".
				ActionResult result = ActionResult.failure(raw ? e.getMessage() : String.valueOf(e));
				result.getMeta().setCode(raw ? ((RawException) e).getCode() : "excp.unknown");
				// Only BaseException carries extra data; a plain RawException leaves the data
				// unset.
				if (e instanceof BaseException) {
					result.setData(((BaseException) e).getExtra());
				}
				handler.sendResult(exchange, result, raw ? StatusCodes.BAD_REQUEST : StatusCodes.INTERNAL_SERVER_ERROR);
			}
		});
	}

	public static void main(String[] args) {
		// The port is cast from the parsed JSON value, so it must be a JSON integer. A missing
		// port gives null, and unboxing it into int throws.
		Undertow server = start(GeneralConfig.getStringByKeys("server", "host"),
				(Integer) GeneralConfig.getConfigByKeys("server", "port"));
		// Only one listener was added, so index 0 is that listener.
		LOGGER.info("Security server listening on {}", server.getListenerInfo().get(0).getAddress());
	}
}
