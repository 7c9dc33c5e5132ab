/*
 * Operation codes that a ServiceContext records; UN_KWN is its default until an operation is set.
 */
package com.gp.common;

public enum Instructs implements Instruct {
	UN_KWN,
	SEC_AUTH,
	SEC_SOFF,
	SEC_STKN,
	SEC_VTKN
}
