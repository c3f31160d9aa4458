/*
 * Holds two enums whose names travel as strings: Category is read with valueOf from the "category"
 * intent extra in MobilePayActivity, and MposCheckoutType goes out as the "type" form field
 * through name().
 */
package cn.brisatix.upay.bean;

public class MsgInfo {

	/** 与 intent 的 "category" 取值相同 */
	public enum Category {
		checkout, revoke, query
	}

	public enum MposCheckoutType {
		checkout, refund, reverse
	}
}
