/*
 * Runs a caller's task inside a ServiceContext and turns any exception the task throws into a
 * CoreException. The factories build the invoker from a principal and access point, fill in pseudo
 * defaults for a missing one, and choose an auditing CoreContext or a plain ServiceContext. The
 * setters, called before invoke, fix the operation and the fallback exception code. invoke begins
 * the operation and runs the task, sending failures to stampContext, and in every case ends,
 * handles and closes the context. stampContext records the failure and rethrows: a CoreException
 * as it is, any other RawException wrapped with its code, params, extra data and localized
 * validation messages, and anything else wrapped with the principal's locale.
 */
package com.gp.core;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.gp.common.GeneralConfig;
import com.gp.common.GeneralContext;
import com.gp.common.GroupUsers;
import com.gp.common.Instruct;
import com.gp.common.Instructs;
import com.gp.common.ServiceContext;
import com.gp.exception.BaseException;
import com.gp.exception.CoreException;
import com.gp.exception.RawException;
import com.gp.exception.ServiceException;
import com.gp.info.AccessPoint;
import com.gp.info.Principal;
import com.gp.validate.ValidateMessage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoreInvoker {

	public static Logger LOGGER = LoggerFactory.getLogger(CoreInvoker.class);
	
	/**
	 * Passed to stampContext as the message code when a task fails; null or empty gives
	 * "excp.unknown" instead.
	 */
	private String exceptionCode;
	private Instruct operation = Instructs.UN_KWN;
	
	ServiceContext serviceContext = null;
	
	/**
	 * Turns validation property names into snake case, e.g. "userName" becomes "user_name", before
	 * they are looked up as localized labels.
	 */
	protected static PropertyNamingStrategies.NamingBase JSON_CASE_BASE = (PropertyNamingStrategies.NamingBase) PropertyNamingStrategies.SNAKE_CASE;
	
	private CoreInvoker(Principal principal, AccessPoint accessPoint, boolean auditable) {
		AccessPoint ap = accessPoint;
		Principal princ = principal;
		// Only the missing value is replaced: a given principal with a null access point keeps the
		// principal and uses BLIND_APNT.
		if(accessPoint == null || principal == null) {
			princ = MoreObjects.firstNonNull(principal, GroupUsers.pseudo());
			ap = MoreObjects.firstNonNull(accessPoint, GroupUsers.BLIND_APNT);
		}
		// CoreContext also receives the access point; the plain ServiceContext keeps only the
		// principal.
		if(auditable) {
			serviceContext = new CoreContext(princ, ap);
		} else {
			serviceContext = new ServiceContext(princ);
		}
	}
		
	public <R> R invoke(CoreTraceable<R> task) throws CoreException {
		R rtv = null;

		try { 
			// operation is UN_KWN unless setOperation was called; the second argument is always
			// null here.
			serviceContext.beginOperation(operation, null);
			rtv = task.run(serviceContext);
		} catch(Exception e) {
			// stampContext throws on every path, so a failed task never returns the null left in
			// rtv.
			if(Strings.isNullOrEmpty(exceptionCode)) {
				stampContext(e, "excp.unknown");
			} else {
				stampContext(e, exceptionCode);
			}
		} finally {
			// Runs whether or not the task failed, before any CoreException from stampContext
			// leaves invoke.
			serviceContext.endOperation(GeneralContext.ExecState.SUCCESS, "Process success");
			serviceContext.handleOperationData();
			serviceContext.close();
		}
		
		return rtv;
	}
	
	public void invoke(CoreOperation task) throws CoreException {
		try {
			serviceContext.beginOperation(operation, null);
			task.run(serviceContext);
		} catch(Exception e) {
			if(Strings.isNullOrEmpty(exceptionCode)) {
				stampContext(e, "excp.unknown");
			} else {
				stampContext(e, exceptionCode);
			}
		} finally {
			serviceContext.endOperation(GeneralContext.ExecState.SUCCESS, "Process success");
			serviceContext.handleOperationData();
			serviceContext.close();
		}
	}
	
	public ServiceContext getServiceContext() { return serviceContext; }

	
	public void stampContext(Exception e, String msgcode) throws CoreException {

		if(null != serviceContext) {
			// When e carries suppressed exceptions, the first one's message is recorded instead of
			// e's own.
			Throwable[] suppressed = e.getSuppressed();
			if(suppressed != null && suppressed.length > 0) {
				serviceContext.endOperation(GeneralContext.ExecState.EXCEP, suppressed[0].getMessage());	
			} else {
				serviceContext.endOperation(GeneralContext.ExecState.EXCEP, e.getMessage());
			}
		}
				
		if(e instanceof RawException) {
			RawException re = (RawException) e;
			if(e instanceof CoreException) {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Audit collector stamp on the exception", e);
				}
				throw (CoreException) e;
			} else {
				//不是CoreT异常，需要切换为核心异常
				String excpcode = re.getCode();
				Object[] param = re.getParam();
				LOGGER.error("Audit collector stamp on the exception", e);
				// matched() picks the constructor: when it returns true, the code and params are
				// left out; otherwise getCode and getParam are carried over.
				CoreException coreExcp = re.matched() ? new CoreException(serviceContext.getPrincipal().getLocale(), e) :
					new CoreException(serviceContext.getPrincipal().getLocale(), e, excpcode, param);
				
				// If e is also a ServiceException with validation messages, the setExtra call
				// below runs later and replaces this value.
				if(e instanceof BaseException) {
					coreExcp.setExtra(((BaseException) e).getExtra());
				}
				if(e instanceof ServiceException) {				
					ServiceException se = (ServiceException) e;
					if(null != se.getValidateMessages()) {
						Map<String, String> msgmap  = new HashMap<>();
						for(ValidateMessage msg : se.getValidateMessages()) {
							// Each entry maps a localized property label to a localized message,
							// e.g. "firstName" becomes "first_name" and then its label; two
							// properties with the same label keep only the last message.
							String prop = getPropertyName(serviceContext.getPrincipal().getLocale(), JSON_CASE_BASE.translate(msg.getProperty()));
							String mesg = getMessagePattern(serviceContext.getPrincipal().getLocale(), msg.getMessage());
							msgmap.put(prop, mesg);
						}
						coreExcp.setExtra(msgmap);
					} 
				}
				throw coreExcp;
			}
		} 
		else {
			//未知异常，也需要转换为核心异常
			throw new CoreException(serviceContext.getPrincipal().getLocale(), e);
		}
	}
	/**
	 * Falls back to the code itself when the facade has no pattern for that locale.
	 */
	private String getMessagePattern(Locale locale, String code) {
		String messagePattern = CoreEngine.getCoreFacade().getMessagePattern(locale, code);
		return Strings.isNullOrEmpty(messagePattern) ? code : messagePattern;
	}
	
	private String getPropertyName(Locale locale, String code) {
		String propertyPattern = CoreEngine.getCoreFacade().getPropertyName(locale, code);
		return Strings.isNullOrEmpty(propertyPattern) ? code : propertyPattern;
	}
	
	public CoreInvoker setExceptionCode(String exceptionCode) {
		this.exceptionCode = exceptionCode;
		return this;
	}
	
	public CoreInvoker setOperation(Instruct operation) {
		this.operation = operation;
		return this;
	}
	
	/**
	 * Unlike newInvoker(boolean), this goes through the config lookup to decide auditing.
	 */
	public static CoreInvoker newInvoker() { return newInvoker(GroupUsers.pseudo(), GroupUsers.BLIND_APNT); }
	
	public static CoreInvoker newInvoker(boolean auditable) { return new CoreInvoker(GroupUsers.pseudo(), GroupUsers.BLIND_APNT, auditable); }
	
	public static CoreInvoker newInvoker(Principal principal, AccessPoint accessPoint) {
		// The config value is cast to Boolean and unboxed, so the "audit.enable" key under
		// "system" must hold a Boolean.
		boolean auditEnable = (Boolean) GeneralConfig.getConfigByKeys("system", "audit.enable");
		return new CoreInvoker(principal, accessPoint, auditEnable);
	}
	
	@FunctionalInterface
	public static interface CoreTraceable<R> {
		R run(ServiceContext serviceContext) throws BaseException;
	}
	
	@FunctionalInterface
	public static interface CoreOperation {
		void run(ServiceContext serviceContext) throws BaseException;
	}
}
