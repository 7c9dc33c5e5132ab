/*
 * Service context that also keeps the access point. On handleOperationData it sends the operation
 * record to CoreAuditor instead of debug-logging it.
 */
package com.gp.core;

import com.gp.audit.CoreAuditor;
import com.gp.common.ServiceContext;
import com.gp.info.AccessPoint;
import com.gp.info.Principal;

import java.util.Map;

/**
 * 可审计的服务上下文：结束的操作交给审计适配器
 */
public class CoreContext extends ServiceContext {

	private final AccessPoint accessPoint;

	public CoreContext(Principal principal, AccessPoint accessPoint) {
		super(principal);
		this.accessPoint = accessPoint;
	}

	@Override
	public void handleOperationData() {
		Map<String, Object> record = getOperationRecord();
		// String.valueOf gives client@host, or "null" when no access point was given.
		record.put("access_point", String.valueOf(accessPoint));
		CoreAuditor.audit(record);
	}
}
