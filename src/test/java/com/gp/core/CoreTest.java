/*
 * Tests the core engine's feature switches and CoreInvoker. Audit records go into the static
 * AUDITED list through an auditor set once before all tests, so the audit tests clear the list
 * first and read its first record. The feature tests check which adapters CoreAuditor holds after
 * enableFeature calls. The failure tests check how errors thrown inside an operation come out as
 * CoreException.
 */
package com.gp.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gp.audit.CoreAuditor;
import com.gp.common.GeneralContext.ExecState;
import com.gp.common.Instructs;
import com.gp.exception.BaseException;
import com.gp.exception.CoreException;
import com.gp.exception.ServiceException;
import com.gp.exception.WebException;
import com.gp.exec.OptionArg;
import com.gp.validate.ValidateMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoreTest {

	/**
	 * Shared by all tests; any test that counts records clears it first.
	 */
	static final List<Map<String, Object>> AUDITED = new ArrayList<>();

	@BeforeAll
	static void enableAudit() {
		CoreEngine.enableFeature("audit", new OptionArg<Consumer<Map<String, Object>>>("auditor", AUDITED::add));
	}

	@Test
	void traceAndSyncInstallTheirAdapters() {
		Function<Object, Object> persist = Function.identity();
		Consumer<Object> sync = o -> {};
		CoreEngine.enableFeature("trace", new OptionArg<>("persist", persist));
		CoreEngine.enableFeature("sync", new OptionArg<>("sync", sync));
		assertSame(persist, CoreAuditor.getTracePersist());
		// Only persist was given, so no incubate adapter is set.
		assertNull(CoreAuditor.getTraceIncubate());
		assertSame(sync, CoreAuditor.getSyncAdapter());

		// a wrong or missing parameter changes nothing, an unknown name is only logged
		CoreEngine.enableFeature("sync", new OptionArg<>("sync", "not a consumer"));
		CoreEngine.enableFeature("trace", new OptionArg<>("persist", Function.identity()), new OptionArg<>("incubate", 1));
		CoreEngine.enableFeature("trace");
		CoreEngine.enableFeature("unknown");
		assertSame(persist, CoreAuditor.getTracePersist());
		assertSame(sync, CoreAuditor.getSyncAdapter());
	}

	@Test
	void setFeatureIsCalledWithTheArgs() {
		AtomicReference<OptionArg<?>[]> got = new AtomicReference<>();
		// setFeature registers a handler under a new name; enableFeature then passes that handler
		// its args in the order given.
		CoreEngine.setFeature("custom", got::set);
		OptionArg<String> arg = new OptionArg<>("name", "value");
		CoreEngine.enableFeature("custom", arg);
		assertSame(arg, got.get()[0]);
	}

	@Test
	void auditableInvokerAuditsTheFinishedOperation() throws Exception {
		AUDITED.clear();
		// The predicate added inside the operation shows up in the audit record next to the
		// operation, principal and end state.
		Integer value = CoreInvoker.newInvoker(true).setOperation(Instructs.SEC_AUTH).invoke(svcctx -> {
			svcctx.addOperationPredicate("grant_type", "password");
			return 42;
		});
		assertEquals(42, value);
		Map<String, Object> record = AUDITED.get(0);
		assertEquals(Instructs.SEC_AUTH, record.get("operation"));
		assertEquals("pseudo", record.get("principal"));
		assertEquals(Map.of("grant_type", "password"), record.get("predicates"));
		assertEquals(ExecState.SUCCESS, record.get("state"));

		// a plain invoker is not audited
		CoreInvoker.newInvoker(false).invoke(svcctx -> {});
		// Still one record, because the invoker made with false adds none.
		assertEquals(1, AUDITED.size());
	}

	static CoreException failWith(CoreInvoker invoker, Exception failure) {
		// The cast selects the CoreOperation overload of invoke; the failure is rethrown with its
		// own type.
		return assertThrows(CoreException.class, () -> invoker.invoke((CoreInvoker.CoreOperation) svcctx -> {
			if (failure instanceof BaseException) {
				throw (BaseException) failure;
			}
			throw (RuntimeException) failure;
		}));
	}

	@Test
	void failuresComeOutAsCoreExceptions() {
		AUDITED.clear();
		CoreException failed = failWith(CoreInvoker.newInvoker(true), new WebException("scope.mismatch"));
		assertEquals("scope.mismatch", failed.getCode());
		assertEquals(ExecState.EXCEP, AUDITED.get(0).get("state"));
		// The audit message is the text for the code, not the code itself.
		assertEquals("The scope is not granted to the client", AUDITED.get(0).get("message"));

		CoreException invalid = failWith(CoreInvoker.newInvoker(), new ServiceException("excp.validate",
				List.of(new ValidateMessage("userName", "mesg.prop.miss")), "userName"));
		// The validation messages end up in extra, keyed by field: userName becomes user_name and
		// mesg.prop.miss becomes its text.
		assertEquals(Map.of("user_name", "The field is required"), invalid.getExtra());

		CoreException core = new CoreException(Locale.ROOT, null, "excp.unknown", null);
		// A CoreException passes through as the same object, unwrapped.
		assertSame(core, failWith(CoreInvoker.newInvoker(), core));

		IllegalStateException broken = new IllegalStateException("broken");
		CoreException wrapped = failWith(CoreInvoker.newInvoker(), broken);
		// Any other runtime exception is wrapped, kept as the cause, with its text in the message.
		assertSame(broken, wrapped.getCause());
		assertTrue(wrapped.getMessage().contains("broken"));
	}
}
