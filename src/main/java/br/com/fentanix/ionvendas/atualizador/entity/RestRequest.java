/*
 * Wraps a Callable in a retry loop: execute calls it only when NetworkUtil reports a connection
 * and returns its value. A failure is retried after a fixed pause until retryCount attempts fail.
 * The last failure then goes to RestErrorProcessor if it is a NestedRuntimeException, else it is
 * rethrown.
 */
package br.com.fentanix.ionvendas.atualizador.entity;

import android.util.Log;

import br.com.fentanix.ionvendas.atualizador.util.NetworkUtil;
import br.com.fentanix.ionvendas.atualizador.webapi.spring.RestErrorProcessor;

import java.util.concurrent.Callable;

import org.springframework.core.NestedRuntimeException;

public class RestRequest<T> {

	private String requestID;
	private int retryCount;
	private Callable<T> callable;
	private RestErrorProcessor restErrorProcessor;
	private boolean aborted = false;

	public RestRequest(final String requestID, int retryCount, RestErrorProcessor restErrorProcessor,
					   Callable<T> restRequestCallable) {
		this.requestID = requestID;
		this.retryCount = retryCount;
		this.restErrorProcessor = restErrorProcessor;
		this.callable = restRequestCallable;
	}

	public T execute() {
		// Counts failed attempts; with retryCount 3, failures 1 and 2 sleep and loop, and the
		// third gives up, while 0 or 1 gives up on the first failure.
		int innerretryCount = 0;

		while (true) {
			try {
				Log.d("RestRequest", "Calling defined callable RequestID " + this.requestID);
				// Being offline counts as a failed, retried attempt; as a plain RuntimeException
				// it is rethrown at the end, not sent to the processor.
				if (!NetworkUtil.isConnected()) {
					throw new RuntimeException(
							"Sem conexão de internet no momento.");
				}
				return this.callable.call();
			} catch (Exception e) {
				if (this.aborted) {
					return null;
				}
				innerretryCount++;
				Log.d("RestRequest", "Exception calling callable RequestID " + this.requestID
						+ " RetryCount = " + innerretryCount + "...");
				if (innerretryCount >= this.retryCount) {
					if ((this.restErrorProcessor != null)
							&& (e instanceof NestedRuntimeException)) {
						Log.d("RestRequest", "Handling exception with restErrorProcessor...");
						this.restErrorProcessor.onRestClientExceptionThrown((NestedRuntimeException) e);
						return null;
					}
					Log.d("RestRequest", "Throwing exception...");
					// The new exception keeps the original's message and cause, not the original
					// exception itself.
					throw new RuntimeException(e.getMessage(), e.getCause());
				}
				try {
					// Blocks the calling thread for 1.5 s; an interrupt is swallowed and the loop
					// continues.
					Thread.sleep(1500L);
				} catch (InterruptedException interruptedException) {
				}
			}
		}
	}
}
